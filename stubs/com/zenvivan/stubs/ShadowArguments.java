// Stand-in for React Native's Arguments.createMap(), which builds a map backed by React Native's
// native libraries. Under Robolectric it answers with React Native's own pure-Java JavaOnlyMap.
package com.zenvivan.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
