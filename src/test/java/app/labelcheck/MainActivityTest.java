/*
 * Checks the main screen end to end under Robolectric: pasted text is checked against the chosen
 * categories, and the banner, details and painted read text follow it, while chips, Settings, Help
 * and About change or open things around it. Every test starts from setUp, which names no camera
 * picture and points the update check at a dead local port, so no camera frame is analysed and no
 * update dialog covers the screen. The tests act through labels shown on screen and read views
 * back by name, so every string here has to match the app's own text exactly.
 */
package app.labelcheck;

import static app.labelcheck.Start.tap;
import static app.labelcheck.Start.type;
import static app.labelcheck.Start.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen, paste, choosing and Settings, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;

    @Before public void setUp() throws Exception {
        // With no picture named, the camera in this build sends no frame, so only pasted text
        // reaches the check; a property left set by another test would otherwise feed frames into
        // it.
        System.clearProperty("labelcheck.camera");
        Cfg.updateUrl = "http://127.0.0.1:1/version.json";   // nothing listens: the check on start fails quietly
        // Robolectric gives each test a fresh application, so choices saved in the prefs by one
        // test do not carry over to the next.
        a = Start.launch(true).get();
    }

    private String banner() throws Exception { return view(a, "banner").getText().toString(); }

    private String details() throws Exception { return view(a, "details").getText().toString(); }

    /**
     * The order matters: typing goes into the input that Paste opens, and Check then runs the
     * verdict on that text.
     */
    private void paste(String text) throws Exception {
        tap("\uD83D\uDCCB Paste");
        type(text);
        tap("Check");
    }

    /**
     * Wheat and milk give Gluten and Dairy, in that order, in one banner line.
     */
    @Test public void pasteShowsTheVerdictAndClearTakesItBack() throws Exception {
        assertEquals("Point the camera at an ingredient list.", banner());
        paste("Ingredients: wheat flour, milk powder, sugar");
        assertEquals("\u2716 Found: Gluten, Dairy", banner());
        assertTrue(details().contains("wheat") && details().contains("milk"));
        assertEquals("Text - tap Live to scan again", view(a, "status").getText().toString());

        // The toggle shows the text as read, with hits painted by background spans; the first span
        // found must cover exactly "wheat".
        tap("Show the text that was read");
        Spanned read = (Spanned) view(a, "readText").getText();
        assertTrue(view(a, "readText").isShown());
        BackgroundColorSpan[] painted = read.getSpans(0, read.length(), BackgroundColorSpan.class);
        assertEquals("wheat", read.subSequence(read.getSpanStart(painted[0]), read.getSpanEnd(painted[0])).toString());

        // Clear brings back the starting prompt and hides the toggle, since there is no read text
        // left to show.
        tap("\u2716 Clear");
        assertEquals("Point the camera at an ingredient list.", banner());
        assertFalse(view(a, "readToggle").isShown());
    }

    @Test public void helpOpensItsDialog() throws Exception {
        tap("?");
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * launch(false) comes up with the camera refused, and the status still offers picture and
     * paste; after the grant, a new launch shows the live status.
     */
    @Test public void aRefusedCameraLeavesPictureAndPasteAndStartsOnceAllowed() throws Exception {
        a = Start.launch(false).get();
        assertEquals("Camera not allowed - you can still pick a picture or paste the text.", view(a, "status").getText().toString());
        shadowOf(Start.app()).grantPermissions(Manifest.permission.CAMERA);
        a = Start.launch(true).get();
        assertEquals("\u25CF Live - point at the ingredient list", view(a, "status").getText().toString());
    }

    /**
     * Each choice re-runs the check on the last pasted text without a new paste, and it is saved
     * at once in the prefs under "cats".
     */
    @Test public void choosingWhatToLookForChecksTheLastTextAgain() throws Exception {
        paste("Ingredients: wheat flour, milk powder, lecithin");
        tap("Dairy");
        assertEquals("\u2716 Found: Dairy", banner());
        assertEquals("dairy", a.getSharedPreferences("prefs", 0).getString("cats", null));
        // The text holds lecithin but not the word soy, so choosing Soy adds a "Check also" line
        // instead of a Found hit.
        tap("\uD83C\uDF31 Soy");
        assertEquals("\u2716 Found: Dairy\nCheck also: Soy", banner());
        // With both chips off nothing is chosen, so the banner asks for a choice instead of giving
        // a verdict.
        tap("\uD83E\uDD5B Dairy");
        tap("\uD83C\uDF31 Soy");
        assertEquals("Pick what to look for above.", banner());

        // 14 chips in rows: each starts where the row before it ends, none runs past the width.
        FlowLayout chips = (FlowLayout) Start.field(a, "chipFlow");
        assertEquals(14, chips.getChildCount());
        View last = chips.getChildAt(13);
        // The last chip sits lower than the first, which proves that at least one row break
        // happened.
        assertTrue(last.getTop() > chips.getChildAt(0).getTop());
        for (int i = 0; i < 14; i++) assertTrue(chips.getChildAt(i).getRight() <= chips.getWidth());
    }

    /**
     * Own words typed in Settings become a "My words" category that matches them in the pasted
     * text.
     */
    @Test public void settingsOwnWordsAndDairyParts() throws Exception {
        paste("Ingredients: soy lecithin, sesame, lactose, casein");
        tap("\u2699");
        type("soy, sesame");
        tap("Save");
        tap("\u2B50 My words");
        assertTrue(banner().contains("My words"));
        assertTrue(details().contains("soy") && details().contains("sesame"));

        // Saving empty words removes that chip again, leaving 14, and the choice falls back to
        // gluten and dairy.
        tap("\u2699");
        type("");
        tap("Save");
        assertEquals(14, ((FlowLayout) Start.field(a, "chipFlow")).getChildCount());
        assertEquals("gluten,dairy", a.getSharedPreferences("prefs", 0).getString("cats", null));

        // Turning off both lactose and casein is refused on save: both come back on and a toast
        // says why, so Dairy keeps at least one.
        tap("\u2699");
        tap("Lactose (milk sugar, whey)");
        tap("Casein (milk protein)");
        tap("Save");
        assertEquals("Dairy needs lactose or casein - both are on again.", ShadowToast.getTextOfLatestToast());
        assertTrue(details().contains("lactose") && details().contains("casein"));

        // With only lactose off, casein is still reported as a dairy hit.
        tap("\u2699");
        tap("Lactose (milk sugar, whey)");
        tap("Save");
        assertFalse(details().contains("lactose"));
        assertTrue(details().contains("casein"));
    }

    /**
     * The About dialog carries the version; without Swish installed, tapping donate only shows a
     * toast.
     */
    @Test public void aboutShowsTheTermsAndHandsDonationsOver() throws Exception {
        tap("\u24D8");
        assertTrue(Start.texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).contains("Version 1.0"));
        tap("Donate with Swish");
        assertEquals("Swish is not installed on this phone.", ShadowToast.getTextOfLatestToast());

        // Once the package exists, the intent is bound to it and carries the Swish link, with the
        // number in 46 form and the app name as the message.
        Start.install(Pay.SWISH_PKG);
        tap("Donate with Swish");
        Intent swish = shadowOf(Start.app()).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, swish.getPackage());
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605&msg=LabelCheck", swish.getDataString());

        // Vipps goes to this installed package, and the number is also put on the clipboard in +46
        // form.
        Start.install("dk.danskebank.mobilepay");
        tap("Donate with Vipps");
        assertEquals("dk.danskebank.mobilepay", shadowOf(Start.app()).getNextStartedActivity().getPackage());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+46701740612", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The terms come from License, with its contact placeholder filled in.
        tap("Terms of use");
        String terms = Start.texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder());
        assertTrue(terms.contains("Questions and reports: labelcheck@example.com"));
    }
}
