// Stand-in for the autolinked PackageList that React Native generates (host framework, not served): no
// autolinked packages are here, so the list starts empty.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
