/*
 * Builds and shows the about dialog in code: a vertical box of centred text lines, a terms button
 * and one button for each donation way that Pay reports available, all inside a dark AlertDialog.
 * The donation buttons pass the work to Pay and turn its result codes into toasts, while line,
 * button and tell are small helpers that show uses.
 */
package app.labelcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** The about dialog: icon, name, version, tagline, contact, terms of use and donations. */
final class About {
    private About() {}

    static void show(Activity activity, String icon, String name, String version, String tagline) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // Converts 20 dp to pixels for the box padding; at density 2 this gives 40 px at the sides
        // and 20 px on top.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        // The icon arrives as text, so it is shown as an oversized text line.
        box.addView(line(activity, icon, 40f));
        TextView title = line(activity, name, 20f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);
        box.addView(line(activity, "Version " + version, 14f));
        box.addView(line(activity, tagline, 15f));
        box.addView(line(activity, activity.getString(R.string.contact_email), 14f));

        box.addView(button(activity, "Terms of use", () -> License.show(activity)));
        // Each way to donate is offered only where Pay has a usable number for it.
        if (Pay.swishAvailable()) box.addView(button(activity, "Donate with Swish", () -> {
            // Codes 1 and 2 each get their own toast; any other result shows nothing.
            int res = Pay.openSwish(activity, name);
            if (res == 1) tell(activity, "Swish is not installed on this phone.");
            else if (res == 2) tell(activity, "Swish could not be opened.");
        }));
        if (Pay.vippsAvailable()) box.addView(button(activity, "Donate with Vipps", () -> {
            int res = Pay.openVipps(activity);
            if (res == 1) tell(activity, "Neither Vipps nor MobilePay is installed on this phone.");
            else if (res == 2) tell(activity, "Vipps could not be opened.");
        }));

        // The OK button has no listener, so a tap on it only dismisses the dialog.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("About")
                .setView(box)
                .setPositiveButton(activity.getString(R.string.ok), null)
                .show();
    }

    private static TextView line(Activity activity, String s, float sp) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setGravity(Gravity.CENTER);
        // These 4 px are raw pixels, not scaled by density like the box padding.
        t.setPadding(0, 4, 0, 4);
        return t;
    }

    private static Button button(Activity activity, String s, Runnable r) {
        Button b = new Button(activity);
        b.setText(s);
        b.setOnClickListener(v -> r.run());
        return b;
    }

    private static void tell(Activity activity, String s) {
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }
}
