/*
 * Registers the library's three native modules with React Native and supplies no view managers, so
 * the library adds bridge methods but no native UI components.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNGizSDKManagerPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return arrayListOf()
    }

    /**
     * Each call builds new module instances bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(
            RNGizSDKManagerModule(reactContext),
            RNGizUserManagerModule(reactContext),
            RNGizDeviceManagerModule(reactContext)
        )
    }

}
