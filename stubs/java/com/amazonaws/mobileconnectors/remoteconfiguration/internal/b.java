/* Part of the remote configuration stand-in (see RemoteConfigurationManager): the table's layout. */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

public final class b {
    public static final String TABLE = "configuration";
    public static final String APP_ID = "app_id";
    public static final String CONFIGURATION = "configuration";
    public static final String ATTRIBUTES = "attributes";
    public static final String SYNCED_AT = "synced_at";

    /** The columns that ConfigurationStore.a(cursor) reads, in its order. */
    public static final String[] e = {CONFIGURATION};

    private b() {
    }
}
