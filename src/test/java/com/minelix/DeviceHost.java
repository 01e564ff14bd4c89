package com.minelix;

import android.provider.Settings;
import keystore.AndroidKeyStoreProvider;
import mfaserver.MfaServer;
import oidcserver.OidcServer;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The device's and the hosts' part, done before Robolectric creates the application for each test
 * and for the start: the device key store, the device's ANDROID_ID, and the stand-in MFA and
 * sign-in servers (started once, the SDK's region base URLs pointed at the MFA one).
 */
public class DeviceHost implements TestEnvironmentLifecyclePlugin {
    public static final String ANDROID_ID = "5f2a9c1e7b3d4a60";
    public static MfaServer mfa;
    public static OidcServer oidc;

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (mfa == null) {
            try {
                mfa = MfaServer.start().useAsSdkEndpoints();
                oidc = new OidcServer(userId -> mfa.issuePairingKey("NA", userId));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
