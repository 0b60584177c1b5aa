// Stand-in for React Native's PromiseImpl (host framework, not served): a promise that answers through two
// callbacks; a rejection hands a map with "code" and "message" as the first argument.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  private Callback resolve;
  private Callback reject;

  public PromiseImpl(Callback resolve, Callback reject) {
    this.resolve = resolve;
    this.reject = reject;
  }

  @Override
  public void resolve(Object value) {
    Callback callback = resolve;
    resolve = null;
    reject = null;
    if (callback != null) callback.invoke(value);
  }

  @Override
  public void reject(String code, String message) {
    reject(code, message, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, throwable == null ? null : throwable.getMessage(), throwable);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    Callback callback = reject;
    resolve = null;
    reject = null;
    if (callback == null) return;
    WritableMap error = Arguments.createMap();
    error.putString("code", code);
    error.putString("message", message);
    callback.invoke(error);
  }
}
