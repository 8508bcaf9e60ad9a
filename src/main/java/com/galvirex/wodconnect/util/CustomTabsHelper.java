/*
 * Finds the installed apps that can open a URL and also offer the Custom Tabs service, ranks them
 * by their resolver preferred order, and builds a Custom Tabs intent aimed at the first one. The
 * String overloads parse the URL and hand off to the Uri versions. buildCustomTabIntent calls
 * getCustomTabImplementation, which in turn calls getCustomTabsPackages, and no state is kept
 * between calls.
 */
package com.galvirex.wodconnect.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.galvirex.wodconnect.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomTabsHelper {
    private static final String ACTION_CUSTOM_TABS_CONNECTION =
        "android.support.customtabs.action.CustomTabsService";

    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context, String url) {
        Uri uri = Uri.parse(url);
        return getCustomTabsPackages(context, uri);
    }

    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context, Uri url) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, url), 0);

        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A URL handler is only kept if its own package also resolves a service for the Custom
            // Tabs connection action, so plain viewers that cannot host a tab are dropped.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }

        // Sorts ascending by preferredOrder, so entries with 5 and 2 come out as 2 then 5 and the
        // lowest value is returned first; ties keep their query order because Collections.sort is
        // stable.
        Collections.sort(packagesSupportingCustomTabs, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo e1, ResolveInfo e2) {
                if(e1.preferredOrder > e2.preferredOrder){
                    return 1;
                }else if (e1.preferredOrder < e2.preferredOrder){
                    return  -1;
                }else{
                    return 0;
                }
            }
        });

        return packagesSupportingCustomTabs;
    }

    public static ResolveInfo getCustomTabImplementation(Context context, String url) {
        Uri uri = Uri.parse(url);
        return getCustomTabImplementation(context, uri);
    }

    public static ResolveInfo getCustomTabImplementation(Context context, Uri url) {
        ArrayList<ResolveInfo> availablePackages = getCustomTabsPackages(context, url);

        // The list is empty when no installed package supports Custom Tabs, and callers must then
        // handle a null result.
        if (availablePackages.size() > 0) {
            return availablePackages.get(0);
        } else {
            return null;
        }
    }

    public static CustomTabsIntent buildCustomTabIntent(Context context, Uri url) {
        final ResolveInfo customTabResolve = getCustomTabImplementation(context, url);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        CustomTabsIntent customTabsIntent = builder.build();

        // When no package supports Custom Tabs, the intent is left without a package, so launching
        // it lets the system choose any viewer for the URL.
        if (customTabResolve != null) {
            customTabsIntent.intent.setPackage(customTabResolve.activityInfo.packageName);
        }
        return customTabsIntent;
    }
}
