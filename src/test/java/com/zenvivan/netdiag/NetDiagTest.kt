/*
 * Checks NetDiag.install on a plain OkHttpClient.Builder, outside React Native's provider. A plain
 * HTTP call must emit its phases in order, each tagged with the request URL. An HTTPS call must
 * add TLS phases naming the negotiated version and cipher. Finally, install must hand back the
 * same builder and still work when given no context.
 */
package com.zenvivan.netdiag

import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetDiagTest {
  private val server = MockWebServer()
  private val recording = RecordingContext()

  @After fun stop() = server.shutdown()

  @Test fun httpRequestReportsEachPhaseInOrder() {
    server.enqueue(MockResponse().setBody("ok"))
    // Kept as a string so it can be compared directly with each event's url field.
    val url = server.url("/a").toString()

    val body = NetDiag.install(OkHttpClient.Builder(), recording.context).build().get(url)

    assertEquals("200 ok", body)
    // The exact list fixes both order and membership, so plain HTTP must emit no secureConnect
    // phases.
    assertEquals(
      listOf("callStart", "dnsStart", "dnsLookupEnd", "dnsEnd", "connectStart", "connectEnd", "responseHeadersEnd", "callEnd"),
      recording.phases())
    // dnsLookupEnd is left out of the url check and is checked by host on the next line.
    recording.events.filter { it.getString("phase") != "dnsLookupEnd" }.forEach { assertEquals(url, it.getString("url")) }
    assertEquals(server.hostName, recording.event("dnsLookupEnd").getString("host"))
    assertEquals(200, recording.event("responseHeadersEnd").getInt("code"))
    assertTrue(recording.event("callEnd").hasKey("durationMs"))
  }

  @Test fun trustedHttpsRequestReportsTlsPhases() {
    // The certificate names the canonical host name of localhost, which MockWebServer uses in its
    // URLs, so hostname verification passes on any machine.
    val cert = HeldCertificate.Builder().addSubjectAlternativeName(InetAddress.getByName("localhost").canonicalHostName).build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    server.enqueue(MockResponse().setBody("ok"))
    // The client trusts exactly this certificate, so the handshake succeeds without the system
    // trust store.
    val trusting = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
    val builder = OkHttpClient.Builder().sslSocketFactory(trusting.sslSocketFactory(), trusting.trustManager)

    NetDiag.install(builder, recording.context).build().get(server.url("/"))

    val phases = recording.phases()
    // Only the slice from connectStart to connectEnd is compared, so the TLS phases must sit
    // inside connect with nothing else between them.
    assertEquals(listOf("connectStart", "secureConnectStart", "secureConnectEnd", "connectEnd"),
      phases.subList(phases.indexOf("connectStart"), phases.indexOf("connectEnd") + 1))
    val tls = recording.event("secureConnectEnd")
    // Only prefixes are checked, because the exact version and suite depend on the JVM's TLS
    // provider.
    assertTrue(tls.getString("tlsVersion")!!.startsWith("TLSv1"))
    assertTrue(tls.getString("cipherSuite")!!.startsWith("TLS_"))
    assertTrue(tls.hasKey("durationMs"))
  }

  @Test fun installReturnsItsBuilderAndWorksWithoutContext() {
    server.enqueue(MockResponse().setBody("ok"))
    val builder = OkHttpClient.Builder()

    // With a null context the request must still complete normally.
    assertSame(builder, NetDiag.install(builder, null))
    assertEquals("200 ok", builder.build().get(server.url("/")))
  }
}
