// Stand-in for React Native's JavaScriptModule (host framework, not served): an interface whose calls go to JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {}
