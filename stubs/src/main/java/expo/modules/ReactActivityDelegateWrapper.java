// Stand-in for Expo's ReactActivityDelegateWrapper (host framework, not served): wraps the app's delegate so that
// Expo modules could take part in the activity's lifecycle; here it hands everything to the wrapped delegate.
package expo.modules;

import android.app.Activity;
import android.content.Intent;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactHost;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override public ReactHost getReactHost() { return delegate.getReactHost(); }
  @Override public void onCreate() { delegate.onCreate(); }
  @Override public void onResume() { delegate.onResume(); }
  @Override public void onDestroy() { delegate.onDestroy(); }
  @Override public void onNewIntent(Intent intent) { delegate.onNewIntent(intent); }
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { delegate.onActivityResult(requestCode, resultCode, data); }
}
