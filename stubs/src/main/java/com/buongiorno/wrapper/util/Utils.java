// Stand-in for another vendor's helper library, which can't be had here. Only the member that
// DeviceInfo calls; its caller does not use the result.
package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

public class Utils {
  /** Gives the package info back with its package name and version name kept, or null. */
  public static PackageInfo filterPackageInfo(PackageInfo info) {
    if (info == null || info.packageName == null) {
      return null;
    }
    PackageInfo filtered = new PackageInfo();
    filtered.packageName = info.packageName;
    filtered.versionName = info.versionName;
    return filtered;
  }
}
