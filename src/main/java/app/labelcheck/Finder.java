package app.labelcheck;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds rule terms in label text and grades each catch as FREE, TRACE, MAYBE or CONTAINS.
 */
final class Finder {

    // The four hit levels, lowest first.
    static final int FREE = 0, TRACE = 1, MAYBE = 2, CONTAINS = 3;

    /**
     * Filled once from Terms.DATA in its order, and that order decides which term wins when
     * several in one category match the same token.
     */
    private static final List<Term> TERMS = new ArrayList<>();
    private static final String[] TRACE_TRIGGERS = {
        "kan innehalla", "spar av", "may contain", "traces of",
        "kan inneholde", "kan indeholde", "kann spuren", "tillverkas i",
        "framstalls i", "produced in a", "manufactured in a", "processed in a",
        "made in a", "same factory", "samma fabrik", "hanteras i"
    };
    private static final String[] FREE_REST = {"fri", "free", "frei"};
    private static final String[] NEG_BEFORE = {"utan", "without", "uten", "uden", "ohne", "sans"};

    static {
        for (String row : Terms.DATA) {
            // Fields are category|level|mode|text|exclusions|group. The -1 limit keeps trailing
            // empty fields, and a row needs at least four fields.
            String[] p = row.split("\\|", -1);
            Term t = new Term();
            t.cat = p[0];
            // Only "C" gives CONTAINS; any other level code becomes MAYBE.
            t.level = p[1].equals("C") ? CONTAINS : MAYBE;
            t.mode = p[2].charAt(0);
            // Term text is folded like the label, so rows may use capitals and accents.
            t.text = fold(p[3]);
            // Phrase words are split on single spaces, and each must be the prefix of one
            // consecutive token.
            if (t.mode == 'P') t.words = t.text.split(" ");
            if (p.length > 4 && !p[4].isEmpty()) {
                for (String n : p[4].split(",")) {
                    n = fold(n.trim());
                    // An entry starting with "^" rejects the catch when the previous token equals
                    // it; other entries reject it when found in the token.
                    if (n.startsWith("^")) t.notPrev.add(n.substring(1));
                    else t.notIn.add(n);
                }
            }
            // A missing group becomes 'D', which is on whenever lactose or casein is on.
            t.group = (p.length > 5 && !p[5].isEmpty()) ? p[5].charAt(0) : 'D';
            TERMS.add(t);
        }
    }

