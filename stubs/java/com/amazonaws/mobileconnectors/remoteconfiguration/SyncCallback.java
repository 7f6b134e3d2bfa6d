/* Part of the remote configuration stand-in (see RemoteConfigurationManager): a sync's outcome. */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.c;

public interface SyncCallback {
    void onSynced(c configuration);

    void onFailure(Exception error);
}
