package app.labelcheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Hand over to Swish and Vipps. */
final class Pay {
    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    // ---- Swish ----

    /** Swedish mobile number to international format (46XXXXXXXXX), or "". Keeps only the digits. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++)
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String s = d.toString();
        // "0046" must be tested before the single "0". Otherwise "0046701234567" would become
        // "46046701234567" and fail. "070-123 45 67" gives "46701234567".
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // 46 and then 8 to 10 digits, else "".
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /** Characters allowed in the message: letters, numbers and some punctuation, max 50. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // Stops after 50 kept chars and then trims, so the result may be shorter.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** The ordinary web link for Swish. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** The link with data in it: swish://payment?data=<json>. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The JSON is built by concatenation, so the message must hold no quote or backslash. The
        // number is digits only.
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    // ---- whether the app is installed ----

    static boolean installed(Context context, String pkg) {
        // A runtime failure of the lookup also counts as not installed.
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /**
     * Open Swish. Returns: 0 ok, 1 app missing, 2 no usable number or the app could not be opened.
     */
    static int openSwish(Activity activity, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // A bad number gives 2 even when Swish is missing.
        if (url.isEmpty()) return 2;
        if (!installed(activity, SWISH_PKG)) return 1;
        // Try the ordinary link first, then the data link.
        for (String u : new String[]{url, swishDataUrl(Cfg.swishRaw(), message)}) {
            try {
                // setPackage sends the link only to Swish, and the first link that starts wins.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) { }
        }
        return 2;
    }

    // ---- Vipps / MobilePay ----

    /** The normalized number with a leading "+", or "". */
    static String vippsNumber(String raw) {
        // Uses the same Swedish normalization, so "070 123 45 67" gives "+46701234567".
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /**
     * Open Vipps or MobilePay with the number put on the clipboard, ready to paste.
     * Returns: 0 ok, 1 no app installed, 2 no usable number or the app could not be opened.
     */
    static int openVipps(Activity activity) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The first installed app in VIPPS_PKGS order is used.
        for (String p : VIPPS_PKGS) if (installed(activity, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The number is copied before launch and stays on the clipboard even if the start fails.
        copySensitive(activity, number);
        try {
            activity.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Copy text to the clipboard; from Android 13 it is flagged as sensitive so the system hides the preview. */
    private static void copySensitive(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // EXTRA_IS_SENSITIVE exists from API 33, and older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
