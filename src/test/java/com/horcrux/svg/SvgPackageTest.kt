/*
 * Checks the SvgPackage that PackageList builds for the running app, inside the app's live React
 * context. It checks the 29 view manager names, that createViewManagers yields exactly those
 * names, name lookup for both managers and modules (null for unknown names), and the two native
 * modules with their module info.
 */
package com.horcrux.svg

import com.facebook.react.PackageList
import com.facebook.react.bridge.ReactApplicationContext
import com.minelix.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SvgPackageTest {
    @Test fun svgPackageAsTheAppRegistersIt() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val ctx = app.reactNativeHost.reactInstanceManager.currentReactContext as ReactApplicationContext
        // single() fails the test if the app's package list holds no SvgPackage or more than one.
        val svg = PackageList(app.reactNativeHost).packages.filterIsInstance<SvgPackage>().single()

        val names = svg.getViewManagerNames(ctx)
        assertEquals(29, names.size)
        assertTrue(names.containsAll(listOf("RNSVGGroup", "RNSVGPath", "RNSVGSymbol", "RNSVGMarker", "RNSVGSvgViewAndroid")))
        // each name's spec makes the view manager React Native knows by that name
        assertEquals(names.toSet(), svg.createViewManagers(ctx).map { it.name }.toSet())
        // A lookup by a known name builds that manager's concrete class.
        assertTrue(svg.createViewManager(ctx, "RNSVGCircle") is RenderableViewManager.CircleViewManager)
        assertNull(svg.createViewManager(ctx, "RNSVGUnknown"))

        assertTrue(ctx.getNativeModule("RNSVGSvgViewModule") is SvgViewModule)
        assertTrue(ctx.getNativeModule("RNSVGRenderableModule") is RNSVGRenderableManager)
        // The package answers an unknown module name with null rather than throwing.
        assertNull(svg.getModule("RNSVGUnknown", ctx))
        assertEquals(setOf("RNSVGSvgViewModule", "RNSVGRenderableModule"),
            svg.reactModuleInfoProvider.reactModuleInfos.values.map { it.name() }.toSet())
    }
}
