/*
 * Stand-in for the Play Store install-referrer client. The store is not rebuilt: the referrer of
 * the install is the system property "installReferrer", which only a test or the start example
 * sets. With it the connection answers OK, without it SERVICE_UNAVAILABLE.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private final String referrer = System.getProperty("installReferrer");

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(referrer != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (referrer == null)
            throw new RemoteException("install referrer service unavailable");
        return new ReferrerDetails(referrer);
    }

    /** No store service is bound here, so there is nothing to unbind. */
    public void endConnection() {
    }
}
