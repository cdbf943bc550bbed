// Stand-in for the ffmpeg4android library, which no registry serves: only the member that the
// app calls, written from its caller.
package com.netcompss.ffmpeg4android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class GeneralUtils {
    /**
     * On M and above, finds the manifest's permissions that are not granted yet and, when request
     * is true, asks the user for them.
     */
    public static void checkForPermissionsMAndAbove(Activity activity, boolean request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        try {
            String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> missing = new ArrayList<>();
            for (String permission : requested) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            }
            if (request && !missing.isEmpty())
                activity.requestPermissions(missing.toArray(new String[0]), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
