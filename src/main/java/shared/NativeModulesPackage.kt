package shared

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.minelix.AppStateAndroidPlugin
import com.minelix.PingOneModule

/**
 * The app's own bridge modules, "PingOne" and "AppStateAndroid". It has no view managers.
 */
class NativeModulesPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PingOneModule(reactContext), AppStateAndroidPlugin(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> = emptyList()
}
