/*
 * Exposes SVG rendering to React Native. It maps each JavaScript component name to a ModuleSpec
 * whose provider builds the matching view manager, and it supplies two native modules by name. The
 * name-to-spec map is built once, on first use by getViewManagerNames, createViewManager or
 * getViewManagers, and then reused, so a manager is only constructed when the framework asks for
 * it by name. Module metadata comes from a generated provider class when one can be loaded, and
 * otherwise from the @ReactModule annotations on the two module classes.
 */
package com.horcrux.svg;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

public class SvgPackage extends TurboReactPackage implements ViewManagerOnDemandReactPackage {
  /**
   * Cache for getViewManagersMap: null until the first call, then the same map for the object's
   * lifetime.
   */
  private Map<String, ModuleSpec> mViewManagers;

  @Override
  public List<String> getViewManagerNames(ReactApplicationContext reactApplicationContext) {
    return new ArrayList<>(getViewManagersMap(reactApplicationContext).keySet());
  }

  /**
   * The context argument is not used to build the map, so the first caller's context has no effect
   * on its contents.
   */
  private Map<String, ModuleSpec> getViewManagersMap(ReactApplicationContext reactApplicationContext) {
    if (mViewManagers == null) {
        // Filled as a local map and published to mViewManagers only after every entry is in, so
        // the field never holds a partial map.
        Map<String, ModuleSpec> viewManagers = MapBuilder.newHashMap();
        // Each entry pairs the name JavaScript refers to with a Provider. The anonymous Provider
        // runs no code until get() is called, so no manager is constructed while the map is being
        // built.
        viewManagers.put(
            "RNSVGGroup",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        // get() returns a new manager on every call; no instance is cached, and
                        // the same holds for every entry below.
                        return new RenderableViewManager.GroupViewManager(); 
                    }
                }));
        // The next five keys, Path through Rect, each map to the RenderableViewManager nested
        // class with the matching name.
        viewManagers.put(
            "RNSVGPath",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.PathViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGCircle",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.CircleViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGEllipse",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.EllipseViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGLine",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.LineViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGRect",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.RectViewManager(); 
                    }
                }));
        // Text, TSpan and TextPath follow the same pattern as the entries above.
        viewManagers.put(
            "RNSVGText",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.TextViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGTSpan",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.TSpanViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGTextPath",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.TextPathViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGImage",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.ImageViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGClipPath",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.ClipPathViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGDefs",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.DefsViewManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGUse",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.UseViewManager(); 
                    }
                }));
        // From here on the class names end in Manager rather than ViewManager: "RNSVGSymbol" maps
        // to SymbolManager, and the same holds for the gradient, pattern, mask, filter, Fe*,
        // ForeignObject and Marker entries.
        viewManagers.put(
            "RNSVGSymbol",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.SymbolManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGLinearGradient",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.LinearGradientManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGRadialGradient",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.RadialGradientManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGPattern",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.PatternManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGMask",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.MaskManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGFilter",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FilterManager(); 
                    }
                }));
        // The Fe* keys, FeBlend through FeOffset, register seven managers, one per key.
        viewManagers.put(
            "RNSVGFeBlend",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FeBlendManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGFeColorMatrix",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FeColorMatrixManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGFeComposite",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FeCompositeManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGFeFlood",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FeFloodManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGFeGaussianBlur",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FeGaussianBlurManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGFeMerge",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FeMergeManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGFeOffset",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.FeOffsetManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGForeignObject",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.ForeignObjectManager(); 
                    }
                }));
        viewManagers.put(
            "RNSVGMarker",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new RenderableViewManager.MarkerManager(); 
                    }
                }));
        // The root entry is the only one not nested in RenderableViewManager, and its key carries
        // an "Android" suffix that the other keys lack.
        viewManagers.put(
            "RNSVGSvgViewAndroid",
            ModuleSpec.viewManagerSpec(
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new SvgViewManager(); 
                    }
                }));

        mViewManagers = viewManagers;
    }

    return mViewManagers;
  }

  /**
   * Returns an empty list, so this package contributes no JavaScript modules.
   */
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

  @Override
  public ViewManager createViewManager(ReactApplicationContext reactApplicationContext, String viewManagerName) {
    // Looks the name up in the cached map; an unknown name yields null rather than an exception.
    ModuleSpec moduleSpec = getViewManagersMap(reactApplicationContext).get(viewManagerName);
    // Each call runs the provider, so two calls with the same name return two distinct managers.
    // The cast is needed because the providers are typed as NativeModule.
    return moduleSpec != null ? (ViewManager) moduleSpec.getProvider().get() : null;
  }

  @Override
  public NativeModule getModule(String name, ReactApplicationContext context) {
    // Only these two names produce a module, each a new instance bound to the given context; any
    // other name returns null.
    switch (name) {
      case "RNSVGRenderableModule":
        return new RNSVGRenderableManager(context);
      case "RNSVGSvgViewModule":
        return new SvgViewModule(context);
      default:
        return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    try {
      // The class name is this class's name plus "$$ReactModuleInfoProvider". If that class loads
      // and instantiates, the annotation scan below is skipped.
      Class<?> reactModuleInfoProviderClass =
          Class.forName("com.horcrux.svg.SvgPackage$$ReactModuleInfoProvider");
      // newInstance needs an accessible no-argument constructor; failures other than a missing
      // class are rethrown as RuntimeException below.
      return (ReactModuleInfoProvider) reactModuleInfoProviderClass.newInstance();
    } catch (ClassNotFoundException e) {
      // No generated provider class; build the module infos by hand.
        return new ReactModuleInfoProvider() {
            @Override
            public Map getReactModuleInfos() {
                // Keyed by each module's @ReactModule name, so two classes declaring the same name
                // would leave only the later one in the map.
                final Map reactModuleInfoMap = new HashMap();

                // Both classes must carry @ReactModule, because the result of getAnnotation is
                // dereferenced without a null check.
                Class<?>[] moduleList =
                        new Class<?>[] {
                                SvgViewModule.class,
                                RNSVGRenderableManager.class,
                        };

                for (int i = 0; i < moduleList.length; i++) {
                    Class<?> moduleClass = moduleList[i];
                    ReactModule reactModuleAnnotation = moduleClass.getAnnotation(ReactModule.class);

                    // The ReactModuleInfo copies the annotation's flags, and the last argument is
                    // true for both modules.
                    reactModuleInfoMap.put(
                            reactModuleAnnotation.name(),
                            new ReactModuleInfo(
                                    reactModuleAnnotation.name(),
                                    moduleClass.getName(),
                                    reactModuleAnnotation.canOverrideExistingModule(),
                                    reactModuleAnnotation.needsEagerInit(),
                                    reactModuleAnnotation.hasConstants(),
                                    reactModuleAnnotation.isCxxModule(),
                                    true));
                }

                return reactModuleInfoMap;
            }
        };
    } catch (InstantiationException e) {
        // The ReactModuleInfoProvider class exists, however it could not be instantiated.
        throw new RuntimeException(
                "No ReactModuleInfoProvider for MyPackage$$ReactModuleInfoProvider", e);
    } catch (IllegalAccessException e) {
        // The ReactModuleInfoProvider class exists, however it could not be instantiated.
        throw new RuntimeException(
                "No ReactModuleInfoProvider for MyPackage$$ReactModuleInfoProvider", e);
    }
  }

  @Override
  protected List<ModuleSpec> getViewManagers(ReactApplicationContext reactContext) {
    // Returns every spec in the cached map as a new list, in the map's iteration order; like the
    // other callers, this builds the map if it does not exist yet.
    return new ArrayList<>(getViewManagersMap(reactContext).values());
  }
}
