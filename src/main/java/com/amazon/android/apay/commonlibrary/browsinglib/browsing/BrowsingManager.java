/*
 * Opens the request's pay URL in a browser and builds the SDK headers that both strategies attach.
 * Chrome custom tabs are tried first when Chrome is available; otherwise the external browser
 * strategy is used. If the custom tab launch fails, a plain ACTION_VIEW intent is tried once, and
 * an error there is rethrown as AmazonPayError.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import androidx.browser.customtabs.CustomTabsClient;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

import java.util.Collections;

/**
 * Manages launch of the Browser for Amazon Pay
 */
public class BrowsingManager {
    public static void launchBrowsing(final BrowsingRequest request, final Context context) throws AmazonPayError {
        // getPackageName returns null unless Chrome supports the custom tabs service, so any other
        // browser goes to the external strategy.
        final Boolean isCustomTabSupported = CustomTabsClient.getPackageName(context, Collections.singletonList("com.android.chrome")) != null;
        BrowsingStrategy strategy = isCustomTabSupported ? new CustomTabBrowsingStrategy(context) : new ExternalBrowserStrategy(context);
        try {
            strategy.launch(request);
        } catch (AmazonPayError e) {
            // Only a custom tab failure gets a second attempt; an external browser failure is
            // rethrown unchanged.
            if (strategy instanceof CustomTabBrowsingStrategy) {
                InstrumentUtil.addMetricEvent("ExternalBrowserFallback", "BrowsingExperience", request.getStitchingId());
                InstrumentUtil.addMetricEvent("ExternalBrowserInvoked", "BrowsingManager", request.getStitchingId());
                try {
                    final Uri uri = Uri.parse(request.getPayUrl());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the intent start from a Context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName() + ".amazon" + ".apay");
                    // The header bundle is sent with the page request, as in both strategies.
                    intent.putExtra(Browser.EXTRA_HEADERS, buildHeaders(request));
                    context.startActivity(intent);
                } catch (final Exception err) {
                    InstrumentUtil.addMetricEvent("ExternalBrowserInvokedError", "BrowsingManager", request.getStitchingId());
                    throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "Unable to launch url on external browser", err);
                }
            } else {
                throw e;
            }
        }
    }

    public static Bundle buildHeaders(final BrowsingRequest request) {
        Bundle bundle = new Bundle();
        bundle.putString("x-amz-sdk-version", "L.1.3.3");
        bundle.putString("x-amz-sdk-stitching-id", request.getStitchingId());
        // The stitching id fills two headers, so the request id and stitching id always match.
        bundle.putString("x-amz-sdk-request-id", request.getStitchingId());
        bundle.putString("x-amz-sdk-client-id", request.getMerchantId());
        return bundle;
    }
}
