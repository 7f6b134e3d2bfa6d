/*
 * Sends a text payload as a single-part multipart/form-data POST over HTTPS and returns the HTTP
 * status code. uploadAttachment builds the body bytes first, so openConnection can set
 * Content-length from their size. It then sets the content type with the same boundary used in the
 * body, writes the bytes and reads the status. URL and I/O failures are rethrown as a plain
 * Exception naming the endpoint.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.clients

import java.io.DataOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class HttpsClient {
    /**
     * Holds the connection of the latest upload. Each call to uploadAttachment replaces it.
     */
    private var connection: HttpsURLConnection? = null

    companion object {
        val TAG: String? = HttpsClient::class.simpleName

        private const val KEEP_ALIVE = "Keep-Alive"
        private const val CACHE_CONTROL = "Cache-Control"
        private const val NO_CACHE = "no-cache"
        private const val MULTIPART_FORM_DATA = "multipart/form-data"
        private const val BOUNDARY = "boundary"
        private const val CHARSET = "charset"
        private const val UTF_8 = "UTF-8"
        private const val CONTENT_LENGTH = "Content-length"
        /**
         * Value in milliseconds: 10000 ms is 10 seconds to establish the connection.
         */
        private const val CONNECT_TIMEOUT = 10000

        private const val CONTENT_DISPOSITION = "Content-Disposition"
        private const val FORM_DATA = "form-data"
        private const val NAME = "name"
        private const val FILE_NAME = "filename"
    }

    fun uploadAttachment(
        endpoint: String,
        attachmentFileName: String,
        data: String,
    ): Int? {
        try {
            // This must equal the boundary written inside buildMultipartBody, or the receiver
            // cannot find where the part starts and ends.
            val boundary = "*****"
            val multipartBytes = buildMultipartBody(attachmentFileName, data)

            connection = openConnection(endpoint, multipartBytes)

            connection?.setRequestProperty(
                "Content-Type",
                "$MULTIPART_FORM_DATA;$BOUNDARY=$boundary",
            )

            // Writing the body sends the request. use closes the stream even if the write fails.
            DataOutputStream(connection?.outputStream).use { os ->
                os.write(multipartBytes)
            }

            // A 4xx or 5xx status is returned as a number here rather than thrown.
            return connection?.responseCode
        } catch (malformedURLException: MalformedURLException) {
            // MalformedURLException is a subclass of IOException, so this catch must come first or
            // the IOException branch would take it.
            throw Exception(
                "Unable to form endpoint: $endpoint while sending events form sdk to kds",
                malformedURLException,
            )
        } catch (ioException: IOException) {
            throw Exception(
                "Unable to upload metric events file from SDK to KDS for endpoint: $endpoint and " +
                    "fileName: $attachmentFileName",
                ioException,
            )
        }
    }

    private fun buildMultipartBody(
        fileName: String,
        attachment: String,
    ): ByteArray {
        val boundary = "*****"
        val builder = StringBuilder()
        // For fileName "a.txt" and data "x", the body is --*****, then the Content-Disposition
        // line with name="file";filename="a.txt", a blank line, x, and --*****--. Each line ends
        // in CRLF.
        builder.append("--$boundary\r\n")
        builder.append(
            "$CONTENT_DISPOSITION: $FORM_DATA; $NAME=\"file\";" +
                "$FILE_NAME=\"$fileName\"\r\n",
        )

        // This empty line separates the part headers from the content.
        builder.append("\r\n")

        // Append the attachment content.
        builder.append(attachment)
        builder.append("\r\n")

        // Append the end of the multipart body.
        builder.append("--$boundary--\r\n")

        // Content-length counts these UTF-8 bytes, not characters. For example, "é" adds 2.
        return builder.toString().toByteArray(StandardCharsets.UTF_8)
    }

    private fun openConnection(
        endpoint: String,
        multipartBytes: ByteArray,
    ): HttpsURLConnection {
        // The endpoint must be https. Otherwise the cast throws ClassCastException, which is not
        // among the exceptions uploadAttachment catches.
        val connection = URL(endpoint).openConnection() as HttpsURLConnection
        connection.useCaches = false
        // doOutput must be true before the output stream can be used to send the body.
        connection.doOutput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Connection", KEEP_ALIVE)
        connection.setRequestProperty(CACHE_CONTROL, NO_CACHE)
        connection.setRequestProperty(CHARSET, UTF_8)
        connection.connectTimeout = CONNECT_TIMEOUT
        connection.setRequestProperty(CONTENT_LENGTH, multipartBytes.size.toString())

        try {
            // This asks for TLS from the named provider. Passing nulls to init uses the default
            // key managers, trust managers and random source.
            val sslContext = SSLContext.getInstance("TLS", "GmsCore_OpenSSL")
            sslContext.init(null, null, null)
            connection.sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
            /*
             * Use default SocketFactory in case the GmsCore SSLSocketFactory is not found.
             */
            connection.sslSocketFactory = SSLContext.getDefault().socketFactory
        }
        return connection
    }
}
