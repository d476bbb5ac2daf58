/*
 * Static helpers that adjust the activity's window: status bar drawing and colour, the tone of the
 * status bar icons, and display-cutout layout. The two version-guarded methods do nothing on older
 * Android releases, so callers need not check the version themselves.
 */
package com.seldetor.jzsy.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {

    /** Lets the window draw its system bar backgrounds, so the status bar colour applies. */
    public static void init(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * The colour only shows once the window draws its system bar backgrounds, so init should run
     * before this.
     */
    public static void setColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    /** Dark status bar icons on or off. */
    public static void setDarkMode(Activity activity, boolean dark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 (M); below that the call is skipped
        // and the icons keep their default tone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // Starts from the current flags, so only the light-status-bar bit changes and
            // visibility flags set elsewhere survive.
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /** Sets the display-cutout mode (3 is "always"). */
    public static void setMode(Activity activity, int mode) {
        // layoutInDisplayCutoutMode exists from API 28 (P); the changed attributes only apply once
        // they are written back with setAttributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = mode;
            window.setAttributes(params);
        }
    }
}
