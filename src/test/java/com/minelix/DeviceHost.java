package com.minelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import keystore.AndroidKeyStoreProvider;
import mfaserver.MfaServer;
import oidcserver.OidcServer;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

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

    /** The device's browser: an activity for http/https links, from a signed package (AppAuth asks for one). */
    @SuppressWarnings("deprecation")
    public static void installBrowser(Context context) {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        PackageInfo info = new PackageInfo();
        info.packageName = browser.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = browser.getPackageName();
        info.signatures = new Signature[] {new Signature("0102")};
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }
}
