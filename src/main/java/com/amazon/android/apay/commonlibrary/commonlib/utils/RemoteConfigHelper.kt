/*
 * Returns the remote configuration manager, reusing the existing instance when getInstance yields
 * one and otherwise building a new one. A fresh build gathers platform and MshopPackageDetails
 * values into AppConfigAttributes, saves the merchant id to the lpaconfig preferences, creates the
 * manager from an asset-based default configuration and attaches each attribute. getMerchantId
 * reads the same preference key, so a later call without merchantId reuses the id saved earlier,
 * or ALL if none was saved.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.os.Build
import com.amazon.android.apay.commonlibrary.interfaces.model.AppConfigAttributes
import com.amazon.android.apay.commonlibrary.interfaces.model.AppConfigRequestMetaData
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager
import org.json.JSONObject
import java.util.Scanner

object RemoteConfigHelper {

    fun createRemoteConfigManager(context: Context, merchantId: String?): RemoteConfigurationManager {
        // create remote config
       val remoteConfigurationManager = RemoteConfigurationManager.getInstance("arn:aws:remote-config:us-west-2:000000000000:appConfig:YOUR_APP_CONFIG_ID");
       return remoteConfigurationManager
           ?: run {
                // An explicit merchantId wins; otherwise the stored id, or ALL, is used.
                val id = merchantId ?: getMerchantId(context)
                // When the package is missing, isMshop is false and all four versions are 0.
                val mshopPackageDetails = MshopSignatureUtil.getMshopPackageDetails(context)
                val appConfigAttributes
                = AppConfigAttributes(
                    mshopPackageDetails.isMshop, id, "Android",
                    Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                    mshopPackageDetails.majorVersion, mshopPackageDetails.releaseVersion,
                    mshopPackageDetails.patchVersion , mshopPackageDetails.flavorVersion, "L.1.3.5")
                // Names the asset file and charset that loadDefaultConfigJson reads.
                val appConfigRequestMetaData = AppConfigRequestMetaData(
                    "arn:aws:remote-config:us-west-2:000000000000:appConfig:YOUR_APP_CONFIG_ID",
                    "defaultArcusConfig.json", "UTF-8")
               // apply() writes to disk asynchronously but updates memory at once, so a
               // getMerchantId call right after this sees the new value.
               context
                    .getSharedPreferences("lpaconfig", Context.MODE_PRIVATE)
                    .edit().putString("merchant_id", appConfigAttributes.merchantId)
                   .apply()

                // Instantiate the Config Storage
                val currentManager: RemoteConfigurationManager =
                    RemoteConfigurationManager.forAppId(
                            context,
                            appConfigRequestMetaData.appId
                        )
                        .withDefaultConfiguration(loadDefaultConfigJson(context, appConfigRequestMetaData))
                        .createOrGet()

                 // Save meta data
                 currentManager.openAttributes().addAttribute("is_mshop", appConfigAttributes.isMshop)
                 currentManager.openAttributes().addAttribute("merchant_id", appConfigAttributes.merchantId)
                 currentManager.openAttributes().addAttribute("os", appConfigAttributes.os)
                 currentManager.openAttributes().addAttribute("os_release_version", appConfigAttributes.osReleaseVersion)
                 currentManager.openAttributes().addAttribute("os_sdk_version", appConfigAttributes.osSdkVersion)
                 currentManager.openAttributes().addAttribute(
                     "mshop_major_version",
                     appConfigAttributes.mshopMajorVersion
                 )
                 currentManager.openAttributes().addAttribute(
                     "mshop_release_version",
                     appConfigAttributes.mshopReleaseVersion
                 )
                 currentManager.openAttributes().addAttribute(
                     "mshop_patch_version",
                     appConfigAttributes.mshopPatchVersion
                 )
                 currentManager.openAttributes().addAttribute(
                     "mshop_flavor_version",
                     appConfigAttributes.mshopFlavorVersion
                 )
                 // super_sdk_version carries the same literal as appVersion in
                 // InstrumentUtil.buildClientSdkData.
                 currentManager.openAttributes().addAttribute("super_sdk_version", appConfigAttributes.superSdkVersion)

                // Returned only on the build path; a reused instance skips every step above,
                // including the preference write.
                currentManager
            }
    }

    fun loadDefaultConfigJson(
        context: Context,
        appConfigRequestMetaData: AppConfigRequestMetaData
    ): JSONObject {
        val assets = context.applicationContext.assets
        // The \A delimiter makes the whole stream a single token. An empty asset therefore gives
        // an empty string, which JSONObject rejects with a JSONException.
        val json = Scanner(assets.open(appConfigRequestMetaData.filename), appConfigRequestMetaData.encoding)
            .useDelimiter("\\A").use { scanner ->
                if (scanner.hasNext()) scanner.next() else ""
            }
        return JSONObject(json)
    }

    fun getMerchantId(context: Context): String {
        val sharedPrefs = context.getSharedPreferences("lpaconfig", Context.MODE_PRIVATE)
        // ALL is returned when no id has been saved.
        return sharedPrefs.getString("merchant_id", "ALL")!!
    }
}
