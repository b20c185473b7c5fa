/*
 * Hands React Native one new NetDiagModule bound to the given context and no view managers; each
 * call to createNativeModules builds a fresh module.
 */
package com.zenvivan.netdiag

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers NetDiagModule with React Native. The app adds this to its package list. */
class NetDiagPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(NetDiagModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
