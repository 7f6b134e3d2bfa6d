/* Part of the remote configuration stand-in (see RemoteConfigurationManager): no configuration. */
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions;

public class a extends RuntimeException {
    public a(String message) {
        super(message);
    }
}
