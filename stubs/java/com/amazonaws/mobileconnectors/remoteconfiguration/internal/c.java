/* Part of the remote configuration stand-in (see RemoteConfigurationManager): one configuration. */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

public final class c {
    /** The configuration as JSON text. */
    public final String a;

    public c(String json) {
        this.a = json;
    }
}
