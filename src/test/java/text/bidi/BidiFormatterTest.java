/*
 * Checks that wrapping adds direction marks only when the text's direction differs from the
 * context. The context comes from the default locale, so each test sets it and restoreLocale puts
 * it back.
 */
package text.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.TextDirectionHeuristics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BidiFormatterTest {
    private static final String HEBREW = "\u05e9\u05dc\u05d5\u05dd";
    /**
     * Captured when the test instance is built, before any test changes the locale.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void wrapsTextAgainstAnLtrContext() {
        Locale.setDefault(Locale.US);
        BidiFormatter formatter = BidiFormatter.getInstance();
        // RTL text in an LTR context is embedded with RLE and PDF and flanked by LRM marks.
        assertEquals("\u200e\u202b" + HEBREW + "\u202c\u200e", formatter.unicodeWrapDefault(HEBREW).toString());
        assertEquals("abc", formatter.unicodeWrapDefault("abc").toString());
        // Forcing the LTR heuristic makes the text match the context, so nothing is added.
        assertEquals(HEBREW, formatter.unicodeWrap(HEBREW, TextDirectionHeuristics.LTR, false).toString());
        assertNull(formatter.unicodeWrapDefault(null));
    }

    @Test
    public void wrapsTextAgainstAnRtlContext() {
        Locale.setDefault(new Locale("he"));
        BidiFormatter formatter = new BidiFormatter.Builder().build();
        // A he locale gives an RTL context, so LTR text gets LRE and PDF inside RLM marks.
        assertEquals("\u200f\u202aabc\u202c\u200f", formatter.unicodeWrapDefault("abc").toString());
        // Text matching the context gets no marks even with the last argument true.
        assertEquals(HEBREW, formatter.unicodeWrap(HEBREW, TextDirectionHeuristics.RTL, true).toString());
    }
}
