// Stand-in for ContextUtil of thefinestartist's Android utils (not served): the services of the
// application context that the app gives it at start.
package com.thefinestartist.utils.content;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextUtil {
    private static Context context;

    public static void initialize(Context context) {
        ContextUtil.context = context.getApplicationContext();
    }

    public static PackageManager getPackageManager() {
        return context.getPackageManager();
    }
}
