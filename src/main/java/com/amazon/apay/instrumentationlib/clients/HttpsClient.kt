/*
 * Uploads a string as the single file part of a multipart/form-data POST over HTTPS and returns
 * the server's response code. postMultipart builds the body bytes first, opens a connection whose
 * Content-length comes from that byte array, adds a Content-Type carrying the boundary, writes the
 * bytes and reads the status. The boundary written into the body and the one named in Content-Type
 * are separate literals and must stay equal. URL and I/O failures are rethrown wrapped in a plain
 * Exception whose message names the endpoint.
 */
package com.amazon.apay.instrumentationlib.clients

import java.io.DataOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class HttpsClient {
    internal var connection: HttpsURLConnection? = null

    companion object {
        val TAG = HttpsClient::class.simpleName
        const val keepAlive = "Keep-Alive"
        const val cacheControl = "Cache-Control"
        const val noCache = "no-cache"
        const val multipartContentType = "multipart/form-data"
        const val boundaryParam = "boundary"
        const val charsetParam = "charset"
        const val utf8 = "UTF-8"
        const val contentLength = "Content-length"
        const val connectTimeoutMillis = 10000
        const val contentDisposition = "Content-Disposition"
        const val formDataType = "form-data"
        const val nameParam = "name"
        const val filenameParam = "filename"
    }

    /**
     * Posts a multipart request
     * @param endpoint The endpoint to post to
     * @param attachmentFileName The name of the attachment file
     * @param data The data to post
     */
    internal fun postMultipart(
        endpoint: String,
        attachmentFileName: String,
        data: String
    ): Int? {
        try {
            val boundary = "*****"

            // Create the multipart form data body
            val body: ByteArray = buildMultipartBody(attachmentFileName, data)
            // The body is built before the connection is opened because its byte count is needed
            // for the Content-length header.
            connection = openConnection(endpoint, body)


            // Set the content type to multipart/form-data
            connection?.setRequestProperty(
                "Content-Type",
                "$multipartContentType;$boundaryParam=$boundary"
            )

            DataOutputStream(connection?.outputStream).use { outputStream ->
                outputStream.write(body)
            }
            // Reading responseCode waits for the server's reply; the result is nullable only
            // because connection is a nullable field.
            return connection?.responseCode
        } catch (e: MalformedURLException) {
            // Throw an exception if the endpoint is invalid
            throw Exception(
                "Unable to form endpoint: $endpoint while sending events form sdk to kds",
                e
            )
        } catch (e: IOException) {
            // Throw an exception if the upload fails
            throw Exception("Unable to upload metric events file from SDK to KDS for " +
                    "endpoint: $endpoint and fileName: $attachmentFileName", e)
        }
    }

    private fun buildMultipartBody(fileName: String, data: String): ByteArray {
        // Create an empty multipart form data body
        val body = StringBuilder()

        // Append the file data
        body.append("--*****\r\n")
        // The part is named "file" and carries attachmentFileName as its filename; the blank line
        // that follows separates the part headers from the data.
        body.append("$contentDisposition: $formDataType; $nameParam=\"file\";$filenameParam=\"$fileName\"\r\n")
        body.append("\r\n")
        body.append(data)
        body.append("\r\n")
        body.append("--*****--\r\n")

        // toByteArray encodes as UTF-8, so the size counts bytes, not characters: data "é" adds
        // two bytes to the length.
        return body.toString().toByteArray()
    }


    private fun openConnection(serviceURL: String, body: ByteArray): HttpsURLConnection {
        // The cast needs an https URL; an http URL gives a connection that is not an
        // HttpsURLConnection and throws ClassCastException, which neither catch in postMultipart
        // wraps.
        val connection: HttpsURLConnection = URL(serviceURL).openConnection() as HttpsURLConnection

        // Setup connection
        connection.useCaches = false
        connection.doOutput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Connection", keepAlive)
        connection.setRequestProperty(cacheControl, noCache)
        connection.setRequestProperty(charsetParam, utf8)
        connection.connectTimeout = connectTimeoutMillis
        connection.setRequestProperty(contentLength, body.size.toString())

        return connection
    }
}
