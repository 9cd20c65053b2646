package com.dorrario.lecloud;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The start: an app's getPackages() adds this package, which hands React Native the toolbar module
 * and the shared view manager that the toolbar looks up.
 */
public class LePlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new LePlayerToolbar(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(RCTLePlayerView.getLePlayerViewManager(reactContext));
    }
}
