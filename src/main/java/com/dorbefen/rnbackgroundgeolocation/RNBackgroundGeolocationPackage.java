/*
 * Hands a React Native host a single geolocation native module, built on the context the host
 * passes in, and an empty list of view managers.
 */
package com.dorbefen.rnbackgroundgeolocation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers {@link RNBackgroundGeolocationModule} with React Native. */
public class RNBackgroundGeolocationPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a fresh module, so no instance is shared between contexts.
        return Collections.singletonList(new RNBackgroundGeolocationModule(reactContext));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
