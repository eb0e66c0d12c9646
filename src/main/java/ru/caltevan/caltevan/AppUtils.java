/*
 * Static helpers shared across screens. They cover the "caltevan" preferences file, a fixed date
 * format with a matching second difference, a one-time home-screen shortcut, byte and version
 * formatting, network and screen checks, toasts and alert dialogs, a link touch handler that
 * passes URL taps to a listener, and SHA-256 hex digests. Most are single calls into Android APIs.
 * The preferences, date and build-flag helpers are the ones the other classes here depend on.
 */
package ru.caltevan.caltevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;


abstract class AppUtils {

    static boolean isTestBuild() {
        return false;
    }

    /**
     * Fixed to false, so showDebugToast and the debug toast in addHomeShortcut never show.
     */
    static boolean isDebugBuild() {
        return false;
    }

    /**
     * Runs at most once per install on success: the "isAppInstalled" flag lives in the default
     * shared preferences, not in the "caltevan" file that getPrefs uses.
     */
    static void addHomeShortcut(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("isAppInstalled", false)) {
            return;
        }
        // Before Android O the launcher install broadcast is sent; from O on, a pin request is
        // made if the launcher supports it. If neither path runs, the flag stays unset and the
        // next call tries again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            addShortcutIntent.putExtra("duplicate", false);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.shortcut_name));
            Context appContext = context.getApplicationContext();
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(appContext, R.drawable.shortcut_icon);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            Intent destinationIntent = new Intent(appContext, StartActivity.class);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, destinationIntent);
            context.sendBroadcast(addShortcutIntent);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isAppInstalled", true);
            editor.apply();
        } else if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            final String shortcutId = "CaltevanShortcutId";
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                    .setIcon(Icon.createWithResource(context, R.drawable.shortcut_icon))
                    .setShortLabel(context.getString(R.string.shortcut_name))
                    .setIntent(new Intent(context, StartActivity.class)
                            .setAction(Intent.ACTION_MAIN))
                    .build();
            shortcutManager.requestPinShortcut(shortcut, null);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isAppInstalled", true);
            editor.apply();
        } else {
            if (isDebugBuild()) {
                Toast.makeText(context, "Система отклонила запрос создания ярлыка", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Creating a new instance per call means no SimpleDateFormat, which is not thread-safe, is
     * shared. Locale.ROOT keeps digits and separators fixed, and the device's default time zone
     * applies.
     */
    static DateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    }

    /**
     * Returns start minus end, so the result is positive when the first date is later: 10:02:30
     * and 10:00:00 give 150. Partial seconds are truncated.
     */
    static long secondsBetween(Date start, Date end) {
        return TimeUnit.MILLISECONDS.toSeconds(start.getTime() - end.getTime());
    }

    static SharedPreferences.Editor getPrefsEditor(Context context) {
        return getPrefs(context).edit();
    }

    /**
     * Every key that AppPrefs and LectionManager read or write lives in this one private file.
     */
    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("caltevan", Context.MODE_PRIVATE);
    }

    /**
     * Expects a bitmap-backed drawable, since the cast fails for any other kind, and scales it to
     * 44 by 44 pixels with filtering.
     */
    static Drawable getScaledIcon(Context context, int resId) {
        BitmapDrawable icon = (BitmapDrawable)context.getResources().getDrawable(resId);
        Bitmap bitmap = icon.getBitmap();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 44, 44, true);
        return new BitmapDrawable(context.getResources(), scaled);
    }

    /**
     * Values below one unit return plain bytes. Otherwise exp picks the prefix: 1536 in binary
     * gives exp 1, prefix "Ki" and "1.5 KiB", while 1500 in SI gives "1.5 kB".
     */
    static String formatBytes(long bytes, boolean useSi) {
        final int unit = useSi ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the truncated logarithm in base unit, so it counts how many times bytes can be
        // divided by a whole unit.
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (useSi ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                + (useSi ? "" : "i");

        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network yields null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    static boolean isLargeScreen(Context context) {
        // True for both large and extra-large layouts, because the masked size value is compared
        // with >=.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    static void showDebugToast(Context context, String message) {
        if (!isDebugBuild()) {
            return;
        }
        Toast.makeText(context, "Debug: " + message, Toast.LENGTH_LONG).show();
    }

    // ============ Helper Classes ============

    public static class LinkClickMethod extends LinkMovementMethod {
        /**
         * May be null, in which case every tap goes to the default link handling.
         */
        private UrlClickListener urlListener;

        public LinkClickMethod(UrlClickListener urlListener) {
            this.urlListener = urlListener;
        }

        /**
         * Returning true consumes the tap; returning false lets the default link handling take it.
         */
        public interface UrlClickListener {
            boolean onUrlClick(String url);
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only finger-up is inspected. The touch point is shifted by padding and scroll into
            // text-layout coordinates, then mapped to a line and character offset to find a URL
            // span there.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length > 0) {
                    String url = link[0].getURL();
                    if (urlListener != null) {
                        if (urlListener.onUrlClick(url)) {
                            return true;
                        }
                    }
                }
            }
            // Reached for every other event and for taps the listener does not claim, so default
            // link behaviour still applies.
            return super.onTouchEvent(widget, buffer, event);
        }
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lower-case hex digits, padding single
     * digits with a leading 0 (0x0a becomes "0a"). The 32-byte digest therefore always gives 64
     * characters.
     */
    static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the first two dot-separated parts, so "2.5.1" gives "2.5". A string with no dot raises
     * ArrayIndexOutOfBoundsException.
     */
    static String shortVersion(String version) {
        String[] parts = version.split("\\.");
        return parts[0] + "." + parts[1];
    }

    // ============ Dialog Utilities ============

    static void showMessage(Context context, String title, String message) {
        showMessage(context, title, message, (dialog, id) -> {
            // Default: just dismiss
        });
    }

    static void showMessage(Context context, String title, String message,
                          DialogInterface.OnClickListener onOkClick) {
        showDialog(context, title, message, onOkClick, true);
    }

    /**
     * With cancelable false the dialog can only be closed through OK; showMessage always passes
     * true.
     */
    static void showDialog(Context context, String title, String message,
                         DialogInterface.OnClickListener onOkClick, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", onOkClick)
        .setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
