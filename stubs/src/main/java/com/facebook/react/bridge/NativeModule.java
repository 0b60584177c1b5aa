// Stand-in for React Native's NativeModule (host framework, not served): a module that JS calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
