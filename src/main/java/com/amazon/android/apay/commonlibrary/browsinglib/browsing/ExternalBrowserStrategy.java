/*
 * Launches the pay URL with an ACTION_VIEW intent in whichever app handles it, attaching the SDK
 * headers from BrowsingManager. Any failure is recorded as a metric and wrapped in AmazonPayError
 * with the original exception kept as the cause. The steps match the fallback in BrowsingManager,
 * so a change here likely needs the same change there.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * BrowsingStrategy implementation to launch the Amazon Pay User flows using External Browser.
 */
public class ExternalBrowserStrategy implements BrowsingStrategy {
    public final Context context;

    public ExternalBrowserStrategy(Context context) {
        this.context = context;
    }

    @Override
    public void launch(BrowsingRequest request) throws AmazonPayError {
        InstrumentUtil.addMetricEvent("ExternalBrowserInvoked", "BrowsingManager", request.getStitchingId());
        try {
            // A null pay URL makes Uri.parse throw, which lands in the catch below.
            final Uri uri = Uri.parse(request.getPayUrl());
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName() + ".amazon" + ".apay");
            intent.putExtra(Browser.EXTRA_HEADERS, BrowsingManager.buildHeaders(request));
            // Throws when no app can handle the URI, which the catch converts to
            // BROWSING_EXPERIENCE_ERROR.
            context.startActivity(intent);
        } catch (final Exception err) {
            InstrumentUtil.addMetricEvent("ExternalBrowserInvokedError", "BrowsingManager", request.getStitchingId());
            throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "Unable to launch url on external browser", err);
        }
    }
}
