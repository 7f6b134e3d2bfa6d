package com.amazon.android.apay.browsinglib;

public final class BuildConfig
{
}