    /** Fold case and strip accents: ä→a å→a ö→o é→e and so on. */
    static String fold(String s) {
        // Each char maps to exactly one char, so the folded string keeps the input's length and
        // offsets. tokenize and traceMask index both strings with the same numbers.
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            switch (c) {
                case 'à': case 'á': case 'â': case 'ä': case 'å': case 'æ': c = 'a'; break;
                case 'ç': c = 'c'; break;
                case 'è': case 'é': case 'ê': case 'ë': c = 'e'; break;
                case 'í': case 'î': case 'ï': c = 'i'; break;
                case 'ñ': c = 'n'; break;
                case 'ò': case 'ó': case 'ô': case 'ö': case 'ø': c = 'o'; break;
                case 'ù': case 'ú': case 'ü': c = 'u'; break;
                case '’': c = '\''; break;   // a curly apostrophe and a straight one are the same
            }
            b.append(c);
        }
        return b.toString();
    }

    // ---- catches ----

    static final class Hit {
        final String cat;          // category id, or "custom"
        final String word;         // the part of the text to highlight
        final int level;           // FREE, TRACE, MAYBE or CONTAINS
        /**
         * Offsets into Result.text, end exclusive.
         */
        final int start, end;

        Hit(String cat, String word, int level, int start, int end) {
            this.cat = cat; this.word = word; this.level = level; this.start = start; this.end = end;
        }
    }

    static final class Result {
        String text = "";
        final List<Hit> hits = new ArrayList<>();
        /**
         * Counts letters inside tokens only.
         */
        int letters;

        /** The worst level found in this category, or -1 if there is nothing. */
        int worst(String cat) {
            int w = -1;
            for (Hit h : hits) if (h.cat.equals(cat) && h.level > w) w = h.level;
            return w;
        }

        int worstAll() {
            int w = -1;
            for (Hit h : hits) if (h.level > w) w = h.level;
            return w;
        }

        /**
         * Needs at least 12 letters, and "E 472" alone gives 1.
         */
        boolean enoughText() { return letters >= 12; }
    }

    /** Which categories are switched on, and your own list. */
    static final class Options {
        Set<String> cats = new LinkedHashSet<>();
        boolean lactose = true, casein = true;
        List<String> custom = new ArrayList<>();
    }

    static Result analyze(String raw, Options o) {
        Result r = new Result();
        // Join a word hyphenated at the line end: "laktos-\nfritt" is one word.
        String text = raw == null ? "" : raw.replace("-\r\n", "").replace("-\n", "");
        // Hit offsets refer to this joined text, not to raw.
        r.text = text;
        String f = fold(text);
        List<Tok> toks = tokenize(text, f);
        for (Tok t : toks) for (int i = 0; i < t.orig.length(); i++)
            if (Character.isLetter(t.orig.charAt(i))) r.letters++;

        // Indexed by char offset, which is the same in f and text.
        boolean[] trace = traceMask(f);

        for (int ti = 0; ti < toks.size(); ti++) {
            Tok tok = toks.get(ti);
            Set<String> doneCats = new LinkedHashSet<>();   // one catch per category and token
            for (Term t : TERMS) {
                if (!o.cats.contains(t.cat)) continue;
                // Dairy terms are also gated by their group letter.
                if (t.cat.equals("dairy") && !groupOn(t.group, o)) continue;
                int at = matchAt(t, toks, ti);
                if (at < 0) continue;
                if (doneCats.contains(t.cat + ":" + ti)) continue;
                // Only the first matching term in TERMS order makes a catch for its category on
                // this token.
                doneCats.add(t.cat + ":" + ti);
                // at is the last token of the catch, so for a phrase it lies past ti.
                add(r, t.cat, t, toks, ti, at, trace, f, t.text);
            }
            // Your own words are checked regardless of the categories -- if you have put in a word, it counts.
            for (String c : o.custom) {
                // Custom words are matched inside one folded token, so an entry with a space never
                // matches. Each matching entry adds its own hit.
                String cf = fold(c.trim());
                if (cf.isEmpty()) continue;
                if (tok.f.contains(cf)) add(r, "custom", null, toks, ti, ti, trace, f, cf);
            }
        }
        return r;
    }

    /**
     * 'L' follows lactose and 'K' follows casein; any other group is on if either is.
     */
    private static boolean groupOn(char g, Options o) {
        if (g == 'L') return o.lactose;
        if (g == 'K') return o.casein;
        return o.lactose || o.casein;
    }

    /** Does the rule match with its word starting at token ti? Returns the last token. */
    private static int matchAt(Term t, List<Tok> toks, int ti) {
        Tok tok = toks.get(ti);
        String w = tok.f;
        String prev = ti > 0 ? toks.get(ti - 1).f : "";
        // The "^" exclusions apply in every mode and compare with the whole previous token.
        for (String n : t.notPrev) if (prev.equals(n)) return -1;
        switch (t.mode) {
            // X: token equals the term; B: starts with it; E: ends with it; P: phrase; anything
            // else: contains it.
            case 'X':
                if (!w.equals(t.text)) return -1;
                break;
            case 'B':
                if (!w.startsWith(t.text)) return -1;
                break;
            case 'E':
                if (!w.endsWith(t.text)) return -1;
                // In mode E an exclusion must equal the whole token, and the general check below
                // is skipped.
                for (String n : t.notIn) if (w.equals(n)) return -1;
                return ti;
            case 'P':
                // A phrase running past the last token cannot match.
                if (ti + t.words.length > toks.size()) return -1;
                for (int k = 0; k < t.words.length; k++)
                    if (!toks.get(ti + k).f.startsWith(t.words[k])) return -1;
                return ti + t.words.length - 1;
            default:
                if (!w.contains(t.text)) return -1;
        }
        for (String n : t.notIn) if (w.contains(n)) return -1;
        return ti;
    }

    private static void add(Result r, String cat, Term t, List<Tok> toks,
                            int from, int to, boolean[] trace, String f, String termText) {
        Tok first = toks.get(from), last = toks.get(to);
        // Custom words have no term and start at CONTAINS.
        int level = t == null ? CONTAINS : t.level;
        // A stated absence beats a trace sentence.
        if (isFree(toks, from, to, termText, t != null && t.mode == 'P')) level = FREE;
        else if (first.start < trace.length && trace[first.start]) level = TRACE;
        // A phrase hit spans from its first token to its last, including the text between them.
        r.hits.add(new Hit(cat, r.text.substring(first.start, last.end), level, first.start, last.end));
    }

    /** Is it actually said somewhere that the thing is not there: "gjord på laktosfri mjölk". */
    private static boolean isFree(List<Tok> toks, int from, int to, String term, boolean phrase) {
        // FREE if the same token goes on with fri/free/frei ("laktosfri"), or the next token is
        // fri/fritt/free/frei. It is also FREE after utan/without etc., or in "fri från X".
        // Comparisons use folded words, so "från" is "fran".
        Tok a = toks.get(from);
        if (!phrase) {
            // Only the first occurrence is looked at, and phrases skip this because their text has
            // spaces.
            int idx = a.f.indexOf(term);
            if (idx >= 0) {
                String rest = a.f.substring(idx + term.length());
                for (String s : FREE_REST) if (rest.startsWith(s)) return true;
            }
        }
        if (to + 1 < toks.size()) {
            String n = toks.get(to + 1).f;
            for (String s : FREE_REST) if (n.equals(s) || n.equals(s + "tt")) return true;
        }
        if (from > 0) {
            String p = toks.get(from - 1).f;
            for (String s : NEG_BEFORE) if (p.equals(s)) return true;
            if ((p.equals("from") || p.equals("fran") || p.equals("fra") || p.equals("von"))
                && from > 1) {
                String pp = toks.get(from - 2).f;
                if (pp.equals("free") || pp.equals("fri") || pp.equals("frei") || pp.equals("fritt"))
                    return true;
            }
        }
        return false;
    }

    // ---- words and trace sentences ----

    private static final class Tok {
        String f;          // the folded word
        String orig;       // as it was in the original
        int start, end;
    }

    private static List<Tok> tokenize(String text, String f) {
        // A token is a run of letters and digits, and start and end index both text and f.
        List<Tok> out = new ArrayList<>();
        int i = 0, n = text.length();
        while (i < n) {
            if (!Character.isLetterOrDigit(text.charAt(i))) { i++; continue; }
            int s = i;
            while (i < n && Character.isLetterOrDigit(text.charAt(i))) i++;
            Tok t = new Tok();
            t.start = s; t.end = i;
            t.orig = text.substring(s, i);
            t.f = f.substring(s, i);
            out.add(t);
        }
        // An "e" followed, after at most one character, by a 3-4 digit number is joined
        // into a single E-number token: "E 472" becomes "e472".
        List<Tok> merged = new ArrayList<>();
        for (int k = 0; k < out.size(); k++) {
            Tok t = out.get(k);
            if (t.f.equals("e") && k + 1 < out.size()) {
                Tok d = out.get(k + 1);
                // A gap of at most one char, as in "E 472" or "E-472", is joined, since "E472" is
                // already one token. Only 3-4 digits join, so "E 12" stays apart.
                if (d.start - t.end <= 1 && d.f.length() >= 3 && d.f.length() <= 4 && isDigits(d.f)) {
                    Tok m = new Tok();
                    m.start = t.start; m.end = d.end;
                    m.orig = text.substring(m.start, m.end);
                    m.f = "e" + d.f;
                    merged.add(m);
                    // Skip the digits token just joined.
                    k++;
                    continue;
                }
            }
            merged.add(t);
        }
        return merged;
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }

    /** The characters in the folded text that stand in a "may contain"-sentence. */
    private static boolean[] traceMask(String f) {
        // One extra slot keeps the index f.length() in range.
        boolean[] m = new boolean[f.length() + 1];
        // Triggers are searched in folded text, so they must be lowercase and accent-free.
        for (String trig : TRACE_TRIGGERS) {
            int from = 0, at;
            while ((at = f.indexOf(trig, from)) >= 0) {
                int end = at;
                // The sentence runs to the point, or to a blank line.
                while (end < f.length()) {
                    char c = f.charAt(end);
                    // A point ends the sentence only before whitespace or at the end, so "1.5"
                    // does not end it. A blank line is two '\n' in a row, or "\n\r\n" in Windows text.
                    if ((c == '.' && (end + 1 >= f.length() || Character.isWhitespace(f.charAt(end + 1))))
                        || (c == '\n' && (f.startsWith("\n", end + 1) || f.startsWith("\r\n", end + 1)))) break;
                    end++;
                }
                for (int k = at; k < end && k < m.length; k++) m[k] = true;
                // Overlapping sentences only mark chars again and never unmark any.
                from = at + trig.length();
            }
        }
        return m;
    }

    private static final class Term {
        String cat, text;
        int level;
        char mode, group;
        String[] words;
        List<String> notIn = new ArrayList<>(), notPrev = new ArrayList<>();
    }
}
