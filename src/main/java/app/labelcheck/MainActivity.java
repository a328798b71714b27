/*
 * Reads ingredient text from three sources (throttled live camera frames, a picked picture, or
 * typed or pasted text) and passes it with the user's saved choices to Finder.analyze. The result
 * is shown as a coloured banner, a per-category list of found words and an optional copy of the
 * read text with the hits highlighted. Choices live in SharedPreferences under "cats", "custom",
 * "lactose" and "casein", so selection changes re-run analysis on the kept lastText without new
 * OCR. The volatile flags frozen, magnifier and busy are set on the UI side and read by the frame
 * analyzer on its executor thread, and decide whether a frame is read at all. buildScreen must run
 * before refreshChips and render, because both write into the views it creates.
 */
package app.labelcheck;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LabelCheck - point the camera at an ingredient list and see which
 * things to watch (gluten, dairy, ...) are there.
 *
 * Reading text is Google ML Kit on-device OCR.
 */
public class MainActivity extends ComponentActivity {

  /**
   * Request codes that onRequestPermissionsResult and onActivityResult match to tell the camera
   * permission answer and the picked picture apart.
   */
  private static final int REQ_CAM = 11;
  private static final int REQ_PIC = 21;
  /**
   * 2 * 60 * 1000 = 120,000 ms; setMagnifier adds this to the current uptime to get the moment
   * magTick turns the magnifier off.
   */
  private static final long MAG_MS = 2 * 60 * 1000L;  // magnifier auto-off

  // palette - calm dark grey/green
  private static final int BG = Color.parseColor("#14171C");
  private static final int CARD = Color.parseColor("#1F252D");
  private static final int TXT = Color.WHITE;
  private static final int DIM = Color.parseColor("#9AA5B1");
  private static final int GREEN = Color.parseColor("#2B6E4F");
  private static final int RED = Color.parseColor("#B3363B");
  private static final int AMBER = Color.parseColor("#B07A12");
  private static final int GREY = Color.parseColor("#3A424C");
  private static final int CHIP = Color.parseColor("#2A313A");

  /**
   * The store read by selected(), customWords() and options(), so the choices survive restarts.
   */
  private SharedPreferences prefs;
  private TextRecognizer recognizer;
  /**
   * One worker thread receives camera frames; being single, it never runs two analyzeFrame calls
   * at once.
   */
  private final ExecutorService exec = Executors.newSingleThreadExecutor();
  /**
   * Posts recognizer results and the magnifier countdown to the main thread, where views may be
   * touched; onDestroy clears its queue.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  // live analysis state
  private volatile long lastRun;
  /**
   * busy is true while one frame is inside the recognizer, so frames arriving meanwhile are closed
   * unread; it is cleared from the recognizer's completion callback, not from the analyzer thread.
   */
  private volatile boolean busy;
  /**
   * frozen and magnifier are written on the UI thread and read on the analysis thread, which is
   * why they are volatile.
   */
  private volatile boolean frozen;
  private volatile boolean magnifier;
  /**
   * Uptime in ms at which the magnifier switches itself off; only magTick reads it.
   */
  private long magEnds;
  /**
   * The last text that produced a verdict; reanalyze reuses it when the selection or settings
   * change, and Clear empties it.
   */
  private String lastText = "";
  private boolean torch;
  /**
   * Set once startCamera begins, so a second call (for example after a repeated permission grant)
   * does not build a second controller.
   */
  private boolean camStarted;

  // views
  private LinearLayout root, actionRow, lookPanel, presetRow, resultBox;
  private FrameLayout camFrame;
  private FlowLayout chipFlow;
  private PreviewView preview;
  private TextView status, banner, details, magBtn, torchBtn, freezeBtn, magInfo, readToggle, readText;
  /**
   * Stays null until startCamera succeeds, which is why the torch, zoom slider and magnifier check
   * it before use.
   */
  private LifecycleCameraController cam;  // controller for pinch zoom
  /**
   * Whether the read text is expanded; it survives new results, so the panel stays open or closed
   * across scans.
   */
  private boolean showRead;

