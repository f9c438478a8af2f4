/*
 * Wraps the Android picture-in-picture calls behind API-level checks, so below API 26 every method
 * does nothing or returns false. The nested holder classes keep newer calls out of older code
 * paths. update pushes parameters for automatic entry and the source-rectangle hint, and caches
 * the last accepted values so an identical repeat call skips the system call. enter asks for the
 * mode right away, but only when the app-op permits it, and drops that cache, since its own
 * parameters replace the last accepted ones. Both build the same 16:9 parameters and
 * add seamless resize and auto-enter on API 31 and up.
 */
package dev.lanvevo.player;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Rational;

final class AndroidPictureInPicture {
    private final Activity activity;
    private boolean configured, lastEnabled;
    private Rect lastBounds = new Rect();

    AndroidPictureInPicture(Activity activity) {
        this.activity = activity;
    }

    boolean supported(boolean excluded) {
        return Build.VERSION.SDK_INT >= 26 && !excluded &&
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    boolean active() {
        return Build.VERSION.SDK_INT >= 26 && Api26.active(activity);
    }

    boolean permitted() {
        return Build.VERSION.SDK_INT >= 26 && Api26.permitted(activity);
    }

    void update(boolean enabled, Rect bounds) {
        if (Build.VERSION.SDK_INT < 26) return;
        // Copying the bounds keeps the cached value from changing if the caller later mutates its
        // Rect; null becomes an empty Rect, which params then leaves out as a hint.
        Rect safe = bounds == null ? new Rect() : new Rect(bounds);
        // Skips the system call only when the last update succeeded with the same flag and the
        // same bounds, and no enter has replaced its parameters since.
        if (configured && lastEnabled == enabled && lastBounds.equals(safe)) return;
        // A rejected update clears configured, so the next call retries even with identical
        // values.
        try { Api26.update(activity, enabled, safe); configured = true; lastEnabled = enabled; lastBounds = safe; } catch (IllegalArgumentException | IllegalStateException ignored) { configured = false; }
    }

    boolean enter(Rect bounds) {
        if (Build.VERSION.SDK_INT < 26 || !permitted()) return false;
        configured = false;
        try { return Api26.enter(activity, bounds); } catch (IllegalArgumentException | IllegalStateException ignored) { return false; }
    }

    void settings() { if (Build.VERSION.SDK_INT >= 26) Api26.settings(activity); }

    private static final class Api26 {
        static boolean active(Activity activity) { return activity.isInPictureInPictureMode(); }
        static boolean permitted(Activity activity) {
            AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
            if (appOps == null) return false;
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(), activity.getPackageName());
            // MODE_DEFAULT counts as permitted as well as MODE_ALLOWED; any other mode makes enter
            // return false without calling the system.
            return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT;
        }

        static PictureInPictureParams params(boolean autoEnter, Rect bounds) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9));
            if (bounds != null && !bounds.isEmpty()) builder.setSourceRectHint(bounds);
            if (Build.VERSION.SDK_INT >= 31) Api31.configure(builder, autoEnter);
            return builder.build();
        }

        static void update(Activity activity, boolean enabled, Rect bounds) {
            activity.setPictureInPictureParams(params(enabled, bounds));
        }

        /**
         * enter always builds params with autoEnter true, so on API 31 and up entering also
         * switches auto-enter on until the next successful update replaces the params.
         */
        static boolean enter(Activity activity, Rect bounds) { return activity.enterPictureInPictureMode(params(true, bounds)); }

        static void settings(Activity activity) {
            Intent intent = new Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            // The resolve check keeps startActivity from throwing on devices that have no such
            // settings screen; in that case nothing happens.
            if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
        }
    }

    private static final class Api31 {
        static void configure(PictureInPictureParams.Builder builder, boolean autoEnter) {
            builder.setSeamlessResizeEnabled(true).setAutoEnterEnabled(autoEnter);
        }
    }
}
