/*
 * Holds view references for a progress overlay: a RelativeLayout root and a message TextView, with
 * the root returned through ViewBinding's getRoot so callers can attach or show the whole overlay.
 */
package com.amazon.android.apay.browsinglib.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ProgressOverlayBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final TextView messageText;

  public ProgressOverlayBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull TextView messageText) {
    this.rootView = rootView;
    // Keeping messageText lets callers change the overlay's text without searching the view tree
    // again.
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
