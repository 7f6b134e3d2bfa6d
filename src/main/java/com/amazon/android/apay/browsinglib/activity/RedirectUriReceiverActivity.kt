/*
 * Passes the redirect deep link's URI to BrowsingActivity and closes itself, so the result reaches
 * BrowsingActivity's onNewIntent and onResume.
 */
package com.amazon.android.apay.browsinglib.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the redirect deep link and forwards its data to [BrowsingActivity].
 */
class RedirectUriReceiverActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Open the BrowsingActivity from the Intent
    val browserIntent =
        Intent(this, BrowsingActivity::class.java).apply {
          // Pass on the redirect uri
          data = intent.data
          // CLEAR_TOP together with SINGLE_TOP reuses the existing BrowsingActivity instead of
          // creating a new one.
          addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    finish()
    startActivity(browserIntent)
  }
}
