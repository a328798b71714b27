/*
 * Checks Pay's helpers, which need no screen. Phone numbers are turned into Swish's 46… form or
 * Vipps's +46… form, messages lose unsafe characters and are cut to 50, and Swish links are built
 * from both. It also checks License's text, read from the assets with its contact placeholder
 * filled.
 */
package app.labelcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pay's numbers, messages and links, and License's text. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * A leading 0, 0046 or +46 all become 46 followed by the number without its zero: "070-123 45
     * 67" gives "46701234567". A number that is too short gives an empty string, and so does a
     * null for Vipps.
     */
    @Test public void numbers() {
        assertEquals("46701234567", Pay.swishNumber("070-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("0046 70 123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("+46 70 123 45 67"));
        assertEquals("", Pay.swishNumber("070-123"));
        assertEquals("+46701234567", Pay.vippsNumber("070 123 45 67"));
        assertEquals("", Pay.vippsNumber(null));
    }

    /**
     * Angle brackets, quotes and backslashes are dropped, so "<3" keeps only its 3; a 60-character
     * message is cut to 50.
     */
    @Test public void messages() {
        assertEquals("Tack! 3 hej", Pay.cleanMessage("Tack! <3 \"hej\"\\"));
        assertEquals(50, Pay.cleanMessage("x".repeat(60)).length());
    }

    /**
     * Å is UTF-8 percent-encoded. A message that is empty once cleaned drops the msg parameter,
     * and a bad number gives no link at all.
     */
    @Test public void links() {
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Tack%20s%C3%A5", Pay.swishUrl("070-123 45 67", "Tack s\u00e5"));
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("070-123 45 67", "<>"));
        assertEquals("", Pay.swishUrl("123", "Tack"));
        // The data link carries the payee and the message as URL-encoded JSON, neither of them
        // editable.
        String data = Pay.swishDataUrl("070-123 45 67", "Tack");
        assertTrue(data.startsWith("swish://payment?data="));
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},\"message\":{\"value\":\"Tack\",\"editable\":false}}",
                Uri.decode(data.substring("swish://payment?data=".length())));
    }

    @Test public void licenseText() {
        String text = License.text(Start.app());
        assertTrue(text.contains("labelcheck@example.com"));
        assertFalse(text.contains("{CONTACT}"));
        // With no AssetManager the text comes back empty instead of an exception being thrown.
        assertEquals("", License.text(new ContextWrapper(Start.app()) {
            @Override public AssetManager getAssets() { return null; }
        }));
    }
}
