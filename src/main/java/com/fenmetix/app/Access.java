/*
 * Lists the apps a user can pick and resolves their display names, and reports whether this app
 * may read usage statistics. Each helper is static and asks the system services for fresh data on
 * every call, so nothing is cached between calls.
 */
package com.fenmetix.app;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Access {
  private Access() {}

  static boolean usageGranted(Context context) {
    // Usage access is an app-op rather than a runtime permission, so it is read through
    // AppOpsManager for this process's uid and package; any mode other than allowed, including the
    // default mode, counts as not granted.
    AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
    return mode == AppOpsManager.MODE_ALLOWED;
  }

  static String appName(Context context, String packageName) {
    try {
      return context.getPackageManager().getApplicationLabel(
          context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
    } catch (PackageManager.NameNotFoundException ignored) {
      // Packages that can no longer be found, such as uninstalled ones, get a fixed label instead
      // of throwing.
      return "已卸载的应用";
    }
  }

  // Launchable apps, excluding this app, settings, system UI, launchers and the dialer.
  static List<ResolveInfo> apps(Context context) {
    PackageManager manager = context.getPackageManager();
    Set<String> skip = new HashSet<>();
    skip.add(context.getPackageName());
    skip.add("com.android.settings");
    skip.add("com.android.systemui");
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    // Every app that answers the home intent is skipped, so all installed launchers are excluded,
    // not only the default one.
    for (ResolveInfo info : manager.queryIntentActivities(home, 0)) skip.add(info.activityInfo.packageName);
    ResolveInfo dialer = manager.resolveActivity(new Intent(Intent.ACTION_DIAL), PackageManager.MATCH_DEFAULT_ONLY);
    // Only the dialer that resolves as the default is skipped; resolveActivity can return null
    // when nothing handles ACTION_DIAL.
    if (dialer != null && dialer.activityInfo != null) skip.add(dialer.activityInfo.packageName);
    Set<String> seen = new HashSet<>();
    List<ResolveInfo> result = new ArrayList<>();
    Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    for (ResolveInfo info : manager.queryIntentActivities(query, 0)) {
      String name = info.activityInfo.packageName;
      // An app with several launcher activities appears once, through its first activity, because
      // seen.add returns false for a package already kept.
      if (!skip.contains(name) && seen.add(name)) result.add(info);
    }
    // Labels are compared with a Chinese-locale collator, so they follow that locale's ordering
    // rules rather than raw character codes.
    result.sort((left, right) -> Collator.getInstance(Locale.CHINA).compare(
        left.loadLabel(manager).toString(), right.loadLabel(manager).toString()));
    return result;
  }
}
