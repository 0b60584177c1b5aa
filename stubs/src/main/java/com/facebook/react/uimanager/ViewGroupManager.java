// Stand-in for React Native's ViewGroupManager (host framework, not served): a manager of views with children.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {}
