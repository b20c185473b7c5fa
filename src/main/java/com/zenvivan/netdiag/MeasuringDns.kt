/*
 * Times each hostname lookup that OkHttp makes through the system resolver and reports it to
 * JavaScript as a "NetDiagEvent" map whose "phase" says whether the lookup succeeded. The
 * addresses or the UnknownHostException pass through unchanged, so resolution behaves as it would
 * without this wrapper.
 */
package com.zenvivan.netdiag

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns

class MeasuringDns(private val reactContext: ReactApplicationContext?) : Dns {

  private fun emit(phase: String, build: (WritableMap) -> Unit = {}) {
    val map = Arguments.createMap().apply { putString("phase", phase) }
    build(map)
    // With a null context the map is still built, but nothing is sent.
    reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("NetDiagEvent", map)
  }

  override fun lookup(hostname: String): List<InetAddress> {
    val start = System.nanoTime()
    return try {
      val res = Dns.SYSTEM.lookup(hostname)
      emit("dnsLookupEnd") {
        it.putString("host", hostname)
        it.putString("resolvedAddresses", res.joinToString(",") { addr -> addr.hostAddress })
        // The elapsed time is cut to whole milliseconds before the conversion, so 2.9 ms is
        // reported as 2.0.
        it.putDouble("durationMs", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toDouble())
      }
      res
    } catch (e: UnknownHostException) {
      emit("dnsLookupFailed") {
        it.putString("host", hostname)
        it.putString("message", e.message)
        it.putDouble("durationMs", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toDouble())
      }
      // The exception is rethrown so that OkHttp still fails the call; other exception types are
      // not caught and emit no event.
      throw e
    }
  }
}
