package com.zenvivan.netdiag

import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetDiagModuleTest {
  private val recording = RecordingContext()

  /** The factory is process-wide: each test starts from React Native's default. */
  @Before fun resetFactory() = OkHttpClientProvider.setOkHttpClientFactory(null)

  @Test fun reactNativeNetworkingModuleCanBeCreatedAfterInstall() {
    NetDiagModule(recording.context).install()

    NetworkingModule(recording.context)
  }
}
