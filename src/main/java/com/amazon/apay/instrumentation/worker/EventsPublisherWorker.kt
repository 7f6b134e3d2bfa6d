/*
 * A background worker uploads stored event files of one type, named in its input data. doWork
 * lists the files and skips those not yet ready. For each ready file it renames a temporary file,
 * puts a JSON line of device and client metadata before the file's content, encrypts the result
 * and posts a newline-joined body. A 2xx or 4xx response deletes the file, and other outcomes
 * leave it for a later run. Per-file exceptions are swallowed, and the worker always reports
 * success.
 */
package com.amazon.apay.instrumentation.worker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.apay.instrumentation.clients.HttpsClient
import com.amazon.apay.instrumentation.encryptor.PayloadEncryptor
import com.amazon.apay.instrumentation.utils.LogFileCleaner
import com.amazon.apay.instrumentation.writer.EventFileStore
import java.sql.Timestamp
import org.json.JSONObject

class EventsPublisherWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    private val httpsClient: HttpsClient = HttpsClient()
    private val fileStore = EventFileStore(appContext)
    /**
     * A missing key becomes the text "null" through toString, and the encryptor and the payload
     * share this value.
     */
    private var clientId = workerParams.inputData.getString("clientId").toString()
    private val encryptor: PayloadEncryptor = PayloadEncryptor(clientId)
    private val eventType: String = workerParams.inputData.getString("event").toString()

    override fun doWork(): Result {
        val message = "Events publisher worker called for event type: $eventType and clientId: $clientId"
        val fileList = fileStore.listFiles(eventType)
        for (originalFileName in fileList) {
            try {
                if (isReadyForUpload(originalFileName)) {
                    var fileName = originalFileName
                    // The file is renamed first, so the read, upload and delete below all use the
                    // name returned by renameTmpFile.
                    if (originalFileName.contains(".tmp")) {
                        fileName = LogFileCleaner.renameTmpFile(fileStore, originalFileName, eventType)
                    }
                    val readyMessage = "File with name: $fileName is ready to be uplaoded"
                    // The metadata JSON is the first line, and the file's contents follow it
                    // before encryption.
                    val content = buildEventPayload(workerParams) + '\n'+
                            fileStore.readFileContent(fileName, eventType)
                    val encryptedBody = encryptor.encrypt(content)
                    val requestBody = buildRequestBody(encryptedBody)
                    // Any event type other than MetricEvent, including the text "null", goes to
                    // the crash endpoint.
                    val url = if (eventType == "MetricEvent")
                        "https://amazonpay.amazon.in/v3/sdk/metric-events"
                    else
                        "https://amazonpay.amazon.in/v3/sdk/crash-events"
                    val responseCode = httpsClient.uploadFile(url, fileName, requestBody)
                    // Integer division gives the status class, so 404 / 100 = 4. Client errors are
                    // therefore dropped like successes, while 5xx or a null code keeps the file.
                    if (responseCode != null && (responseCode / 100 == 2 || responseCode / 100 == 4)) {
                        fileStore.deleteFile(fileName, eventType)
                        val successMessage = "File deleted successfully $fileName"
                    }
                    Thread.sleep(1000)
                }
            } catch (e: Exception) {
                val errMessage = "Exception occurred while uploading file: $originalFileName. Swallowing it. $e and caused by: ${e.cause}"
            }
        }
        httpsClient.connection?.disconnect()
        return Result.success()
    }

    private fun isReadyForUpload(fileName: String): Boolean {
        val currentTimestamp = Timestamp(System.currentTimeMillis()).time
        val lastModifiedTimestamp = fileStore.getLastModified(fileName, eventType)
        // A file is ready if its name contains .log or if it was last modified more than 240000 ms
        // ago. For example, a .tmp file touched three minutes earlier waits.
        return !(!fileName.contains(".log") && currentTimestamp - lastModifiedTimestamp <= 240000)
    }

    private fun buildEventPayload(workerParams: WorkerParameters): String {
        // JSONObject drops a key whose value is null, so sessionId and any absent input-data
        // strings are left out.
        return JSONObject().apply {
            put("sessionId", null)
            put("appId", appContext.packageName)
            put("brand", Build.BRAND)
            put("device", Build.DEVICE)
            put("buildId", Build.ID)
            put("clientId", clientId)
            put("clientSdkVersion", workerParams.inputData.getString("clientSdkVersion"))
            put("clientSdkName", workerParams.inputData.getString("clientSdkName"))
            put("clientAdditionalMetadata", workerParams.inputData.getString("clientAdditionalMetadata"))
            put("instrumentationSdkVersion", "L.1.0.0")
            // Records another installed package's version name, or a fixed marker if that package
            // is absent.
            put("mshopVersion",
                try {
                    appContext.packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    "mshopNotInstalled"
                }
            )
            put("product", Build.PRODUCT)
            put("releaseVersion", Build.VERSION.RELEASE)
            put("sdkVersion", Build.VERSION.SDK_INT)
        }.toString()
    }


    /**
     * Joins the four entries in fixed order, one per line with a trailing newline; a missing key
     * appends the text "null".
     */
    private fun buildRequestBody(encrtptedDataMap: Map<String, String>): String {
        return StringBuilder().apply {
            append(encrtptedDataMap["iv"] + '\n')
            append(encrtptedDataMap["encryptedSessionKey"] + '\n')
            append(encrtptedDataMap["encryptedData"] + '\n')
            append(encrtptedDataMap["clientId"] + '\n')
        }.toString()
    }

    companion object {
        private val TAG = EventsPublisherWorker::class.java.simpleName
    }
}
