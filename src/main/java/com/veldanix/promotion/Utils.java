package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class Utils {

    /** The decoded image file, or null when it can't be decoded. */
    public static Bitmap getBitmap(String path)
    {
        // Decodes at full size, with no sampling.
        return BitmapFactory.decodeFile(path);
    }

    /** Opens the app's page in the device's store app. */
    public static void openStore(Activity activity, String packageName)
    {
        // Needs an app that handles market: URIs. Without one, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static boolean isAppInstalled(Context context, String packageName)
    {
        try {
            // Flags 0 ask only whether the package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
