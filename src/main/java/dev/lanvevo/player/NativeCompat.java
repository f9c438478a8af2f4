/*
 * Wraps Android calls whose availability depends on the OS version, so callers never check the API
 * level themselves. Each method tests Build.VERSION.SDK_INT and either delegates to a nested
 * holder class that contains only calls present from that level, or falls back to an older call or
 * does nothing. No state is kept between calls. On Android 8 and later, ensurePlaybackChannel
 * should run before a notification built with the same channel id is posted, since a notification
 * posted to a channel that does not exist is not shown.
 */
package dev.lanvevo.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Small Android API compatibility boundary for the native foreground player. */
final class NativeCompat {
  private NativeCompat() {}

  /**
   * Below Android 8 there are no channels, so this does nothing; calling it again with an existing
   * id is allowed and updates the name and description without changing the importance.
   */
  static void ensurePlaybackChannel(
      Context context, String id, String name, String description) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Api26.ensureChannel(context, id, name, description);
    }
  }

  /**
   * Before Android 8 importance is set per notification, so PRIORITY_LOW matches the
   * IMPORTANCE_LOW the channel gets in Api26.ensureChannel.
   */
  @SuppressWarnings("deprecation")
  static Notification.Builder playbackNotificationBuilder(Context context, String channelId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Api26.notificationBuilder(context, channelId);
    }
    return new Notification.Builder(context).setPriority(Notification.PRIORITY_LOW);
  }

  /**
   * Below Android 8 there is no per-app install-source permission to query, so the answer is true.
   */
  static boolean canRequestPackageInstalls(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || Api26.canRequestPackageInstalls(context);
  }

  /**
   * From Android 9 the long code is read, which can carry a major version in its upper 32 bits;
   * earlier, the int field is widened.
   */
  @SuppressWarnings("deprecation")
  static long packageVersionCode(PackageInfo info) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return Api28.getLongVersionCode(info);
    }
    return info.versionCode;
  }

  /**
   * Null gives false. Before Android 8 the check uses lstat, which reports on the link itself
   * rather than on what it points to.
   */
  static boolean isSymbolicLink(File file) {
    if (file == null) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Api26.isSymbolicLink(file);
    }
    try {
      return OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
    } catch (ErrnoException ignored) {
      // A failed lstat is treated as "not a link".
      return false;
    }
  }

  /**
   * Both branches replace an existing target and fail across filesystems instead of copying:
   * Files.move with ATOMIC_MOVE throws, and a rename errno is rethrown as an IOException that
   * keeps the original cause.
   */
  static void atomicMove(File source, File target) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Api26.atomicMove(source, target);
      return;
    }
    try {
      Os.rename(source.getPath(), target.getPath());
    } catch (ErrnoException e) {
      throw new IOException("Atomic rename failed: " + e.getMessage(), e);
    }
  }

  /**
   * From Android 8 the started service must call startForeground shortly after starting, or the
   * system stops the app with an error.
   */
  static void startPlaybackService(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Api26.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  static void tooltip(View view, CharSequence text) {
    if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Api26.setTooltipText(view, text);
    }
  }

  static void accessibilityHeading(View view, boolean heading) {
    if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Api28.setAccessibilityHeading(view, heading);
    }
  }

  /**
   * Android 13 adds the flag that keeps the receiver from getting broadcasts sent by other apps;
   * earlier versions register it without a flag.
   */
  static void registerNotExportedReceiver(
      Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Api33.registerNotExportedReceiver(context, receiver, filter);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }

  /**
   * Calls that exist only from Android 8 live in this class so they are reached only behind the
   * version checks above; Api28 and Api33 follow the same pattern.
   */
  private static final class Api26 {
    static boolean isSymbolicLink(File file) {
      return Files.isSymbolicLink(file.toPath());
    }

    static void atomicMove(File source, File target) throws IOException {
      Files.move(
          source.toPath(),
          target.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    }

    static void ensureChannel(Context context, String id, String name, String description) {
      NotificationManager manager =
          context.getSystemService(NotificationManager.class);
      if (manager == null) {
        return;
      }
      NotificationChannel channel =
          new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(description);
      manager.createNotificationChannel(channel);
    }

    static Notification.Builder notificationBuilder(
        Context context, String channelId) {
      return new Notification.Builder(context, channelId);
    }

    static boolean canRequestPackageInstalls(Context context) {
      return context.getPackageManager().canRequestPackageInstalls();
    }

    static void startForegroundService(Context context, Intent intent) {
      context.startForegroundService(intent);
    }

    static void setTooltipText(View view, CharSequence tooltip) {
      view.setTooltipText(tooltip);
    }
  }

  private static final class Api28 {
    static long getLongVersionCode(PackageInfo info) {
      return info.getLongVersionCode();
    }

    static void setAccessibilityHeading(View view, boolean isHeading) {
      view.setAccessibilityHeading(isHeading);
    }
  }

  private static final class Api33 {
    static void registerNotExportedReceiver(
        Context context, BroadcastReceiver receiver, IntentFilter filter) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
  }
}
