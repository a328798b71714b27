/*
 * Checks Finder.analyze on short texts through two helpers. find builds Options with the given
 * categories and default settings, and hits flattens the result into "cat:word:level" strings in
 * text order. The levels run from 0 for words stated as free or absent, through 1 for a
 * may-contain sentence and 2 for words such as oat, to 3 for a plain ingredient.
 */
package app.labelcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that every verdict rests on: Finder's levels, matches and options, and Terms' names. */
public class FinderTest {

    private static Finder.Result find(String text, String... cats) {
        Finder.Options o = new Finder.Options();
        o.cats.addAll(List.of(cats));
        return Finder.analyze(text, o);
    }

    /** The hits as "cat:word:level". */
    private static List<String> hits(Finder.Result r) {
        List<String> l = new ArrayList<>();
        for (Finder.Hit h : r.hits) l.add(h.cat + ":" + h.word + ":" + h.level);
        return l;
    }

    @Test public void levels() {
        // Wheat is reported at level 3 and oat at 2, each with the spelling found in the text.
        assertEquals(List.of("gluten:Wheat:3", "gluten:oat:2"), hits(find("Wheat flour, oat flakes.", "gluten")));
        // A trace sentence runs to the point, or to a blank line.
        assertEquals(List.of("dairy:milk:1", "dairy:milk:3"), hits(find("May contain milk. Skimmed milk.", "dairy")));
        // Both LF and CRLF blank lines end the trace sentence, so the cream after them is back at
        // level 3.
        assertEquals(List.of("dairy:milk:1", "dairy:cream:3"), hits(find("may contain milk\n\ncream", "dairy")));
        assertEquals(List.of("dairy:milk:1", "dairy:cream:3"), hits(find("may contain milk\r\n\r\ncream", "dairy")));
        // Hits follow text order, and each of the three ways of saying free of gives level 0.
        assertEquals(List.of("dairy:laktosfri:0", "dairy:lactose:0", "dairy:milk:0"),
                hits(find("laktosfri, lactose free, without milk", "dairy")));
        assertEquals(List.of("gluten:gluten:0"), hits(find("fri från gluten", "gluten")));
    }

    @Test public void phrasesAndExclusions() {
        Finder.Result r = find("yeast extract, modified starch", "msg", "gluten");
        assertEquals(List.of("msg:yeast extract:3", "gluten:modified starch:2"), hits(r));
        // start and end are character offsets with end exclusive: "yeast extract" spans 0 to 13.
        assertEquals(0, r.hits.get(0).start);
        assertEquals(13, r.hits.get(0).end);
        assertEquals(List.of(), hits(find("buckwheat, frost", "gluten", "dairy")));
        assertEquals(List.of("peanut:peanut:3"), hits(find("peanut butter", "dairy", "peanut")));
        assertEquals(List.of("dairy:cheddarost:3"), hits(find("cheddarost", "dairy")));
    }

    @Test public void tokensJoined() {
        // "E 621" is joined across its space into one term; "E 12" gives no hit.
        assertEquals(List.of("msg:E 621:3"), hits(find("E 621, E 12", "msg")));
        Finder.Result r = find("whe-\nat", "gluten");
        assertEquals(List.of("gluten:wheat:3"), hits(r));
        // A hyphen at a line break joins the two halves, and r.text holds the joined form.
        assertEquals("wheat", r.text);
        // One catch per category a token: "vetegluten" holds both "gluten" and "vete".
        assertEquals(List.of("gluten:vetegluten:3"), hits(find("vetegluten", "gluten")));
    }

    @Test public void dairyGroupsAndOwnWords() {
        Finder.Options o = new Finder.Options();
        o.cats.add("dairy");
        o.lactose = false;
        // With lactose off, lactose gives no hit while milk and casein still do.
        assertEquals(List.of("dairy:milk:3", "dairy:casein:3"), hits(Finder.analyze("milk, lactose, casein", o)));
        o.lactose = true;
        o.casein = false;
        assertEquals(List.of("dairy:milk:3", "dairy:lactose:3"), hits(Finder.analyze("milk, lactose, casein", o)));
        o.cats.clear();
        // Custom words are trimmed, an empty one is ignored, and " Sesam " matches the longer
        // token sesamfrö, which is reported under custom.
        o.custom = List.of(" Sesam ", "");
        assertEquals(List.of("custom:sesamfrö:3"), hits(Finder.analyze("sesamfrö", o)));
    }

    @Test public void enoughText() {
        assertFalse(find("E 472", "msg").enoughText());
        assertTrue(find("Ingredients: water", "msg").enoughText());
    }

    /**
     * An unknown key gets the key itself as its label and no emoji.
     */
    @Test public void termNames() {
        assertEquals("Dairy", Terms.label("dairy"));
        assertEquals("My words", Terms.label("custom"));
        assertEquals("xyz", Terms.label("xyz"));
        assertEquals("\uD83E\uDD5B", Terms.emoji("dairy"));
        assertEquals("\u2B50", Terms.emoji("custom"));
        assertEquals("", Terms.emoji("xyz"));
    }
}
