/*
 * Runs as a JUnit test but asserts nothing, so it fails only on an unexpected exception. Its
 * output is the console, where each GET line is followed by that call's events and then its status
 * or failure.
 */
package com.zenvivan.netdiag

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import com.zenvivan.stubs.ShadowReactContext
import java.io.IOException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

/**
 * The start: does React Native's part and no more. It registers NetDiagPackage's modules, calls
 * install() on the one named NetDiag as JavaScript would, builds the client the way React Native's
 * networking module does, sends a GET to each URL in the system property `urls` (comma-separated)
 * and prints every NetDiagEvent as JavaScript would receive it. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class NetDiagExample {
  @Test fun run() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    // Prints every event name, not only NetDiagEvent, and turns the payload map into JSON so each
    // event fits on one line.
    Shadow.extract<ShadowReactContext>(context).addListener { name, data ->
      println("$name ${JSONObject((data as ReadableMap).toHashMap())}")
    }
    // single throws unless exactly one module is named NetDiag.
    val module = NetDiagPackage().createNativeModules(context).single { it.name == "NetDiag" }
    (module as NetDiagModule).install()
    // This client is created after install(), so it carries the timing hooks; a client made
    // earlier would emit nothing, as NetDiagModuleTest shows.
    val client = OkHttpClientProvider.createClient(context)

    // With urls unset, the empty default splits into one blank entry that the filter drops, so
    // nothing is sent; "a,,b" sends a and b.
    for (url in System.getProperty("urls", "").split(',').filter { it.isNotBlank() }) {
      println("GET $url")
      try {
        // get returns "<code> <body>", so substringBefore keeps just the status, e.g. "200".
        println("-> ${client.get(url).substringBefore(' ')}")
      } catch (e: IOException) {
        // DNS, connect, TLS and timeout failures are all IOExceptions, so they print here; any
        // other exception ends the run.
        println("-> failed: $e")
      }
    }
  }
}
