// Stand-in for the JavaScript side of React Native (host framework, not served; the app's JS is not in this
// repository): it takes each event that native code sends to JS, prints it on one line and keeps it for tests.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public final class JsSide {
  /** One event as JS receives it: its name, the view tag for a view event (else -1), and its payload. */
  public static final class Received {
    public final String name;
    public final int viewTag;
    public final Object data;

    Received(String name, int viewTag, Object data) {
      this.name = name;
      this.viewTag = viewTag;
      this.data = data;
    }
  }

  private static final List<Received> events = new ArrayList<>();

  private JsSide() {}

  public static synchronized void receive(String name, int viewTag, Object data) {
    events.add(new Received(name, viewTag, data));
    System.out.println("JS event " + name + (viewTag >= 0 ? " view " + viewTag : "") + " " + data);
  }

  public static synchronized List<Received> events() {
    return new ArrayList<>(events);
  }

  public static synchronized void clear() {
    events.clear();
  }
}
