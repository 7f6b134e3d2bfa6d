/*
 * Stand-in for the remote configuration library (com.amazonaws.mobileconnectors.remoteconfiguration),
 * its maker's code, which this project does not use: only the members the SDK calls. It keeps the
 * configuration for real in a SQLite table "configuration" (internal.ConfigurationStore). There is
 * no configuration service behind it: a sync stores the default configuration, with the attributes
 * the app opened, as the configuration of the app id, and reports it to the callback.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationStore;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.b;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.c;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigurationManager {
    private static final Map<String, RemoteConfigurationManager> INSTANCES = new HashMap<>();

    /** The store of the synced configuration. */
    public final ConfigurationStore b_2;
    private final String appId;
    private final JSONObject defaultConfiguration;
    private final JSONObject attributes = new JSONObject();

    private RemoteConfigurationManager(Context context, String appId, JSONObject defaultConfiguration) {
        this.b_2 = new ConfigurationStore(context.getApplicationContext());
        this.appId = appId;
        this.defaultConfiguration = defaultConfiguration;
    }

    /** The manager that createOrGet made for this app id, or null. */
    public static synchronized RemoteConfigurationManager getInstance(String appId) {
        return INSTANCES.get(appId);
    }

    public static Builder forAppId(Context context, String appId) {
        return new Builder(context, appId);
    }

    public Attributes openAttributes() {
        return new Attributes();
    }

    /** Syncs the configuration into the store, then reports the outcome to the callback. */
    public void b(SyncCallback callback) {
        c configuration;
        try {
            synchronized (b_2) {
                try {
                    ContentValues row = new ContentValues();
                    row.put(b.APP_ID, appId);
                    row.put(b.CONFIGURATION, defaultConfiguration.toString());
                    synchronized (attributes) {
                        row.put(b.ATTRIBUTES, attributes.toString());
                    }
                    row.put(b.SYNCED_AT, System.currentTimeMillis());
                    b_2.b().insertWithOnConflict(b.TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                    configuration = new c(defaultConfiguration.toString());
                } finally {
                    b_2.a();
                }
            }
        } catch (RuntimeException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSynced(configuration);
    }

    /** The attributes sent with the next sync. */
    public final class Attributes {
        public Attributes addAttribute(String name, Object value) {
            synchronized (attributes) {
                try {
                    attributes.put(name, value == null ? JSONObject.NULL : value);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Invalid attribute " + name, e);
                }
            }
            return this;
        }
    }

    public static final class Builder {
        private final Context context;
        private final String appId;
        private JSONObject defaultConfiguration = new JSONObject();

        private Builder(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public Builder withDefaultConfiguration(JSONObject configuration) {
            this.defaultConfiguration = configuration;
            return this;
        }

        /** The manager of this app id: the existing one, else a new one. */
        public RemoteConfigurationManager createOrGet() {
            synchronized (RemoteConfigurationManager.class) {
                RemoteConfigurationManager manager = INSTANCES.get(appId);
                if (manager == null) {
                    manager = new RemoteConfigurationManager(context, appId, defaultConfiguration);
                    INSTANCES.put(appId, manager);
                }
                return manager;
            }
        }
    }
}