  @Override
  protected void onCreate(Bundle b) {
    // getSharedPreferences and the recognizer are set up before buildScreen because the chip and
    // verdict code called right after reads prefs.
    super.onCreate(b);
    prefs = getSharedPreferences("prefs", MODE_PRIVATE);
    recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    buildScreen();
    refreshChips();
    render(null);
    // The camera starts right away only if permission is already held; otherwise
    // onRequestPermissionsResult starts it or shows the fallback message.
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
    else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM);
  }

  @Override protected void onStart() { super.onStart(); UpdateCheck.auto(this); }

  @Override protected void onResume() { super.onResume(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

  @Override protected void onPause() {
    super.onPause();
    // The keep-screen-on flag is added in onResume and removed here, so it is held only while the
    // activity is in front.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Leaving the magnifier also stops its countdown and resets zoom, so a resumed app is back in
    // search mode.
    if (magnifier) setMagnifier(false);  // leave magnifier mode when paused
  }

  /**
   * Removing all callbacks stops a pending magTick from touching views after destruction; the
   * executor and recognizer are released here.
   */
  @Override protected void onDestroy() { super.onDestroy(); ui.removeCallbacksAndMessages(null); exec.shutdown(); recognizer.close(); }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    super.onRequestPermissionsResult(code, perms, res);
    if (code == REQ_CAM) {
      // An empty result array (a cancelled request) is treated as a denial, and the picture and
      // paste actions still work.
      if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
      else status.setText("Camera not allowed - you can still pick a picture or paste the text.");
    }
  }

  // ---- small view helpers ----

  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Base factory for every label and button: text size is in sp, colour is a packed ARGB int.
   */
  private TextView text(String s, int sp, int color) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    return t;
  }

  /**
   * A tappable TextView on a rounded CHIP background; callers may replace the background to show
   * on or off state, as addPreset and toggleTorch do.
   */
  private TextView button(String s, View.OnClickListener l) {
    TextView t = text(s, 15, TXT);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dp(12), dp(9), dp(12), dp(9));
    t.setBackground(round(CHIP, 10));
    t.setOnClickListener(l);
    return t;
  }

  /**
   * A new drawable is built on each call, so views never share and recolour one background.
   */
  private GradientDrawable round(int color, int radiusDp) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(color);
    g.setCornerRadius(dp(radiusDp));
    return g;
  }

  /**
   * The same margin goes on all four sides; a width of 0 with weight 1 lets row items share the
   * width equally.
   */
  private LinearLayout.LayoutParams lp(int w, int h, float weight, int margin) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
    p.setMargins(margin, margin, margin, margin);
    return p;
  }

  // ---- screen ----

  private void buildScreen() {
    // The root is a vertical stack: title bar, look-for panel, camera frame, scrolling results,
    // action row; setMagnifier hides the middle ones.
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    // keep the UI out from under the status bar / notches / gesture area by
    // padding the root view with the system bar insets.
    root.setOnApplyWindowInsetsListener((v, in) -> {
      // On API 30+ the system bar insets come from the typed Insets API; older versions use the
      // deprecated system-window getters below.
      if (Build.VERSION.SDK_INT >= 30) {
        android.graphics.Insets s = in.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(s.left, s.top, s.right, s.bottom);
        return WindowInsets.CONSUMED;
      }
      // Pre-30 path: same padding, taken from the legacy getters.
      v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
          in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
      return in.consumeSystemWindowInsets();
    });
    setContentView(root);

    // title bar with magnifier + settings + help + about
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(10), dp(4), dp(6), dp(2));
    TextView title = text("LabelCheck", 19, TXT);
    title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Each title-bar button gets a fixed 40 dp height and no weight, so the title with weight 1
    // takes the rest of the row.
    magBtn = button("\uD83D\uDD0D Magnifier", v -> setMagnifier(!magnifier));
    bar.addView(magBtn, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), 0, dp(2)));
    bar.addView(button("\u2699", v -> settings()), lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), 0, dp(2)));
    bar.addView(button("?", v -> help()), lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), 0, dp(2)));
    bar.addView(button("\u24D8", v -> about()), lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), 0, dp(2)));
    root.addView(bar);

    // look-for panel
    lookPanel = new LinearLayout(this);
    lookPanel.setOrientation(LinearLayout.VERTICAL);
    lookPanel.setPadding(dp(10), 0, dp(10), dp(4));
    lookPanel.addView(text("Look for:", 13, DIM));
    presetRow = new LinearLayout(this);
    presetRow.setOrientation(LinearLayout.HORIZONTAL);
    lookPanel.addView(presetRow);
    // The chip container is given the 5 dp spacing in px, so on a 3.0 density screen it gets 15.
    chipFlow = new FlowLayout(this, dp(5));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cp.topMargin = dp(4);
    lookPanel.addView(chipFlow, cp);
    root.addView(lookPanel);

    // camera frame (fixed height; enlarged in magnifier mode)
    camFrame = new FrameLayout(this);
    camFrame.setBackgroundColor(Color.BLACK);
    preview = new PreviewView(this);
    preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
    camFrame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    status = text("Starting camera...", 12, TXT);
    status.setBackgroundColor(Color.parseColor("#99000000"));
    status.setPadding(dp(6), dp(2), dp(6), dp(2));
    camFrame.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.START | Gravity.TOP));
    torchBtn = button("\uD83D\uDCA1", v -> toggleTorch());
    camFrame.addView(torchBtn, new FrameLayout.LayoutParams(dp(48), dp(44), Gravity.END | Gravity.TOP));
    magInfo = text("", 14, Color.parseColor("#FFC83D"));
    magInfo.setBackgroundColor(Color.parseColor("#99000000"));
    magInfo.setPadding(dp(8), dp(3), dp(8), dp(3));
    magInfo.setVisibility(View.GONE);
    FrameLayout.LayoutParams mi = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    mi.topMargin = dp(40);
    camFrame.addView(magInfo, mi);
    // Slider range 0..100 maps to CameraX linear zoom 0..1 in the listener below.
    zoomBar = new android.widget.SeekBar(this);
    zoomBar.setMax(100);
    zoomBar.setBackgroundColor(Color.parseColor("#66000000"));
    zoomBar.setPadding(dp(16), dp(10), dp(16), dp(10));
    zoomBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
      // Only user drags set the zoom, so progress set by the zoom-state observer does not loop
      // back into setLinearZoom; for example 40 becomes 0.4f.
      @Override public void onProgressChanged(android.widget.SeekBar s, int p, boolean fromUser) {
        if (fromUser && cam != null) cam.setLinearZoom(p / 100f);
      }
      @Override public void onStartTrackingTouch(android.widget.SeekBar s) {}
      @Override public void onStopTrackingTouch(android.widget.SeekBar s) {}
    });
    camFrame.addView(zoomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    // 230 dp fixed height in normal mode, e.g. 460 px at density 2.0; setMagnifier swaps this for
    // a weight-1 layout.
    root.addView(camFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230)));

    // result area: banner (total width) + details list
    resultScroll = new ScrollView(this);
    resultBox = new LinearLayout(this);
    resultBox.setOrientation(LinearLayout.VERTICAL);
    resultBox.setPadding(dp(10), dp(6), dp(10), dp(6));
    banner = text("", 18, TXT);
    banner.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    banner.setPadding(dp(12), dp(10), dp(12), dp(10));
    resultBox.addView(banner);
    details = text("", 15, TXT);
    details.setPadding(dp(4), dp(8), dp(4), dp(4));
    resultBox.addView(details);
    // collapsible read text at the bottom
    readToggle = button("Show the text that was read", v -> { showRead = !showRead; updateReadText(); });
    resultBox.addView(readToggle, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(2)));
    readText = text("", 14, DIM);
    readText.setPadding(dp(6), dp(6), dp(6), dp(6));
    readText.setBackground(round(CARD, 8));
    readText.setVisibility(View.GONE);
    resultBox.addView(readText);
    resultScroll.addView(resultBox);
    // Height 0 with weight 1 lets the results take all space left between the camera and the
    // action row.
    root.addView(resultScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // action row
    actionRow = new LinearLayout(this);
    actionRow.setOrientation(LinearLayout.HORIZONTAL);
    actionRow.setPadding(dp(6), dp(2), dp(6), dp(4));
    freezeBtn = button("\u23F8 Freeze", v -> setFrozen(!frozen));
    actionRow.addView(freezeBtn, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, dp(2)));
    actionRow.addView(button("\uD83D\uDDBC Picture", v -> pickPicture()), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, dp(2)));
    actionRow.addView(button("\uD83D\uDCCB Paste", v -> pasteDialog()), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, dp(2)));
    // Clear empties lastText before render(null), so a later reanalyze also shows the idle prompt,
    // and unfreezes so live scanning resumes.
    actionRow.addView(button("\u2716 Clear", v -> { lastText = ""; setFrozen(false); render(null); }), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, dp(2)));
    root.addView(actionRow);
  }

  private ScrollView resultScroll;
  private android.widget.SeekBar zoomBar;

  // ---- selection ----

  private Set<String> selected() {
    // A LinkedHashSet keeps the stored order and drops duplicates; it defaults to gluten and dairy
    // when nothing was ever saved.
    Set<String> s = new LinkedHashSet<>();
    // An empty stored string splits into one empty item, which is skipped, so deselecting
    // everything gives an empty set rather than the default.
    for (String c : prefs.getString("cats", "gluten,dairy").split(",")) if (!c.isEmpty()) s.add(c);
    return s;
  }

  /**
   * Joins with commas in iteration order; an empty set stores "", which selected() reads back as
   * empty.
   */
  private void saveSelected(Set<String> s) {
    StringBuilder b = new StringBuilder();
    for (String c : s) { if (b.length() > 0) b.append(','); b.append(c); }
    prefs.edit().putString("cats", b.toString()).apply();
  }

  private List<String> customWords() {
    List<String> l = new ArrayList<>();
    // Entries are trimmed and blanks dropped, so " msg, ,palm " gives [msg, palm].
    for (String w : prefs.getString("custom", "").split(",")) if (!w.trim().isEmpty()) l.add(w.trim());
    return l;
  }

  /**
   * Custom words are attached only when the "custom" category is selected, so saved words have no
   * effect while that chip is off.
   */
  private Finder.Options options() {
    Finder.Options o = new Finder.Options();
    Set<String> s = selected();
    o.cats.addAll(s);
    o.lactose = prefs.getBoolean("lactose", true);
    o.casein = prefs.getBoolean("casein", true);
    if (s.contains("custom")) o.custom = customWords();
    return o;
  }

  // ---- chips ----

  private void preset(String... ids) {
    // The preset replaces the whole selection rather than adding to it, then the chips and verdict
    // are rebuilt from the new set.
    Set<String> s = new LinkedHashSet<>(Arrays.asList(ids));
    saveSelected(s);
    refreshChips();
    reanalyze();
  }

  /**
   * Both rows are cleared and rebuilt from the saved selection each time, so chip colours always
   * match prefs.
   */
  private void refreshChips() {
    Set<String> sel = selected();
    presetRow.removeAllViews();
    addPreset("Gluten", sel, "gluten");
    addPreset("Dairy", sel, "dairy");
    addPreset("Gluten + Dairy", sel, "gluten", "dairy");
    chipFlow.removeAllViews();
    for (String[] c : Terms.CATS) addChip(c[0], c[2] + " " + c[1], sel);
    // The "My words" chip appears only when custom words exist; settings() removes "custom" from
    // the selection when the words are cleared.
    if (!customWords().isEmpty()) addChip("custom", Terms.emoji("custom") + " My words", sel);
  }

  private void addPreset(String label, Set<String> sel, String... ids) {
    // A preset counts as on only for an exact match: with {gluten, dairy} selected only "Gluten +
    // Dairy" is green, not "Gluten" or "Dairy".
    boolean on = sel.size() == ids.length && sel.containsAll(Arrays.asList(ids));
    TextView t = button(label, v -> preset(ids));
    t.setBackground(round(on ? GREEN : CHIP, 10));
    t.setTypeface(on ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
    presetRow.addView(t, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, dp(2)));
  }

  /**
   * Category chips toggle one id at a time; the id is captured by the click listener.
   */
  private void addChip(String id, String label, Set<String> sel) {
    boolean on = sel.contains(id);
    TextView t = text(label, 14, TXT);
    t.setPadding(dp(10), dp(6), dp(10), dp(6));
    t.setBackground(round(on ? GREEN : CHIP, 16));
    t.setOnClickListener(v -> {
      Set<String> s = selected();
      // remove returns false when the id was absent, which then adds it, so one tap flips
      // membership.
      if (!s.remove(id)) s.add(id);
      saveSelected(s);
      refreshChips();
      reanalyze();
    });
    chipFlow.addView(t);
  }

  // ---- camera ----

  private void startCamera() {
    // The flag is set before the attempt, so later calls return at once even if this start throws.
    if (camStarted) return;
    camStarted = true;
    try {
      cam = new LifecycleCameraController(this);  // exposes ZoomState for pinch zoom
      cam.setCameraSelector(CameraSelector.DEFAULT_BACK_CAMERA);
      cam.setEnabledUseCases(CameraController.IMAGE_ANALYSIS);
      cam.setImageAnalysisTargetSize(
          new CameraController.OutputSize(new android.util.Size(1920, 1080)));
      // KEEP_ONLY_LATEST drops frames that arrive while the analyzer still holds one, so OCR works
      // on recent frames rather than a backlog.
      cam.setImageAnalysisBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
      // Frames are delivered on the single exec thread; analyzeFrame itself decides which ones
      // reach the recognizer.
      cam.setImageAnalysisAnalyzer(exec, this::analyzeFrame);
      preview.setController(cam);
      cam.bindToLifecycle(this);
      // keep the slider in sync with pinch-zoom gestures
      cam.getZoomState().observe(this, z -> {
        // Pinch gestures change zoom state; the slider follows it except while the user is holding
        // the slider, so the two do not fight.
        if (z != null && !zoomBar.isPressed()) zoomBar.setProgress(Math.round(z.getLinearZoom() * 100));
      });
      status.setText("\u25CF Live - point at the ingredient list");
    } catch (Exception e) {
      status.setText("Camera problem: " + e.getMessage());
    }
  }

  @SuppressWarnings("UnsafeOptInUsageError")
  private void analyzeFrame(ImageProxy proxy) {
    // Uptime is used rather than wall-clock time, so clock changes cannot stall or speed up the
    // throttle.
    long now = SystemClock.uptimeMillis();
    android.media.Image img = proxy.getImage();
    // A frame is skipped when there is no image, when frozen or in magnifier mode, while a read is
    // running, or less than 700 ms after the last accepted one: with a read at 1000, a frame at
    // 1500 is dropped and one at 1700 is read. Each skipped frame must be closed, or CameraX stops
    // delivering new ones.
    if (img == null || frozen || magnifier || busy || now - lastRun < 700) { proxy.close(); return; }
    busy = true;
    lastRun = now;
    // The rotation is passed so the recognizer reads text upright whatever the phone's
    // orientation.
    InputImage in = InputImage.fromMediaImage(img, proxy.getImageInfo().getRotationDegrees());
    recognizer.process(in)
        .addOnSuccessListener(t -> ui.post(() -> {
          // The flags are checked again on the UI thread because the user may have frozen or
          // opened the magnifier while recognition ran.
          if (!frozen && !magnifier) gotText(t.getText(), true);
        }))
        .addOnCompleteListener(t -> { busy = false; proxy.close(); });
  }

  /**
   * live marks camera frames; picture and paste calls pass false so their result is always shown.
   */
  private void gotText(String text, boolean live) {
    Finder.Result r = Finder.analyze(text, options());
    // A live frame with too little text only changes the status and keeps the previous verdict, so
    // passing over blank areas does not wipe a good result.
    if (live && !r.enoughText()) { status.setText("\u25CF Live - looking for text..."); return; }
    lastText = text;
    status.setText(live ? "\u25CF Live - reading" : "Frozen");
    render(r);
  }

  /**
   * Re-runs analysis on the stored text with the current options, or shows the idle prompt when
   * nothing has been read.
   */
  private void reanalyze() {
    render(lastText.isEmpty() ? null : Finder.analyze(lastText, options()));
  }

  /**
   * Only the flag, button label and status change; the shown verdict stays, and analyzeFrame
   * resumes reading once frozen is false.
   */
  private void setFrozen(boolean f) {
    frozen = f;
    freezeBtn.setText(f ? "\u25B6 Live" : "\u23F8 Freeze");
    status.setText(f ? "Frozen" : "\u25CF Live - point at the ingredient list");
  }

  /**
   * The button turns amber while the torch is asked on; without a camera only the state and colour
   * change.
   */
  private void toggleTorch() {
    torch = !torch;
    if (cam != null) cam.enableTorch(torch);
    torchBtn.setBackground(round(torch ? AMBER : CHIP, 10));
  }

  // ---- picture + paste ----

  private void pickPicture() {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.setType("image/*");
    // The result arrives in onActivityResult under REQ_PIC.
    startActivityForResult(Intent.createChooser(i, "Pick a picture of the ingredient list"), REQ_PIC);
  }

  /**
   * Only a successful REQ_PIC result with a content URI is read; a cancelled pick does nothing.
   */
  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == REQ_PIC && res == RESULT_OK && data != null && data.getData() != null) {
      Uri u = data.getData();
      try {
        InputImage in = InputImage.fromFilePath(this, u);
        status.setText("Reading the picture...");
        // On success the view is frozen first so no live frame can overwrite the picture's
        // verdict, then gotText sets "Frozen", and the picture-specific status is written last.
        recognizer.process(in)
            .addOnSuccessListener(t -> { setFrozen(true); gotText(t.getText(), false); status.setText("Picture - tap Live to scan again"); })
            .addOnFailureListener(e -> Toast.makeText(this, "Could not read that picture.", Toast.LENGTH_LONG).show());
      } catch (Exception e) {
        Toast.makeText(this, "Could not open that picture.", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * The dialog uses the same freeze-then-show order as the picture path, so its verdict is not
   * replaced by the next camera frame.
   */
  private void pasteDialog() {
    EditText ed = new FixedCursorEditText(this);
    ed.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    ed.setMinLines(6);
    ed.setGravity(Gravity.TOP | Gravity.START);
    ed.setHint("Type or paste an ingredient list");
    // pre-fill with anything already on the clipboard
    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // Only the first clip item is used, and only when it has text, to pre-fill the editor.
    if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
      ClipData.Item it = cm.getPrimaryClip().getItemAt(0);
      if (it.getText() != null) ed.setText(it.getText());
    }
    new AlertDialog.Builder(this)
        .setTitle("Check a text")
        .setView(ed)
        .setPositiveButton("Check", (d, w) -> {
          setFrozen(true);
          gotText(ed.getText().toString(), false);
          status.setText("Text - tap Live to scan again");
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  // ---- the verdict ----

  // levels: 3 = contains, 2 = maybe, 1 = traces, 0 = marked free
  private static String levelWord(int l) {
    // CONTAINS adds no suffix because the red mark already says it; every level other than
    // CONTAINS, MAYBE and TRACE is worded as marked free.
    return l == Finder.CONTAINS ? "" : l == Finder.MAYBE ? " (maybe / check)"
        : l == Finder.TRACE ? " (may contain traces)" : " (marked free)";
  }

  /**
   * Builds the banner, the detail list and the highlighted read text from one result; a null or
   * thin result and an empty selection each show a grey prompt.
   */
  private void render(Finder.Result r) {
    Set<String> sel = selected();
    if (sel.isEmpty()) {
      setBanner(GREY, "Pick what to look for above.");
      details.setText("");
      readText.setText("");
      updateReadText();
      return;
    }
    // Both idle paths clear the read text before updateReadText, which hides the show/hide toggle
    // as well.
    if (r == null || !r.enoughText()) {
      setBanner(GREY, "Point the camera at an ingredient list.");
      details.setText("");
      readText.setText("");
      updateReadText();
      return;
    }

    // worst-first list of found ingredient words, per category
    List<String> red = new ArrayList<>(), amber = new ArrayList<>();
    // red collects categories with a definite hit, amber those with only maybe or trace hits;
    // names collects every selected category for the all-clear banner.
    SpannableStringBuilder d = new SpannableStringBuilder();
    // fixed display order: the categories as listed, then custom words
    List<String> order = new ArrayList<>();
    for (String[] c : Terms.CATS) order.add(c[0]);
    order.add("custom");
    List<String> names = new ArrayList<>();
    for (String id : order) {
      if (!sel.contains(id)) continue;
      names.add(Terms.label(id));
      // A negative worst level is treated as nothing to list, so the category gets no heading in
      // the details but still counts in names.
      int worst = r.worst(id);
      if (worst == Finder.CONTAINS) red.add(Terms.label(id));
      else if (worst == Finder.MAYBE || worst == Finder.TRACE) amber.add(Terms.label(id));
      if (worst < 0) continue;
      int s0 = d.length();
      d.append(Terms.emoji(id)).append(' ').append(Terms.label(id)).append('\n');
      d.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), s0, d.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      Set<String> seen = new LinkedHashSet<>();
      // Levels are walked from CONTAINS down to FREE, so each category lists its strongest hits
      // first.
      for (int lvl = Finder.CONTAINS; lvl >= Finder.FREE; lvl--)
        for (Finder.Hit h : r.hits) if (h.cat.equals(id) && h.level == lvl) {
          // OCR line breaks inside a matched word are flattened so each hit stays on one detail
          // line.
          String w = h.word.replace('\n', ' ').trim();
          // The key joins lower-cased word and level: "Wheat" and "wheat" at the same level show
          // once, while the same word at two levels shows twice.
          if (!seen.add(w.toLowerCase() + lvl)) continue;
          int s1 = d.length();
          String mark = lvl == Finder.CONTAINS ? "\u2716 " : lvl == Finder.FREE ? "\u2714 " : "\u26A0 ";
          d.append("   ").append(mark).append(w).append(levelWord(lvl)).append('\n');
          d.setSpan(new ForegroundColorSpan(Color.parseColor(lvl == Finder.CONTAINS ? "#FF7B80" : lvl == Finder.FREE ? "#6FD39F" : "#FFC24D")),
                    s1, d.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      d.append('\n');
    }

    // Red wins over amber, and amber categories are added as a second line under a red banner; a
    // category marked only free counts toward neither.
    if (!red.isEmpty()) {
      String s = "\u2716 Found: " + join(red);
      if (!amber.isEmpty()) s += "\nCheck also: " + join(amber);
      setBanner(RED, s);
    } else if (!amber.isEmpty()) {
      setBanner(AMBER, "\u26A0 Check: " + join(amber));
    } else {
      // The all-clear names every selected category, and the disclaimer is appended only in this
      // case.
      setBanner(GREEN, "\u2714 Nothing found for: " + join(names));
      d.append("Based only on the words the camera could read. Always check the package itself.");
    }
    details.setText(d);
    paintReadText(r);
    updateReadText();
  }

  // Paint every flagged ingredient word in the scanned text, colour by level
  private void paintReadText(Finder.Result r) {
    // Spans are laid on a copy of the analysed text using each hit's start and end offsets into
    // r.text.
    SpannableStringBuilder s = new SpannableStringBuilder(r.text);
    for (Finder.Hit h : r.hits) {
      int c = h.level == Finder.CONTAINS ? RED : h.level == Finder.FREE ? GREEN : AMBER;
      // Background and foreground spans share the same range; where hits overlap, the later span
      // is drawn on top.
      s.setSpan(new BackgroundColorSpan(c), h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      s.setSpan(new ForegroundColorSpan(Color.WHITE), h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    readText.setText(s);
  }

  /**
   * The toggle is hidden when there is no read text, and the text shows only when there is text
   * and the user expanded it.
   */
  private void updateReadText() {
    boolean has = readText.length() > 0;
    readToggle.setVisibility(has ? View.VISIBLE : View.GONE);
    readText.setVisibility(has && showRead ? View.VISIBLE : View.GONE);
    readToggle.setText(showRead ? "Hide the text that was read" : "Show the text that was read");
  }

  private void setBanner(int color, String s) {
    banner.setText(s);
    banner.setBackground(round(color, 10));
  }

  /**
   * Comma-space joined in list order, which render fills in category order; an empty list gives
   * "".
   */
  private static String join(List<String> l) {
    StringBuilder b = new StringBuilder();
    for (String s : l) { if (b.length() > 0) b.append(", "); b.append(s); }
    return b.toString();
  }

  // ---- magnifier ----

  private void setMagnifier(boolean on) {
    // Setting the volatile flag first makes analyzeFrame skip frames right away.
    magnifier = on;
    // Removing any pending tick first keeps repeated calls from running two countdowns at once.
    ui.removeCallbacks(magTick);
    int vis = on ? View.GONE : View.VISIBLE;
    lookPanel.setVisibility(vis);
    resultScroll.setVisibility(vis);
    actionRow.setVisibility(vis);
    magInfo.setVisibility(on ? View.VISIBLE : View.GONE);
    magBtn.setText(on ? "\u2716 Close magnifier" : "\uD83D\uDD0D Magnifier");
    magBtn.setBackground(round(on ? AMBER : CHIP, 10));
    // magnifier: big; normal: short strip above the results
    camFrame.setLayoutParams(on ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
        : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230)));
    // FILL_CENTER crops to fill the larger frame, while FIT_CENTER in normal mode shows the whole
    // camera image.
    preview.setScaleType(on ? PreviewView.ScaleType.FILL_CENTER : PreviewView.ScaleType.FIT_CENTER);
    if (on) {
      // The deadline is fixed once here; magTick only counts down to it.
      magEnds = SystemClock.uptimeMillis() + MAG_MS;
      status.setText("\uD83D\uDD0D Pinch or use the slider to enlarge");
      // 0.4 linear zoom starts the magnifier enlarged; turning it off resets zoom to 0 so the next
      // scan sees the full label.
      if (cam != null) cam.setLinearZoom(0.4f);  // start enlarged
      ui.post(magTick);
    } else {
      if (cam != null) cam.setLinearZoom(0f);    // back to full view
      status.setText(frozen ? "Frozen" : "\u25CF Live - point at the ingredient list");
    }
  }

  /**
   * Runs once a second while the magnifier is on, updating the countdown and turning the magnifier
   * off when the deadline passes.
   */
  private final Runnable magTick = new Runnable() {
    @Override public void run() {
      if (!magnifier) return;
      long left = magEnds - SystemClock.uptimeMillis();
      if (left <= 0) {
        setMagnifier(false);
        Toast.makeText(MainActivity.this, "Magnifier off - back to looking for ingredients.", Toast.LENGTH_SHORT).show();
        return;
      }
      // The remaining ms are shown as minutes and seconds, e.g. 95,400 ms gives 95 s and "1:35".
      long s = left / 1000;
      magInfo.setText(String.format(Locale.US, "Magnifier - back to search in %d:%02d", s / 60, s % 60));
      ui.postDelayed(this, 1000);
    }
  };

  // ---- settings, help, about ----

  private void settings() {
    // Edits stay in the dialog's views and are written to prefs only when Save is pressed; Cancel
    // discards them.
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(18), dp(8), dp(18), 0);
    box.addView(text("Dairy means (both on by default):", 14, DIM));
    CheckBox lac = new CheckBox(this);
    lac.setText("Lactose (milk sugar, whey)");
    lac.setChecked(prefs.getBoolean("lactose", true));
    CheckBox cas = new CheckBox(this);
    cas.setText("Casein (milk protein)");
    cas.setChecked(prefs.getBoolean("casein", true));
    box.addView(lac); box.addView(cas);
    TextView my = text("My own words (separated by commas):", 14, DIM);
    my.setPadding(0, dp(12), 0, 0);
    box.addView(my);
    EditText ed = new FixedCursorEditText(this);
    ed.setSingleLine(false);
    ed.setText(prefs.getString("custom", ""));
    box.addView(ed);
    // update button
    LinearLayout.LayoutParams up = lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    up.topMargin = dp(14);
    box.addView(button(UpdateCheck.label(this), v -> UpdateCheck.manual(this)), up);
    new AlertDialog.Builder(this)
        .setTitle("Settings")
        .setView(box)
        .setPositiveButton("Save", (d, w) -> {
          boolean l = lac.isChecked(), c = cas.isChecked();
          // Dairy with neither lactose nor casein would match nothing, so unchecking both turns
          // both back on and tells the user.
          if (!l && !c) { l = c = true; Toast.makeText(this, "Dairy needs lactose or casein - both are on again.", Toast.LENGTH_LONG).show(); }
          String words = ed.getText().toString().trim();
          prefs.edit().putBoolean("lactose", l).putBoolean("casein", c).putString("custom", words).apply();
          // With the words cleared, "custom" is also removed from the selection, matching
          // refreshChips, which then shows no "My words" chip.
          if (words.isEmpty()) { Set<String> s = selected(); if (s.remove("custom")) saveSelected(s); }
          refreshChips();
          reanalyze();
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  /**
   * Static text only; no state is read or changed.
   */
  private void help() {
    new AlertDialog.Builder(this)
        .setTitle("Help")
        .setMessage("1. Choose what to look for at the top: Gluten, Dairy, both, or any of the other allergens. The app remembers your choice.\n\n"
            + "2. Point the camera at the ingredient list. The verdict is red when something was found, amber when it may be there (oats, \"may contain traces of\", natural flavouring), green when nothing was found.\n\n"
            + "3. Freeze keeps the current answer. Picture reads a photo from the gallery. Paste checks text from a web shop.\n\n"
            + "4. Hidden MSG looks for flavour enhancers under other names: yeast extract, hydrolysed protein, E620-E635 and similar.\n\n"
            + "5. The Magnifier button shows the camera big with a zoom slider. It switches itself off after 2 minutes and the app is back in search mode.\n\n"
            + "A scan can misread letters. This app is a help, not a guarantee - always check the package when your health depends on it.")
        .setPositiveButton("OK", null)
        .show();
  }

  /**
   * The version stays an empty string if the package lookup throws, and About still opens.
   */
  private void about() {
    String v = "";
    try { v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
    About.show(this, "\uD83D\uDD0D", getString(R.string.app_name), v,
        "Scan ingredient lists for gluten, dairy and other allergens");
  }
}
