package com.amazon.apay.instrumentation.clients

import java.io.DataOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

/**
 * This class provides methods to make Native Https calls to an endpoint with the content provided in the data param.
 */
class HttpsClient {

    /**
     * All header names and values used to build the multipart request.
     */
    companion object {
        private val TAG = HttpsClient::class.simpleName
        const val KEEP_ALIVE = "Keep-Alive"
        const val CACHE_CONTROL = "Cache-Control"
        const val NO_CACHE = "no-cache"
        const val MULTIPART_FORM_DATA = "multipart/form-data"
        const val BOUNDARY = "boundary"
        const val CHARSET = "charset"
        const val UTF_8_NAME = "UTF-8"
        const val CONTENT_LENGTH = "Content-length"
        /**
         * The connect timeout is in milliseconds, so 10000 means 10 seconds.
         */
        const val CONNECT_TIMEOUT = 10000
        const val CONTENT_DISPOSITION = "Content-Disposition"
        const val FORM_DATA = "form-data"
        const val NAME_KEY = "name"
        const val FILENAME_KEY = "filename"
        /**
         * This boundary token goes into both the Content-Type header and the body delimiters, so
         * the two always match.
         */
        const val BOUNDARY_KEY = "*****"
    }

    /**
     * Holds the connection from the most recent uploadFile call.
     */
    var connection: HttpsURLConnection? = null

    /**
     * This method makes Https call by calling [createConnection] and [buildMultipartBody].
     * @param endpoint The endpoint to which we need to send the https calls to
     * @param attachmentFileName The file name of the attachment being sent to the endpoint
     * @param data The content of the file which needs to be uploaded
     * @return The response code received from endpoint in the http call.
     */
    fun uploadFile(endpoint: String, attachmentFileName: String, data: String): Int? {
        try {
            // The body is built before the connection is opened so that its byte count can be set
            // as Content-length.
            val requestBody = buildMultipartBody(
                attachmentFileName,
                data,
            )
            connection = createConnection(endpoint, requestBody)
            connection?.setRequestProperty(
                "Content-Type",
                "$MULTIPART_FORM_DATA;$BOUNDARY=$BOUNDARY_KEY"
            )

            // Writing the body sends the request, and use closes the stream afterwards.
            DataOutputStream(connection?.outputStream).use { outputStream ->
                outputStream.write(requestBody)
            }

            // Reading responseCode waits for the server's reply. The result is null only if
            // connection is null.
            return connection?.responseCode

        } catch (ex: MalformedURLException) {
            // MalformedURLException is a subclass of IOException, so it has to be caught first to
            // get its own message.
            throw Exception("Unable to form endpoint: $endpoint while sending events form sdk to kds", ex)
        } catch (ex: IOException) {
            throw Exception(
                "Unable to upload metric events file from SDK to KDS for endpoint: $endpoint and fileName: $attachmentFileName",
                ex
            )
        }
    }

    /**
     * This method creates a multipart request body by using  the data parameter
     * @param fileName The file name of the attachment being sent to the endpoint
     * @param data The content of the file which needs to be uploaded
     * @return The multipart request body
     */
    private fun buildMultipartBody(
        fileName: String?,
        data: String
    ): ByteArray {
        // Produces the following, with each line ending in CRLF: --*****, then
        // Content-Disposition: form-data; name="file";filename="a.log", then an empty line, then
        // the data, then --*****--.
        val builder = StringBuilder()
        builder.append("--$BOUNDARY_KEY\r\n")
        builder.append(CONTENT_DISPOSITION).append(": ").append(FORM_DATA).append("; ")
            .append(NAME_KEY).append("=\"").append("file").append("\";").append(FILENAME_KEY)
            .append("=\"")
            .append(fileName)
            .append('"').append("\r\n")
        builder.append("\r\n")
        builder.append(data)
        builder.append("\r\n")
        builder.append("--$BOUNDARY_KEY--").append("\r\n")

        // The body is encoded as UTF-8, so Content-length counts bytes, not characters. For
        // example, data "é" adds 2 bytes.
        return builder.toString().toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * This method creates a [HttpsURLConnection] by URL connection to endpoint and sets the request properties
     * @param endpoint The endpoint to which we need to send the https calls to
     * @param requestBodyBytes The byte array representing the request body.
     * @return The [HttpsURLConnection] created for the endpoint.
     */
    private fun createConnection(
        endpoint: String,
        requestBodyBytes: ByteArray
    ): HttpsURLConnection {
        val url = URL(endpoint)
        // A non-https endpoint makes this cast throw ClassCastException, which uploadFile does not
        // wrap.
        val urlConnection = url.openConnection() as HttpsURLConnection
        urlConnection.useCaches = false
        urlConnection.doOutput = true
        urlConnection.requestMethod = "POST"

        urlConnection.setRequestProperty("Connection", KEEP_ALIVE)
        urlConnection.setRequestProperty(CACHE_CONTROL, NO_CACHE)
        urlConnection.setRequestProperty(CHARSET, UTF_8_NAME)
        urlConnection.connectTimeout = CONNECT_TIMEOUT

        urlConnection.setRequestProperty(
            CONTENT_LENGTH,
            requestBodyBytes.size.toString(),
        )
        return urlConnection
    }
}
