/*
 * Fetches a JSON version document over HTTP and offers a download when its versionCode is above
 * the installed one; it also posts a notice after the app is replaced. auto limits checks to one a
 * day through a timestamp in the prefs file, while manual always checks. Both go through check,
 * which fetches on a background thread named update-check and returns to the UI thread to decide.
 * afterReplaced stands apart and needs SMALL_ICON set before it runs.
 */
package app.labelcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks for a newer version in the version document at Cfg.updateUrl:
 * {"versionCode": 2, "versionName": "1.1", "url": "https://..."}.
 */
final class UpdateCheck {
    private UpdateCheck() {}

    /** The small icon of the notice posted after an update; UpdateReceiver sets it. */
    static int SMALL_ICON;

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static final String CHANNEL = "updates";

    /** The text of the Settings button, naming the installed version. */
    static String label(Context ctx) {
        return "Check for updates (installed: " + installed(ctx).versionName + ")";
    }

    /** On start: checks in the background at most once a day, and offers a newer version. */
    static void auto(Activity activity) {
        SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), last = p.getLong("updateChecked", 0);
        // Skips when the last check is under 24 h old; if the clock went back before the stored
        // time, now < last and the check runs again.
        if (now >= last && now - last < DAY_MS) return;
        // The time is stored before the check, so a failed check still waits a day.
        p.edit().putLong("updateChecked", now).apply();
        check(activity, false);
    }

    /** From Settings: checks now, and says so when the app is up to date or the check failed. */
    static void manual(Activity activity) { check(activity, true); }

    private static void check(Activity activity, boolean manual) {
        new Thread(() -> {
            JSONObject doc;
            // Any failure, network or JSON, becomes null, which check reports as a failed check.
            try { doc = fetch(); } catch (Exception e) { doc = null; }
            // An effectively final copy, which the lambda below needs.
            JSONObject latest = doc;
            activity.runOnUiThread(() -> {
                // The activity may be gone when the fetch returns; then nothing is shown.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                PackageInfo pi = installed(activity);
                // optLong gives 0 when versionCode is missing, so such a document never offers an
                // update over a positive installed code.
                if (latest != null && latest.optLong("versionCode") > versionCode(pi)) offer(activity, latest, pi);
                else if (manual) Toast.makeText(activity, latest == null ? "Could not check for updates."
                        : activity.getString(R.string.app_name) + " " + pi.versionName + " is up to date.",
                        Toast.LENGTH_LONG).show();
            });
        }, "update-check").start();
    }

    private static JSONObject fetch() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Cfg.updateUrl).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        // getInputStream throws on an HTTP error status, so those responses also end as null.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    private static void offer(Activity activity, JSONObject latest, PackageInfo pi) {
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("Version " + latest.optString("versionName") + " is out (installed: " + pi.versionName + ").")
                .setPositiveButton("Download", (d, w) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latest.optString("url")))))
                .setNegativeButton("Later", null)
                .show();
    }

    /** After the app was updated in place: a notice naming the version now installed, which opens the app. */
    static void afterReplaced(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
        // NEW_TASK is needed because ctx need not be an activity.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification n = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(ctx.getString(R.string.app_name) + " was updated")
                .setContentText("Version " + installed(ctx).versionName + " is installed.")
                .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // The id is fixed, so a later notice replaces the earlier one.
        nm.notify(1, n);
    }

    private static PackageInfo installed(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            // On failure an empty PackageInfo is returned; its versionCode is 0, so any positive
            // document code counts as newer.
            return new PackageInfo();
        }
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo pi) { return pi.versionCode; }
}
