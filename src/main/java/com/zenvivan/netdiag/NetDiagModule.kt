package com.zenvivan.netdiag

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient

class NetDiagModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "NetDiag"

  @ReactMethod
  fun install() {
    // Replaces the factory the React Native network module builds clients with. Only clients
    // created through it after this call carry the listeners. Each starts from React Native's own
    // default builder, which carries its cookie jar container.
    OkHttpClientProvider.setOkHttpClientFactory(object : OkHttpClientFactory {
      override fun createNewNetworkModuleClient(): OkHttpClient {
        val b = OkHttpClientProvider.createClientBuilder(ctx)
        // Voeg native listeners toe:
        NetDiag.install(b, ctx)
        return b.build()
      }
    })
  }
}
