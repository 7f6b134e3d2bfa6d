package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * A way of opening the pay URL of a {@link BrowsingRequest}.
 */
public interface BrowsingStrategy {
    /**
     * Failures must surface as AmazonPayError so BrowsingManager can fall back.
     */
    void launch(BrowsingRequest request) throws AmazonPayError;
}
