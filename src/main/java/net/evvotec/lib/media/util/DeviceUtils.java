package net.evvotec.lib.media.util;

import android.app.Activity;
import android.content.Context;

import net.evvotec.util.Utils;

/**
 * Device checks and orientation locks for the player fragments, the same rules as the app's Utils.
 * Every method accepts a null activity or context (a fragment may have none yet) and then does
 * nothing.
 */
public class DeviceUtils {

    public static boolean isTablet(Activity activity) {
        return Utils.isTablet(activity);
    }

    /** Portrait on phones, landscape on tablets. */
    public static void lockDeviceOrientation(Activity activity) {
        Utils.lockDeviceOrientation(activity);
    }

    public static void lockDeviceOrientationLandscape(Activity activity) {
        Utils.lockDeviceOrientationLandscape(activity);
    }

    public static void unlockDeviceOrientation(Activity activity) {
        Utils.unlockDeviceOrientation(activity);
    }

    /** "portrait", "landscape", "reverse_portrait" or "reverse_landscape"; "" without a context. */
    public static String getScreenOrientation(Context context) {
        if (context == null) {
            return "";
        }
        return Utils.getScreenOrientation(context);
    }

    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        Utils.setKeepScreenOn(activity, keepScreenOn);
    }
}
