package app.labelcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The license text, read from the LICENSE.txt asset. */
final class License {
    private License() {}

    /** The full license text, or an empty string if the asset is unreadable. */
    static String text(Context context) {
        // Any failure, including a missing asset, gives "", and the stream is closed either way.
        try (InputStream in = context.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Fill in the contact address from the resources.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", context.getString(R.string.contact_email));
        } catch (Exception e) {
            return "";
        }
    }

    /** Show it in a dialog that can be read by scrolling. */
    static void show(Activity activity) {
        TextView t = new TextView(activity);
        t.setText(text(activity));
        t.setTextSize(15f);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // 20dp at the sides and half of that at top and bottom; at density 2 that is 40px and
        // 20px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);

        ScrollView sv = new ScrollView(activity);
        sv.addView(t);

        // The OK button has no listener and just closes the dialog.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(activity.getString(android.R.string.ok), null)
                .show();
    }
}
