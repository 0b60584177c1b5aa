// Stand-in for React Native's @ReactProp (host framework, not served): marks a view manager's prop setter.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
  String name();

  String customType() default "__default_type__";

  boolean defaultBoolean() default false;

  float defaultFloat() default 0f;

  int defaultInt() default 0;

  double defaultDouble() default 0.0;
}
