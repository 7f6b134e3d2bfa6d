/*
 * Holds a browsing screen's state in public mutable fields on an Android ViewModel, starting from
 * empty strings, false flags and a fixed hex toolbar colour.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.viewModel;

import androidx.lifecycle.ViewModel;

public class BrowsingViewModel extends ViewModel {
    public String errorMessage;
    public Boolean isLoading;
    public Boolean isRefreshing;
    public String pageTitle;
    public String pageUrl;
    public String toolbarColor;

    /**
     * Every field starts non-null, but being public, any caller can later assign null.
     */
    public BrowsingViewModel() {
        this.pageTitle = "";
        this.pageUrl = "";
        this.isLoading = Boolean.FALSE;
        this.isRefreshing = Boolean.FALSE;
        this.errorMessage = "";
        this.toolbarColor = "#FFD852";
    }
}
