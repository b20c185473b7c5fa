/*
 * Checks the React Native side. The package must expose only NetDiag, and install() must affect
 * only the clients OkHttpClientProvider builds afterwards. Clients made before it stay untouched,
 * and the client keeps React Native's default settings.
 */
package com.zenvivan.netdiag

import com.facebook.react.modules.network.CookieJarContainer
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetDiagModuleTest {
  private val server = MockWebServer()
  private val recording = RecordingContext()

  /** The factory is process-wide: each test starts from React Native's default. */
  @Before fun resetFactory() = OkHttpClientProvider.setOkHttpClientFactory(null)

  @After fun stop() = server.shutdown()

  @Test fun packageGivesOnlyTheNetDiagModule() {
    val modules = NetDiagPackage().createNativeModules(recording.context)

    assertEquals(listOf("NetDiag"), modules.map { it.name })
    assertTrue(modules.single() is NetDiagModule)
  }

  @Test fun installTimesOnlyClientsCreatedAfterIt() {
    server.enqueue(MockResponse().setBody("before"))
    // MockWebServer answers in enqueue order, so the first request gets "before" and the second
    // gets "after".
    server.enqueue(MockResponse().setBody("after"))
    // Built before install, so this client must stay silent even once install has run.
    val before = OkHttpClientProvider.createClient(recording.context)

    NetDiagModule(recording.context).install()
    val after = OkHttpClientProvider.createClient(recording.context)

    assertEquals("200 before", before.get(server.url("/")))
    // Checked between the two requests, so any event here could only come from the client built
    // before install.
    assertTrue(recording.events.isEmpty())
    assertEquals("200 after", after.get(server.url("/")))
    assertEquals("callStart", recording.phases().first())
    assertEquals(200, recording.event("responseHeadersEnd").getInt("code"))
    assertEquals("callEnd", recording.phases().last())
  }

  @Test fun installKeepsReactNativeClientDefaultsForItsNetworkingModule() {
    NetDiagModule(recording.context).install()
    val client = OkHttpClientProvider.createClient(recording.context)

    // React Native's networking module uses its client's cookie jar as a CookieJarContainer, so
    // install must keep that jar.
    assertTrue(client.cookieJar is CookieJarContainer)
    // 0 means no read timeout, which is React Native's default; a plain OkHttpClient.Builder would
    // give 10 000.
    assertEquals(0, client.readTimeoutMillis)
    // Only constructs the module, which must not throw with the client the installed factory
    // produces.
    NetworkingModule(recording.context)
  }
}
