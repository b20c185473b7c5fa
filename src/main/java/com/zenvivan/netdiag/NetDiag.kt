/*
 * Reports each OkHttp call's phases to JavaScript on the same "NetDiagEvent" channel that
 * MeasuringDns uses. The factory creates a fresh NetDiag and Listener for every call, so the
 * timestamp fields belong to one call. Each start callback stores System.nanoTime() in a field.
 * The matching end callback reports the elapsed time and resets the field to zero, and zero means
 * "not running", so durMs then returns null and the duration key is left out. Because of this,
 * callFailed reports only the phases that were still open, which shows where the call stopped.
 */
package com.zenvivan.netdiag

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response

class NetDiag private constructor(private val reactContext: ReactApplicationContext?) {

  private fun emit(phase: String, build: (WritableMap) -> Unit = {}) {
    val map = Arguments.createMap().apply { putString("phase", phase) }
    build(map)
    reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("NetDiagEvent", map)
  }

  class Factory(private val reactContext: ReactApplicationContext?) : EventListener.Factory {
    /**
     * A new outer instance is made per call, so no listener state is shared between calls.
     */
    override fun create(call: Call): EventListener = NetDiag(reactContext).Listener()
  }

  inner class Listener : EventListener() {
    /**
     * Zero marks a phase that has not started or has already ended; durMs depends on this.
     */
    private var tCall = 0L
    private var tDns = 0L
    private var tConn = 0L
    private var tTls = 0L
    /**
     * Durations are truncated to whole milliseconds, so an elapsed time of 12,700,000 ns becomes
     * 12.0.
     */
    private fun durMs(start: Long): Double? =
      if (start == 0L) null else TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toDouble()

    override fun callStart(call: Call) {
      tCall = System.nanoTime()
      emit("callStart") { it.putString("url", call.request().url.toString()) }
    }

    override fun dnsStart(call: Call, domainName: String) {
      tDns = System.nanoTime()
      emit("dnsStart") { it.putString("url", call.request().url.toString()); it.putString("host", domainName) }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
      emit("dnsEnd") {
        it.putString("url", call.request().url.toString())
        it.putString("host", domainName)
        it.putString("resolvedAddresses", inetAddressList.joinToString(",") { a -> a.hostAddress })
        durMs(tDns)?.let { d -> it.putDouble("durationMs", d) }
      }
      // The reset keeps a later callFailed from reporting a DNS duration for a lookup that already
      // finished.
      tDns = 0L
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
      // When several addresses are tried, each attempt overwrites this value, because a failed
      // attempt has no end handler here; connectEnd then measures only the last attempt.
      tConn = System.nanoTime()
      emit("connectStart") { it.putString("url", call.request().url.toString()); it.putString("host", inetSocketAddress.hostName) }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
      emit("connectEnd") {
        it.putString("url", call.request().url.toString())
        it.putString("host", inetSocketAddress.hostName)
        durMs(tConn)?.let { d -> it.putDouble("durationMs", d) }
      }
      tConn = 0L
    }

    override fun secureConnectStart(call: Call) {
      tTls = System.nanoTime()
      emit("secureConnectStart") { it.putString("url", call.request().url.toString()) }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
      emit("secureConnectEnd") {
        it.putString("url", call.request().url.toString())
        // Without a handshake these keys are put with null values.
        it.putString("tlsVersion", handshake?.tlsVersion?.javaName)
        it.putString("cipherSuite", handshake?.cipherSuite?.javaName)
        durMs(tTls)?.let { d -> it.putDouble("durationMs", d) }
      }
      tTls = 0L
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
      emit("responseHeadersEnd") {
        it.putString("url", call.request().url.toString())
        it.putInt("code", response.code)
      }
    }

    override fun callEnd(call: Call) {
      emit("callEnd") {
        it.putString("url", call.request().url.toString())
        durMs(tCall)?.let { d -> it.putDouble("durationMs", d) }
      }
      tCall = 0L
    }

    override fun callFailed(call: Call, ioe: IOException) {
      // Four exception types map to fixed labels; any other exception reports its class's simple
      // name, such as "SocketException".
      val type = when (ioe) {
        is UnknownHostException -> "DNS"
        is ConnectException -> "CONNECT"
        is SocketTimeoutException -> "TIMEOUT"
        is SSLHandshakeException -> "TLS_HANDSHAKE"
        else -> ioe.javaClass.simpleName
      }
      emit("callFailed") {
        it.putString("url", call.request().url.toString())
        it.putString("errorType", type)
        it.putString("message", ioe.message)
        // Only the timers that are still nonzero produce keys, so a failure during connect gives
        // callDurationMs and connectDurationMs but no dnsDurationMs.
        durMs(tCall)?.let { d -> it.putDouble("callDurationMs", d) }
        durMs(tDns)?.let { d -> it.putDouble("dnsDurationMs", d) }
        durMs(tConn)?.let { d -> it.putDouble("connectDurationMs", d) }
        durMs(tTls)?.let { d -> it.putDouble("tlsDurationMs", d) }
      }
      // All timers are cleared, so a later callEnd on this listener would report no duration.
      tCall = 0L; tDns = 0L; tConn = 0L; tTls = 0L
    }
  }

  companion object {
    /**
     * Replaces the builder's resolver as well, so each lookup produces MeasuringDns's dnsLookupEnd
     * or dnsLookupFailed event in addition to the listener's dnsStart and dnsEnd.
     */
    fun install(builder: OkHttpClient.Builder, reactContext: ReactApplicationContext?): OkHttpClient.Builder =
      builder
        .dns(MeasuringDns(reactContext))
        .eventListenerFactory(Factory(reactContext))
  }
}
