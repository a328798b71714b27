/*
 * Drives MainActivity under Robolectric from system properties and prints what each step changed,
 * for scripted runs outside the tests. start points Cfg.updateUrl at a local UpdateServer and
 * launches the activity. It then passes each step to step, which dispatches it and ends in settle.
 * report prints toasts and started activities after every step, and screen prints key views and
 * writes a screenshot at the end. The static helpers are shared with the tests, and current must
 * point at the last launched activity for tap, top and slide to work.
 */
package app.labelcheck;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.view.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import updateserver.UpdateServer;

/**
 * The start (not one of the tests): runs the real MainActivity under Robolectric, the camera
 * stand-in aimed at -Dlabelcheck.camera=PICTURE, the update server stand-in serving
 * -Dupdate=DOCUMENT (stubs/server/current.json; "stopped": a server that is stopped at once), the
 * camera allowed (-Dcamera=refuse: refused when asked). It does the steps of -Dsteps in order,
 * separated by ';', then prints what the screen shows and writes target/screen.png.
 * Steps: tap:LABEL (on the screen, or in the dialog that is open), type:TEXT (into the text field),
 * slide:PERCENT (drags the zoom slider there),
 * wait:MS (the clock), pause, resume, pick:PICTURE (answers the picture picker), camera:PICTURE
 * (aims the camera elsewhere), allow (allows the camera in the system settings, and starts the app
 * again), relaunch (starts the app again), install:PACKAGE (an app on the phone), replaced (the
 * app was updated in place).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Start {
    private ActivityController<MainActivity> app;
    /**
     * Every activity intent that report has seen, kept so pick can find the picker it must answer.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * The toast count already printed, so report prints only a new toast.
     */
    private int toasts;

    @Test public void start() throws Exception {
        String update = System.getProperty("update", "stubs/server/current.json");
        boolean stopped = update.equals("stopped");
        // For "stopped" a server is still created on the default document to get a URL, then
        // closed at once so every request to it fails.
        try (UpdateServer server = new UpdateServer(Path.of(stopped ? "stubs/server/current.json" : update))) {
            Cfg.updateUrl = server.url;
            if (stopped) server.close();
            // The camera is refused only when -Dcamera is exactly "refuse".
            app = launch(!"refuse".equals(System.getProperty("camera")));
            report();
            for (String step : System.getProperty("steps", "").split(";")) {
                // Splitting "a;;b" or a text with a trailing ';' gives blank steps, which are
                // skipped.
                if (step.isBlank()) continue;
                System.out.println("> " + step.trim());
                step(step.trim());
                report();
            }
            screen();
            System.out.println("update server: " + server.requests.get() + " request(s)");
        }
    }

    /** Starts MainActivity with the camera allowed, or refused when it asks. */
    static ActivityController<MainActivity> launch(boolean allowCamera) throws InterruptedException {
        if (allowCamera) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // current must follow every launch, because tap, top and slide read it.
        current = c.get();
        if (!allowCamera) {
            MainActivity a = c.get();
            // Robolectric does not answer the permission request itself, so the refusal is
            // delivered by hand with the request code the activity used.
            a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        settle();
        return c;
    }

    private void step(String step) throws Exception {
        int colon = step.indexOf(':');
        // Example: "wait:500" gives what "wait" and arg "500"; "pause" gives an empty arg.
        String what = colon < 0 ? step : step.substring(0, colon), arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (what) {
            case "tap": tap(arg); break;
            case "slide": slide(Integer.parseInt(arg)); break;
            case "type": type(arg); break;
            case "wait": advance(Long.parseLong(arg)); break;
            case "pause": app.pause().stop(); break;
            // restart brings back the activity that the pause step stopped.
            case "resume": app.restart().resume(); break;
            case "pick": pick(app.get(), started, new File(arg)); break;
            case "camera": System.setProperty("labelcheck.camera", arg); break;
            // A new activity replaces the destroyed one, now with the camera granted.
            case "allow": app.pause().stop().destroy(); app = launch(true); break;
            case "relaunch": app.pause().stop().destroy(); app = launch(!"refuse".equals(System.getProperty("camera"))); break;
            case "install": install(arg); break;
            case "replaced":
                app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
                break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        // Every step ends by settling, so report sees its full effect.
        settle();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Lets the main looper and the background work (Tesseract, the update check) run until all is quiet. */
    static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Needs 15 quiet rounds in a row, about 300 ms; gives up after 3000 rounds, about 60 s,
        // even if work goes on.
        for (int quiet = 0, i = 0; quiet < 15 && i < 3000; i++) {
            main.idle();
            Thread.sleep(20);
            // Background work or a pending main-looper message resets the quiet count to 0.
            quiet = working() || !main.isIdle() ? 0 : quiet + 1;
        }
    }

    /** Whether background work runs: Tesseract, or a worker thread of the app or its stand-ins. */
    private static boolean working() {
        // Any live child process of this JVM counts as work.
        if (ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive)) return true;
        // Only runnable threads named pool-* or update-check count; a waiting or blocked thread
        // does not hold settle back.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getState() == Thread.State.RUNNABLE && (t.getName().startsWith("pool-") || t.getName().equals("update-check")))
                return true;
        return false;
    }

    /** Advances the clock by ms, 100 ms at a time, letting any text recognition that starts finish. */
    static void advance(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            // Example: advance(250) moves the clock by 100, 100 and 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            // Settling after each slice lets work that the clock started finish before time moves
            // on.
            if (working()) settle();
        }
        settle();
    }

    /** The dialog that was opened last of those still open, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest and skips dismissed dialogs.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The open dialog's window, or else the activity's. */
    static View top() {
        Dialog d = dialog();
        return (d != null ? d.getWindow() : current.getWindow()).getDecorView();
    }

    /** The activity that was started last. */
    private static Activity current;

    /** Taps the shown view whose text is the label, or else the first one whose text holds it. */
    static void tap(String label) throws InterruptedException {
        View v = find(top(), TextView.class, label);
        // The "~" prefix tells find to accept a text that only contains the label.
        if (v == null) v = find(top(), TextView.class, "~" + label);
        if (v == null) throw new IllegalArgumentException("nothing shown says " + label);
        v.performClick();
        settle();
    }

    /** Types the text into the text field that is shown, in place of what it held. */
    static void type(String text) {
        ((EditText) find(top(), EditText.class, null)).setText(text);
    }

    /** Drags the zoom slider to the given percent of its track. */
    static void slide(int percent) throws ReflectiveOperationException, InterruptedException {
        View bar = (View) field(current, "zoomBar");
        // Example: width 300, paddings of 20 each and 70 percent give x = 20 + 260 * 0.7 = 202 px.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        // Down, move and up all land at the same point and time, which sets the slider to x.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        settle();
    }

    private static View find(View v, Class<?> type, String label) {
        // Invisible or gone subtrees are never searched.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) {
            // The cast holds because callers ask only for TextView or EditText, which is a
            // subclass of it.
            String t = ((TextView) v).getText().toString().trim();
            // && binds before ||, so the contains test applies only to a label with the ~ prefix;
            // a null label matches the first view of the type.
            if (label == null || t.equals(label) || label.startsWith("~") && t.contains(label.substring(1))) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type, label);
                if (f != null) return f;
            }
        return null;
    }

    /** Answers the picture picker that the activity started with the picture file. */
    static void pick(Activity a, List<Intent> started, File picture) throws InterruptedException {
        Intent asked = null;
        // The last chooser intent wins, so the newest picker is answered.
        for (Intent i : started) if (Intent.ACTION_CHOOSER.equals(i.getAction())) asked = i;
        if (asked == null) throw new IllegalStateException("no picture picker is open");
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture.getAbsoluteFile())));
        settle();
    }

    /**
     * Registers the package and a launcher activity for it, so a query for its launch intent
     * resolves.
     */
    static void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    /** What a step brought: toasts and the activities that were started. */
    private void report() {
        // Only the latest toast is printed, even if a step showed several.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        // Drains every started-activity intent, printing each with its data URI and keeping it in
        // started.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; started.add(i))
            System.out.println("started: " + i + (i.getData() != null ? " " + i.getData() : ""));
    }

    private void screen() throws Exception {
        MainActivity a = app.get();
        // Only views that are shown and not empty are printed.
        for (String name : new String[]{"status", "banner", "details", "magInfo", "readText"}) {
            TextView t = view(a, name);
            if (t.isShown() && t.length() > 0) System.out.println(name + ": " + t.getText().toString().trim());
        }
        if ((boolean) field(a, "torch")) System.out.println("torch: on");
        Object cam = field(a, "cam");
        if (cam != null) {
            float zoom = ((CameraController) cam).getZoomState().getValue().getLinearZoom();
            int slider = ((SeekBar) field(a, "zoomBar")).getProgress();
            // Printed only when either the zoom or the slider is above 0.
            if (zoom > 0 || slider > 0) System.out.println("zoom: " + zoom + ", slider " + slider);
        }
        Dialog d = dialog();
        if (d != null) System.out.println("dialog: " + texts(d.getWindow().getDecorView(), new StringBuilder()));
        // The icon is printed by resource name, so the SMALL_ICON that UpdateReceiver set can be
        // checked.
        for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (icon "
                    + a.getResources().getResourceEntryName(n.getSmallIcon().getResId()) + ")");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm.hasPrimaryClip()) System.out.println("clipboard: " + cm.getPrimaryClip().getItemAt(0).getText());

        View root = a.getWindow().getDecorView();
        // The activity window is drawn first; an open dialog is then drawn over it.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is laid out at 90% of the screen width and up to 90% of its height, then
            // centred on the canvas.
            int w = root.getWidth() * 9 / 10;
            dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
            dv.layout(0, 0, w, dv.getMeasuredHeight());
            c.translate((root.getWidth() - w) / 2f, (root.getHeight() - dv.getMeasuredHeight()) / 2f);
            dv.draw(c);
        }
        File png = new File("target/screen.png");
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + png.getPath());
    }

    static String texts(View v, StringBuilder out) {
        // Hidden views and all their children are left out.
        if (!v.isShown()) return out.toString();
        if (v instanceof TextView && ((TextView) v).length() > 0)
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out.toString();
    }

    /** One of MainActivity's views, by its field name. */
    static TextView view(Activity a, String name) throws ReflectiveOperationException {
        return (TextView) field(a, name);
    }

    static Object field(Activity a, String name) throws ReflectiveOperationException {
        // Looks the field up on MainActivity itself, so only fields it declares are found, not
        // inherited ones.
        Field f = MainActivity.class.getDeclaredField(name);
        // setAccessible lets the private fields be read.
        f.setAccessible(true);
        return f.get(a);
    }
}
