// Stand-in for React Native's ReactContext.getJSModule(...), which reaches JavaScript through the
// bridge. It answers with an RCTDeviceEventEmitter that hands each (eventName, data) to the
// listeners added to this context's shadow.
package com.zenvivan.stubs;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextWrapper;

@Implements(ReactContext.class)
public class ShadowReactContext extends ShadowContextWrapper {
  private final List<BiConsumer<String, Object>> listeners = new CopyOnWriteArrayList<>();

  public void addListener(BiConsumer<String, Object> listener) {
    listeners.add(listener);
  }

  @Implementation
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Listeners run at once on the emitting thread, whereas React Native queues each emit for the
    // JavaScript thread.
    RCTDeviceEventEmitter emitter = (eventName, data) -> listeners.forEach(l -> l.accept(eventName, data));
    return jsInterface.cast(emitter);
  }
}
