/*
 * Exercises the camera features of MainActivity from end to end with Start's helpers. Each test
 * gets a fresh activity with the camera granted and its picture property set to a label picture.
 * advance drives the clock so recognition runs, and tap presses views by their shown text.
 * tearDown clears the property so it does not leak into later tests.
 */
package app.labelcheck;

import static app.labelcheck.Start.advance;
import static app.labelcheck.Start.tap;
import static app.labelcheck.Start.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import androidx.camera.view.CameraController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Live scanning, Freeze, torch, the magnifier and a picked picture, read by the Tesseract stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private ActivityController<MainActivity> app;
    private MainActivity a;

    @Before public void setUp() throws Exception {
        System.setProperty("labelcheck.camera", "stubs/pictures/label.png");
        // Port 1 on the loopback address: the update fetch fails, and an automatic check that
        // fails shows nothing.
        Cfg.updateUrl = "http://127.0.0.1:1/version.json";
        app = Start.launch(true);
        a = app.get();
    }

    @After public void tearDown() { System.clearProperty("labelcheck.camera"); }

    private String banner() throws Exception { return view(a, "banner").getText().toString(); }

    private float zoom() throws Exception {
        return ((CameraController) Start.field(a, "cam")).getZoomState().getValue().getLinearZoom();
    }

    @Test public void liveFramesAreReadAndFreezeKeepsTheVerdict() throws Exception {
        advance(1000);
        assertEquals("\u25CF Live - reading", view(a, "status").getText().toString());
        assertEquals("\u2716 Found: Gluten, Dairy", banner());

        tap("\u23F8 Freeze");
        // The camera now sees a plain picture, but while frozen the old verdict must stay.
        System.setProperty("labelcheck.camera", "stubs/pictures/plain.png");
        advance(2000);
        assertEquals("\u2716 Found: Gluten, Dairy", banner());
        tap("\u25B6 Live");
        // Back on live, the plain picture gives a verdict with no hits.
        advance(2000);
        assertEquals("\u2714 Nothing found for: Gluten, Dairy", banner());

        // The same label turns the torch on, and a second tap turns it off.
        tap("\uD83D\uDCA1");
        assertTrue((boolean) Start.field(a, "torch"));
        tap("\uD83D\uDCA1");
        assertTrue(!(boolean) Start.field(a, "torch"));
    }

    @Test public void theMagnifierZoomsAndSwitchesItselfOff() throws Exception {
        tap("\uD83D\uDD0D Magnifier");
        assertEquals(0.4f, zoom(), 0.001f);
        // The slider progress is the linear zoom in percent: 0.4 shows as 40.
        assertEquals(40, ((SeekBar) Start.field(a, "zoomBar")).getProgress());
        assertTrue(!view(a, "banner").isShown());
        Start.slide(70);
        assertEquals(0.7f, zoom(), 0.02f);
        advance(5000);
        // After 5 s the countdown reads 1:5x.
        assertTrue(view(a, "magInfo").getText().toString().startsWith("Magnifier - back to search in 1:5"));
        // 5 s plus 115 s makes 120 s, when the magnifier turns itself off with a toast and the
        // zoom returns to 0.
        advance(115000);
        assertEquals("Magnifier off - back to looking for ingredients.", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, zoom(), 0f);
        assertTrue(view(a, "banner").isShown());

        tap("\uD83D\uDD0D Magnifier");
        // Pausing also ends the magnifier at once, without waiting for the timer.
        app.pause();
        assertTrue(view(a, "banner").isShown());
        assertEquals(0f, zoom(), 0f);
    }

    @Test public void aPickedPictureIsReadAndFreezes() throws Exception {
        System.clearProperty("labelcheck.camera");
        tap("\uD83D\uDDBC Picture");
        // The Picture tap started one activity, the chooser that Start.pick looks for.
        List<Intent> started = List.of(shadowOf(Start.app()).getNextStartedActivity());
        Start.pick(a, started, new File("stubs/pictures/oats.png"));
        assertEquals("\u26A0 Check: Gluten, Dairy", banner());
        assertEquals("Picture - tap Live to scan again", view(a, "status").getText().toString());
        assertTrue((boolean) Start.field(a, "frozen"));

        // A JSON file given as the picture yields the read-error toast; none.png yields the
        // open-error toast instead.
        Start.pick(a, started, new File("stubs/server/current.json"));
        assertEquals("Could not read that picture.", ShadowToast.getTextOfLatestToast());
        Start.pick(a, started, new File("stubs/pictures/none.png"));
        assertEquals("Could not open that picture.", ShadowToast.getTextOfLatestToast());
    }
}
