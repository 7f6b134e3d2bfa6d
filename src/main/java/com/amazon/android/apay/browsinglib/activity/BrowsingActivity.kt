/*
 * Shows a processing overlay, opens the payment URL in a browser, and returns the outcome to the
 * caller through setResult. Its state (payUrl, clientId, stitchingId, toolbar colour and two
 * flags) lives in BrowsingViewModel. onCreate fills that state from the launch extras or from
 * saved state, and onSaveInstanceState writes it back. The first onResume schedules startBrowsing
 * and sets isBrowserLaunched. Later resumes mean the user has come back from the browser: a
 * redirect URI delivered through onNewIntent is returned as SUCCESS, while a return with neither a
 * URI nor a new intent cancels. Failures and cancellations return RESULT_CANCELED with a JSON
 * error from createResultIntent.
 */
package com.amazon.android.apay.browsinglib.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.amazon.android.apay.browsinglib.R
import com.amazon.android.apay.browsinglib.browsing.BrowsingLauncher
import com.amazon.android.apay.browsinglib.browsing.BrowsingRequest
import com.amazon.android.apay.browsinglib.databinding.ProgressOverlayBinding
import com.amazon.android.apay.browsinglib.viewModel.BrowsingViewModel
import com.amazon.android.apay.common.exception.APayException
import org.json.JSONObject

class BrowsingActivity : AppCompatActivity() {

  lateinit var binding: ProgressOverlayBinding
  lateinit var activityViewModel: BrowsingViewModel

  /**
   * A null bundle leaves the view model unchanged. A bundle missing PAY_URL, CLIENT_ID or
   * STITCHING_ID throws NullPointerException through the !! operator, while the toolbar colour may
   * stay null.
   */
  fun restoreState(savedInstanceState: Bundle?) {
    savedInstanceState?.let {
      activityViewModel.payUrl = savedInstanceState.getString("PAY_URL")!!
      activityViewModel.clientId = savedInstanceState.getString("CLIENT_ID")!!
      activityViewModel.stitchingId = savedInstanceState.getString("STITCHING_ID")!!
      activityViewModel.isBrowserLaunched = savedInstanceState.getBoolean("IS_BROWSER_LAUNCHED")
      activityViewModel.isNewIntentCalled = savedInstanceState.getBoolean("IS_ON_NEW_INTENT_CALLED")
      activityViewModel.customTabToolbarColor = savedInstanceState.getString("CUSTOM_TAB_TOOLBAR_COLOR")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val view: View = layoutInflater.inflate(R.layout.browsing_activity, null, false)
    // missingId records the lookup that failed, so the exception below names that view's resource,
    // either the spinner or the text.
    var missingId: Int = R.id.loading_spinner
    val loadingSpinner: ProgressBar? = view.findViewById(missingId)
    var loadingText: TextView? = null
    if (loadingSpinner != null) {
      missingId = R.id.loading_text
      loadingText = view.findViewById(missingId)
    }
    if (loadingSpinner == null || loadingText == null) {
      val resourceName: String = view.getResources().getResourceName(missingId)
      throw NullPointerException("Missing required view with ID: " + resourceName)
    } else {
      this.binding = ProgressOverlayBinding(view as RelativeLayout, loadingSpinner, loadingText)
      setContentView(this.binding.rootView)
      binding.messageText.setText(R.string.charge_processing_text)
      // The view model must be fetched before restoreState, because restoreState writes into it.
      activityViewModel = ViewModelProvider(this).get(BrowsingViewModel::class.java)

      // restore previous UI status
      if (savedInstanceState == null) {
        // On first creation the launching intent's extras supply the state, with both flags absent
        // and so false.
        restoreState(intent.extras)
      } else {
        restoreState(savedInstanceState)
      }
    }
  }

  override fun onNewIntent(browserIntent: Intent?) {
    super.onNewIntent(browserIntent)
    // Replacing the intent lets onResume read the redirect URI through getIntent.
    setIntent(browserIntent)
    // Remember that a new intent arrived while the browser was open
    activityViewModel.isNewIntentCalled = true
  }

  override fun onResume() {
    super.onResume()
    if (!activityViewModel.isBrowserLaunched) {
      val clientId = activityViewModel.clientId
      val stitchingId = activityViewModel.stitchingId
      val customTabToolbarColor = activityViewModel.customTabToolbarColor
      val browsingRequest = BrowsingRequest(stitchingId, clientId, customTabToolbarColor)
      // Start browsing after a delay of 100 ms
      Handler(Looper.getMainLooper()).postDelayed({ startBrowsing(this@BrowsingActivity, browsingRequest) }, 100)
      // Mark the browser as launched
      activityViewModel.isBrowserLaunched = true
    } else {
      // Special case when launch browser with deep link mode is used
      val intent = getIntent()
      val uri = intent.getData()
      // A data URI is present only when the redirect has come back through
      // RedirectUriReceiverActivity.
      if (uri != null) {
        // Add the uri to the result intent
        intent.putExtra("SUCCESS", getIntent().getData())
        setResult(RESULT_OK, intent)
        finish()
      } else {
        // Resumed without a new intent: the customer came back without a result
        if (!activityViewModel.isNewIntentCalled) {
          // If a new intent arrived without data, nothing happens and the activity stays open.
          runOnUiThread { cancelByUser(this@BrowsingActivity) }
        }
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // These keys must match those read in restoreState.
    outState.putSerializable("PAY_URL", activityViewModel.payUrl)
    outState.putSerializable("CLIENT_ID", activityViewModel.clientId)
    outState.putSerializable("STITCHING_ID", activityViewModel.stitchingId)
    outState.putBoolean("IS_BROWSER_LAUNCHED", activityViewModel.isBrowserLaunched)
    outState.putBoolean("IS_ON_NEW_INTENT_CALLED", activityViewModel.isNewIntentCalled)
    outState.putSerializable("CUSTOM_TAB_TOOLBAR_COLOR", activityViewModel.customTabToolbarColor)

    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    // On recreation, restoreState overwrites these values from the saved bundle.
    activityViewModel.isBrowserLaunched = false
    activityViewModel.isNewIntentCalled = false
    super.onDestroy()
  }

  private fun startBrowsing(activity: BrowsingActivity, browsingRequest: BrowsingRequest) {
    try {
      // An APayException thrown during launch becomes a cancelled result that carries its type and
      // message.
      BrowsingLauncher.launchUrl(activity.activityViewModel.payUrl, browsingRequest, activity)
    } catch (e: APayException) {
      activity.setResult(RESULT_CANCELED, activity.createResultIntent(e))
      activity.finish()
    }
  }

  fun cancelByUser(activity: BrowsingActivity) {
    activity.binding.messageText.setText(R.string.canceling_your_amazon_pay_transaction)
    activity.setResult(
        RESULT_CANCELED,
        activity.createResultIntent(
            APayException(APayException.ExceptionType.PAYMENT_ERROR, "Operation Canceled by User"))
    )
    activity.finish()
  }

  /**
   * For example, cancelByUser yields an ERROR extra such as {"ERROR_TYPE":…,"MESSAGE":"Operation
   * Canceled by User"}, stored as a string.
   */
  fun createResultIntent(e: APayException): Intent {
    val error = JSONObject()
    error.put("ERROR_TYPE", e.errorType)
    error.put("MESSAGE", e.errorMessage)
    val erroneousResultIntent = Intent()
    erroneousResultIntent.putExtra("ERROR", error.toString())
    return erroneousResultIntent
  }
}
