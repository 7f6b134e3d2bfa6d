package com.amazon.android.apay.commonlibrary.browsinglib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.android.apay.commonlibrary.R;
import com.amazon.android.apay.commonlibrary.browsinglib.browsing.BrowsingManager;
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;
import com.amazon.apay.commonlib.exception.ApayUncaughtExceptionHandler;

import java.util.UUID;

/**
 * Launches the Amazon Pay flow in a browser and returns the redirect result to the caller.
 */
public class BrowsingActivity extends AppCompatActivity {

    /**
     * Null until restoreState runs. onNewIntent and onResume dereference it without a check.
     */
    public BrowsingRequest request;
    public ApayUncaughtExceptionHandler exceptionHandler;

    private static final String PAYMENT_ERROR = "PAYMENT_ERROR";

    /**
     * Delay in milliseconds before the browser is opened from onResume.
     */
    public static final Integer launchDelay = 100;

    /**
     * Cancels the flow being performed by the {@link BrowsingActivity}.
     */
    private void cancelByUser() {
        ((TextView) findViewById(R.id.loading_text)).setText(R.string.canceling_your_amazon_pay_transaction);
        final AmazonPayError error = new AmazonPayError(PAYMENT_ERROR, "Operation Canceled by User");
        finishWithResult(buildErrorIntent(error), RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any other setup, so a crash while restoring state reaches this handler.
        // onDestroy puts the previous handler back.
        exceptionHandler = new ApayUncaughtExceptionHandler(this, "UNKNOWN");
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        setContentView(R.layout.browsing_activity);
        // Resolved before the request is restored. On a fresh launch it comes from the intent
        // extras or a random UUID.
        String stitchingId = resolveStitchingId(savedInstanceState);
        // Saved state wins over the intent extras. A recreated activity therefore keeps its
        // launched flag and does not open the browser again.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            // Restore state from intent if savedInstanceState is null
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                restoreState(bundle);
            } else {
                String errorMessage = "Invalid Request : Intent Extras not passed from 3p App";
                InstrumentUtil.addMetricEvent("IntentExtrasNotFound", "BrowsingActivity", stitchingId);
                AmazonPayError error = new AmazonPayError(PAYMENT_ERROR, errorMessage);
                finishWithResult(buildErrorIntent(error), RESULT_CANCELED);
                // finish() inside onCreate skips onResume, so the null request is never read
                // there. onDestroy still runs and copes with the null request.
                return;
            }
        }
        InstrumentUtil.addMetricEvent("OnCreateCalled", "BrowsingActivity", stitchingId);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and reads getIntent(), so the redirect data must already be
        // set.
        this.setIntent(intent);
        // Stops the following onResume from treating a data-less intent as a user cancel.
        request.setIsNewIntentCalled(true);
        InstrumentUtil.addMetricEvent("OnNewIntentCalled", "BrowsingActivity", request.getStitchingId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume opens the browser. Any later resume means the user has come back from
        // it.
        if (!request.isBrowserLaunched()) {
            InstrumentUtil.addMetricEvent("BrowsingInitiated", "BrowsingActivity", request.getStitchingId());
            // Launch the browser after a short delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    BrowsingManager.launchBrowsing(request, this);
                    InstrumentUtil.addMetricEvent("OpenUrlSuccess", "BrowsingActivity", request.getStitchingId());
                } catch (final AmazonPayError e) {
                    finishWithResult(buildErrorIntent(e), RESULT_CANCELED);
                }
            }, launchDelay);
            // Set before the posted launch runs, so another onResume never schedules a second
            // launch.
            request.setIsBrowserLaunched(true);
        } else {
            Intent intent = getIntent();
            // Coming back without redirect data and without a new intent means the user left the
            // browser, so the flow is canceled.
            if (intent.getData() == null) {
                if (!request.isNewIntentCalled()) {
                    InstrumentUtil.addMetricEvent("BrowsingCanceled", "BrowsingActivity", request.getStitchingId());
                    runOnUiThread(this::cancelByUser);
                }
            } else {
                InstrumentUtil.addMetricEvent("BrowserRedirectSuccess", "BrowsingActivity", request.getStitchingId());
                // The redirect URI is returned to the caller under SUCCESS, on the same intent
                // that carried it.
                intent.putExtra("SUCCESS", getIntent().getData());
                finishWithResult(intent, RESULT_OK);
            }
        }
    }

    /**
     * Saves the browsing request so it can be restored when the activity is recreated.
     *
     * @param outState the state of {@link BrowsingActivity}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same keys that restoreState and resolveStitchingId read back.
        outState.putParcelable("BrowsingActivityRequest", request);
        outState.putString("stitchingId", resolveStitchingId(null));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        String stitchingId = resolveStitchingId(null);
        InstrumentUtil.addMetricEvent("OnDestroyCalled", "BrowsingActivity", stitchingId);
        // The previous handler is restored before tearDown and before the field is cleared.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler.getPrevDefaultExceptionHandler());
        exceptionHandler.tearDown();
        exceptionHandler = null;
        super.onDestroy();
    }

    /**
     * Resolves the stitching id from the bundle, the request or the intent, or generates a new one.
     *
     * @param bundle the bundle to read the stitching id from, may be null
     * @return the stitching id
     */
    public final String resolveStitchingId(Bundle bundle) {
        String stitchingId;
        if (bundle != null) {
            stitchingId = bundle.getString("stitchingId");
        } else if (request != null) {
            stitchingId = request.getStitchingId();
        } else if (getIntent().getExtras() != null) {
            stitchingId = getIntent().getStringExtra("stitchingId");
        } else {
            stitchingId = UUID.randomUUID().toString();
        }
        return stitchingId;
    }

    /**
     * Returns an error intent with an {@link AmazonPayError} object.
     *
     * @param error An instance of error object to put into a bundle and intent
     * @return An intent containing a bundle with the error in it.
     */
    public final Intent buildErrorIntent(final AmazonPayError error) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("ERROR", error);
        return new Intent().putExtras(bundle);
    }

    /**
     * Finishes the activity and sets a result code along with the intent.
     *
     * @param intent the intent to set on the result, so the utility functions get the result.
     * @param resultCode the result code of success or failure of the activity
     */
    public final void finishWithResult(final Intent intent, final Integer resultCode) {
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Restores the state of the activity from the given bundle.
     *
     * @param bundle the bundle from which to restore the state
     */
    public final void restoreState(final Bundle bundle) {
        request = bundle.getParcelable("BrowsingActivityRequest");
        exceptionHandler.setStitchingId(request.getStitchingId());
        InstrumentUtil.addMetricEvent("ExtractStateSuccess", "BrowsingActivity", request.getStitchingId());
    }
}
