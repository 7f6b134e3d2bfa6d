package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Browser;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * BrowsingStrategy implementation to launch the Amazon Pay User flows using Custom tabs.
 */
public class CustomTabBrowsingStrategy implements BrowsingStrategy {
    public final Context context;

    public CustomTabBrowsingStrategy(Context context) {
        this.context = context;
    }

    @Override
    public void launch(BrowsingRequest request) throws AmazonPayError {
        InstrumentUtil.addMetricEvent("CustomTabInvoked", "BrowsingExperience", request.getStitchingId());
        try {
            buildCustomTabsIntent(request).launchUrl(context, Uri.parse(request.getPayUrl()));
        } catch (final NoSuchMethodError err) {
            InstrumentUtil.addMetricEvent("CustomTabInvokedIncompatible", "BrowsingExperience", request.getStitchingId());
            throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "The current version of chrome custom tabs being used by your application is not compatible with the sdk. Please use version 25+.");
        } catch (Exception err) {
            InstrumentUtil.addMetricEvent("CustomTabInvokedError", "BrowsingExperience", request.getStitchingId());
            throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "Unable to launch url on custom tabs");
        }
    }

    /**
     * Builds a {@link CustomTabsIntent} for Chrome with the request's toolbar color, falling back to white
     * if the color cannot be parsed, and the SDK headers.
     *
     * @param request the browsing request
     * @return A {@link CustomTabsIntent} that opens the pay URL in Chrome custom tabs.
     */
    public final CustomTabsIntent buildCustomTabsIntent(BrowsingRequest request) {
        CustomTabColorSchemeParams params;
        // Color.parseColor throws on an unparseable value. Any failure here gives a white toolbar
        // instead of aborting the launch.
        try {
            params = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor(request.getCustomTabToolbarColor()))
                    .build();
        } catch (Exception err) {
            params = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#FFFFFF"))
                    .build();
        }

        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setDefaultColorSchemeParams(params)
                .build();

        // Pins the tab to the same package BrowsingManager checked for custom tabs support.
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, BrowsingManager.buildHeaders(request));
        return customTabsIntent;
    }
}
