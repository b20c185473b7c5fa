/*
 * Checks how a failed call is reported. For each kind of network failure, a test forces one real
 * OkHttp request to fail and then reads the final callFailed event for its errorType and for the
 * phase durations it still carries. Every client is built from the shared builder, which
 * NetDiag.install has already wired to the recording context, and some tests adjust that builder
 * before the call. MockWebServer answers where a reply is needed, while the DNS and
 * refused-connection cases use addresses that cannot be reached.
 */
package com.zenvivan.netdiag

import com.facebook.react.bridge.ReadableMap
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetDiagFailureTest {
  private val server = MockWebServer()
  private val recording = RecordingContext()
  /**
   * JUnit makes a new instance for each test, so the builder, server and recorded events are never
   * shared between tests.
   */
  private val builder = NetDiag.install(OkHttpClient.Builder(), recording.context)

  @After fun stop() = server.shutdown()

  /** Runs a request that must fail and returns its callFailed event. */
  private fun failing(url: Any): ReadableMap {
    try {
      // Building here, after any per-test change such as readTimeout, makes that change apply to
      // this call.
      builder.build().get(url)
      fail("request to $url succeeded")
    } catch (expected: IOException) {
    }
    // callFailed must be the last event: nothing may be emitted after the call gives up.
    assertEquals("callFailed", recording.phases().last())
    return recording.event("callFailed")
  }

  /** Asserts which of the phase durations callFailed carries: only the phases still open. */
  private fun assertOpen(failed: ReadableMap, vararg open: String) {
    for (key in listOf("callDurationMs", "dnsDurationMs", "connectDurationMs", "tlsDurationMs")) {
      // Passing the key as the message names the duration that broke the check; a key missing from
      // open must also be missing from the event.
      assertEquals(key, key in open, failed.hasKey(key))
    }
  }

  @Test fun unknownHostIsDns() {
    // .invalid is a reserved top-level domain that never resolves, so the lookup fails even
    // without a network.
    val failed = failing("http://nothing.invalid/")
    assertEquals("DNS", failed.getString("errorType"))
    assertEquals(listOf("callStart", "dnsStart", "dnsLookupFailed", "callFailed"), recording.phases())
    assertEquals("nothing.invalid", recording.event("dnsLookupFailed").getString("host"))
    assertOpen(failed, "callDurationMs", "dnsDurationMs")
  }

  @Test fun closedPortIsConnect() {
    // Binding port 0 takes a free port, and closing the socket at once leaves that port refusing
    // connections.
    val port = ServerSocket(0).use { it.localPort }
    val failed = failing("http://127.0.0.1:$port/")
    assertEquals("CONNECT", failed.getString("errorType"))
    // Without connectEnd the connect phase never closed, which is why connectDurationMs is still
    // present.
    assertFalse("connectEnd" in recording.phases())
    assertOpen(failed, "callDurationMs", "connectDurationMs")
  }

  @Test fun silentServerIsTimeout() {
    // NO_RESPONSE accepts the connection and request but never replies, so the 200 ms read timeout
    // fires after connect has finished and only the call is left open.
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
    builder.readTimeout(200, TimeUnit.MILLISECONDS)
    val failed = failing(server.url("/"))
    assertEquals("TIMEOUT", failed.getString("errorType"))
    assertOpen(failed, "callDurationMs")
  }

  @Test fun untrustedCertificateIsTlsHandshake() {
    val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    // The client's default trust store lacks this self-signed certificate, so TCP succeeds but the
    // handshake fails inside the connect phase, leaving both connect and TLS open.
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    val failed = failing(server.url("/"))
    assertEquals("TLS_HANDSHAKE", failed.getString("errorType"))
    assertOpen(failed, "callDurationMs", "connectDurationMs", "tlsDurationMs")
  }

  @Test fun otherFailuresAreLabeledByExceptionClass() {
    // The socket carries a non-numeric status code without trouble, but it cannot be parsed. The
    // resulting exception is none of the named kinds, so errorType falls back to its simple class
    // name.
    server.enqueue(MockResponse().setStatus("HTTP/1.1 abc Broken"))
    val failed = failing(server.url("/"))
    assertEquals("ProtocolException", failed.getString("errorType"))
    assertTrue(failed.getString("message")!!.isNotEmpty())
    assertOpen(failed, "callDurationMs")
  }
}
