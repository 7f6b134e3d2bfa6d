/*
 * Forwards the redirect URI it receives to BrowsingActivity as intent data, then closes itself.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles browser redirect responses from the browser
 */
public class RedirectUriReceiverActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, BrowsingActivity.class);
        intent.setData(getIntent().getData());
        // SINGLE_TOP with CLEAR_TOP reuses the running BrowsingActivity, whose onResume then finds
        // the data and returns it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

}
