/*
 * Builds the remote configuration manager for one fixed app configuration ID and returns it. If
 * getInstance already returns a manager, that one is returned unchanged. Otherwise a merchant ID
 * is chosen: the passed onboardingId, or else the one stored in preferences. That ID is stored,
 * combined with OS and mshop package details, and the manager is created with a default JSON read
 * from assets. Every attribute is then added under a snake_case key. getMerchantId and
 * storeMerchantId share the "lpaconfig" preferences file and its "merchant_id" key.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.amazon.android.apay.commonlibrary.interfaces.model.AppConfigAttributes
import com.amazon.android.apay.commonlibrary.interfaces.model.AppConfigRequestMetaData
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Scanner

object ArcusConfigHelper {
    /**
     * IOException comes from opening the asset in loadDefaultConfig, and JSONException from
     * parsing it. Both reach the caller unchanged.
     */
    @Throws(IOException::class, JSONException::class)
    fun getRemoteConfigManager(
        context: Context,
        onboardingId: String?,
    ): RemoteConfigurationManager {
        val manager =
            RemoteConfigurationManager.getInstance(
                "arn:aws:remote-config:us-west-2:000000000000:appConfig:REPLACE_WITH_APP_CONFIG_ID",
            )

        // On this early return, no attributes are added and the passed onboardingId is not stored.
        manager?.let {
            return manager
        }

        // Fall back to the stored merchant ID when none is passed in
        val finalOnboardingId: String = onboardingId ?: getMerchantId(context)

        // The isMshop flag and the four mshop version parts all come from this one package-details
        // lookup.
        val mshopInfo = MshopSignatureUtil.getMshopPackageDetails(context)
        val appConfigAttributes =
            AppConfigAttributes(
                isMshop = mshopInfo.isMshop,
                merchantId = finalOnboardingId,
                os = "Android",
                osReleaseVersion = Build.VERSION.RELEASE,
                osSdkVersion = Build.VERSION.SDK_INT,
                mshopMajorVersion = mshopInfo.majorVersion,
                mshopReleaseVersion = mshopInfo.releaseVersion,
                mshopPatchVersion = mshopInfo.patchVersion,
                mshopFlavorVersion = mshopInfo.flavorVersion,
                superSdkVersion = "L.1.3.3",
            )

        // appId is the same ID passed to getInstance above. filename and encoding tell
        // loadDefaultConfig which asset to read and how to decode it.
        val appConfigRequestMetadata =
            AppConfigRequestMetaData(
                appId = "arn:aws:remote-config:us-west-2:000000000000:appConfig:REPLACE_WITH_APP_CONFIG_ID",
                filename = "defaultArcusConfig.json",
                encoding = "UTF-8",
            )

        appConfigAttributes.let {
            // Storing the chosen ID lets a later call without onboardingId pick it up through
            // getMerchantId. When onboardingId was null, this writes back the value just read, for
            // example "ALL" on first use.
            it.merchantId?.let { merchantId ->
                storeMerchantId(
                    context,
                    merchantId,
                )
            }
        }

        // loadDefaultConfig runs before createOrGet. A missing or malformed asset therefore throws
        // before any manager is created.
        return RemoteConfigurationManager.forAppId(
            context,
            appConfigRequestMetadata.appId,
        )
            .withDefaultConfiguration(
                loadDefaultConfig(
                    context,
                    appConfigRequestMetadata,
                ),
            )
            .createOrGet().apply {
                // openAttributes is called again for each key, and each value is added with its
                // own addAttribute call on the manager's attributes.
                openAttributes()
                    .addAttribute(
                        "is_mshop",
                        appConfigAttributes.isMshop,
                    )
                openAttributes()
                    .addAttribute(
                        "merchant_id",
                        appConfigAttributes.merchantId,
                    )
                openAttributes()
                    .addAttribute(
                        "os",
                        appConfigAttributes.os,
                    )
                openAttributes()
                    .addAttribute(
                        "os_release_version",
                        appConfigAttributes.osReleaseVersion,
                    )
                openAttributes()
                    .addAttribute(
                        "os_sdk_version",
                        appConfigAttributes.osSdkVersion,
                    )
                openAttributes()
                    .addAttribute(
                        "mshop_major_version",
                        appConfigAttributes.mshopMajorVersion,
                    )
                openAttributes()
                    .addAttribute(
                        "mshop_release_version",
                        appConfigAttributes.mshopReleaseVersion,
                    )
                openAttributes()
                    .addAttribute(
                        "mshop_patch_version",
                        appConfigAttributes.mshopPatchVersion,
                    )
                openAttributes()
                    .addAttribute(
                        "mshop_flavor_version",
                        appConfigAttributes.mshopFlavorVersion,
                    )
                // This is the last attribute. The apply block returns the manager itself, so the
                // caller gets the instance with all ten attributes set.
                openAttributes()
                    .addAttribute(
                        "super_sdk_version",
                        appConfigAttributes.superSdkVersion,
                    )
            }
    }

    /**
     * Loads the default configuration from a file in the assets folder.
     * @return the default configuration
     */
    fun loadDefaultConfig(
        context: Context,
        appConfigRequestMetaData: AppConfigRequestMetaData,
    ): JSONObject {
        // The delimiter "\A" matches only at the start of input, so the whole asset comes back as
        // one token.
        val defaultContent =
            Scanner(
                context.applicationContext
                    .assets
                    .open(appConfigRequestMetaData.filename),
                appConfigRequestMetaData.encoding,
            )
                .useDelimiter("\\A")
                .use {
                    // An empty asset yields "". JSONObject("") then throws JSONException, so an
                    // empty file fails rather than giving an empty config.
                    if (it.hasNext()) it.next() else ""
                }

        return JSONObject(defaultContent)
    }

    /**
     * Returns the stored merchant ID.
     * Defaulted to 'ALL' if merchant ID is not set.
     */
    fun getMerchantId(context: Context): String {
        val prefs: SharedPreferences =
            context.getSharedPreferences("lpaconfig", Context.MODE_PRIVATE)
        // With nothing stored under "merchant_id", this returns "ALL", for example before
        // storeMerchantId has ever run.
        return prefs.getString("merchant_id", "ALL")!!
    }

    private fun storeMerchantId(
        context: Context,
        value: String,
    ) {
        val prefs: SharedPreferences =
            context.getSharedPreferences("lpaconfig", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("merchant_id", value)
            // Inside the Kotlin apply block, this apply() is SharedPreferences.Editor.apply. It
            // updates the in-memory values at once, so getMerchantId sees them, and writes to disk
            // in the background.
            apply()
        }
    }
}
