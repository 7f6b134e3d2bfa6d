/*
 * Uploads stored event files of one event type as a background WorkManager job. doWork walks the
 * files and picks those that are finished (.log) or idle for over 4 minutes, renaming idle .tmp
 * files to .log. It puts a device and client header line before each file's contents, encrypts the
 * result, packs it into a four-line body and posts it. A 2xx or 4xx reply deletes the file; any
 * other reply or an exception leaves it on disk.
 */
package com.amazon.apay.instrumentationlib.worker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.apay.instrumentationlib.clients.HttpsClient
import com.amazon.apay.instrumentationlib.encryptor.PayloadEncryptor
import com.amazon.apay.instrumentationlib.utils.FileCleaner
import com.amazon.apay.instrumentationlib.writer.EventFileStore
import org.json.JSONObject

class EventsPublisherWorker(private val context: Context, private val workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val httpsClient = HttpsClient()
    private val fileStore = EventFileStore(context)
    /**
     * A missing input value becomes the literal string "null" through toString; the same holds for
     * eventType.
     */
    private val clientId = workerParams.inputData.getString("clientId").toString()
    private val encryptor = PayloadEncryptor(clientId)
    private val eventType = workerParams.inputData.getString("event").toString()

    companion object {
        val logTag = EventsPublisherWorker::class.java.simpleName
    }

    override fun doWork(): Result {
        Log.d(logTag,"Events publisher worker called for event type: $eventType and clientId: $clientId")
        // Each file is tried inside its own try, so one failed upload does not stop the rest.
        fileStore.getFileList(eventType).forEach {
            try{
                if (isReadyToUpload(it)){

                    // Renaming first means the logger, which only reuses .tmp files, stops
                    // appending to this file.
                    val fileName = if (it.contains(".tmp")){
                        FileCleaner.convertTmpToLog(fileStore,it,eventType)
                    } else it

                    Log.d(logTag,"File with name: $fileName is ready to be uploaded")

                    // The payload is the header JSON, a newline, then the file's raw event lines.
                    val payload = "${buildPayload(workerParams)}\n${fileStore.readFile(fileName,eventType)}"
                    val encryptedData = encryptor.encrypt(payload)
                    val requestBody = buildRequestBody(encryptedData)
                    // Only "MetricEvent" uses the metric endpoint; every other event type goes to
                    // the crash endpoint.
                    val url = if (eventType == "MetricEvent") "https://api.example/v3/sdk/metric-events" else "https://api.example/v3/sdk/crash-events"
                    val responseCode = httpsClient.postMultipart(url, fileName, requestBody)

                    if (responseCode != null)
                        // Integer division buckets the status: 204/100 = 2 and 404/100 = 4 delete
                        // the file, while 500 or a null response keep it.
                        if (responseCode / 100 == 2 || responseCode / 100 == 4) {
                            fileStore.deleteFile(fileName,eventType)
                            Log.d(logTag,"File deleted successfully $fileName")
                        }

                    // Waits one second after each file that was sent.
                    Thread.sleep(1000)
                }
            }catch (e : Exception){
                Log.e(logTag,"Exception occurred while uploading file: $it. Swallowing it. $e and caused by: ${e.cause}")
            }
        }
        httpsClient.connection?.disconnect()
        // Reports success even when some uploads failed.
        return Result.success()
    }

    /**
     * A .tmp file is ready only after more than 240000 ms without change, the same 4-minute window
     * in which the logger keeps appending to it.
     */
    private fun isReadyToUpload(fileName: String): Boolean {
        val currentTime = System.currentTimeMillis()
        var isReadyToUpload = false
        val lastModified = fileStore.getLastModified(fileName, eventType)
        if (fileName.contains(".log"))
            isReadyToUpload = true
        else if ((currentTime - lastModified) > 240000L)
            isReadyToUpload = true
        return isReadyToUpload
    }

    private fun buildPayload(workerParameters: WorkerParameters) : String{
        val jsonData = JSONObject()
        // org.json drops a key whose value is null, so the header has no sessionId entry.
        jsonData.put("sessionId", null)
        jsonData.put("appId", context.packageName)
        jsonData.put("brand", Build.BRAND)
        jsonData.put("device", Build.DEVICE)
        jsonData.put("buildId", Build.ID)
        jsonData.put("clientId", clientId)
        jsonData.put("clientSdkVersion", workerParameters.inputData.getString("clientSdkVersion"))
        jsonData.put("clientSdkName", workerParameters.inputData.getString("clientSdkName"))
        jsonData.put("clientAdditionalMetadata", workerParameters.inputData.getString("clientAdditionalMetadata"))
        jsonData.put("instrumentationSdkVersion", "L.1.0.0")
        // Uses the versionName of a fixed package, or the "mshopNotInstalled" marker when the
        // lookup throws NameNotFoundException.
        val mshopVersion = try {
            context.packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "mshopNotInstalled"
        }
        jsonData.put("mshopVersion", mshopVersion)
        jsonData.put("product", Build.PRODUCT)
        jsonData.put("releaseVersion", Build.VERSION.RELEASE)
        jsonData.put("sdkVersion", Build.VERSION.SDK_INT)
        return jsonData.toString()
    }

    /**
     * Writes iv, encryptedSessionKey, encryptedData and clientId in that fixed order, one per
     * line. A missing key writes "null".
     */
    private fun buildRequestBody(requestBodyMap : Map<String, String>) : String{
        val builder = StringBuilder()
        builder.append("${requestBodyMap["iv"]}\n")
        builder.append("${requestBodyMap["encryptedSessionKey"]}\n")
        builder.append("${requestBodyMap["encryptedData"]}\n")
        builder.append("${requestBodyMap["clientId"]}\n")
        return builder.toString()
    }

}
