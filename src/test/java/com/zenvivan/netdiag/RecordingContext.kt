/*
 * Captures what the module would send to JavaScript. The context's shadow passes every emitted
 * event to a listener that keeps only NetDiagEvent payloads, and tests then read those payloads by
 * phase. A get extension runs one blocking request and returns its status and body.
 */
package com.zenvivan.netdiag

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.zenvivan.stubs.ShadowReactContext
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

/** A real ReactApplicationContext that keeps every NetDiagEvent payload that JavaScript would get. */
class RecordingContext {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  /**
   * Copy-on-write so listeners may add events from OkHttp's threads while a test reads the list.
   */
  val events = CopyOnWriteArrayList<ReadableMap>()

  init {
    Shadow.extract<ShadowReactContext>(context).addListener { name, data ->
      if (name == "NetDiagEvent") events.add(data as ReadableMap)
    }
  }

  fun phases() = events.map { it.getString("phase") }

  /**
   * single fails the test when the phase appears zero times or more than once.
   */
  fun event(phase: String) = events.single { it.getString("phase") == phase }
}

/**
 * use closes the response once it is read; the result is the code, a space and the body, e.g. "200
 * ok".
 */
fun OkHttpClient.get(url: Any): String =
  newCall(Request.Builder().url(url.toString()).build()).execute().use { "${it.code} ${it.body!!.string()}" }
