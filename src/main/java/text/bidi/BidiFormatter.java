package text.bidi;

import android.text.SpannableStringBuilder;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Utility class for formatting BiDi text in the UI.
 *
 * Text whose directionality differs from the context is wrapped in embedding
 * characters (LRE or RLE, followed by PDF), and LRM/RLM marks may be added
 * before and after it so that it does not "stick" to the surrounding text.
 */
public final class BidiFormatter {
    /**
     * Directionality of a piece of text.
     */
    private static final int DIR_LTR = -1;
    /**
     * The scanners return DIR_LTR, DIR_RTL, or 0 when no strong direction is found.
     */
    private static final int DIR_RTL = 1;

    /**
     * A builder for BidiFormatter.
     *
     * <p>The context direction is taken from the default locale; the default text
     * direction heuristic is used and {@link BidiFormatter#isStereoReset} is on.
     */
    public static final class Builder {
        private boolean isRtl;
        private int flags;
        private TextDirectionHeuristic direction;

        /**
         * Constructor for the default locale.
         */
        public Builder() {
            setDefaults(isRtlLocale(Locale.getDefault()));
        }

        /**
         * Returns a RTL instance or a LTR instance based on boolean input.
         */
        private static BidiFormatter instanceFor(boolean isRtl) {
            return isRtl ? rtlInstance : ltrInstance;
        }

        /**
         * Initialize: use the given context direction, the default direction and stereo reset.
         */
        private void setDefaults(boolean rtlContext) {
            isRtl = rtlContext;
            direction = defaultDirection;
            flags = FLAG_STEREO_RESET;
        }

        /**
         * @return A shared LTR or RTL instance if the default settings are used, otherwise a new
         * instance.
         */
        public BidiFormatter build() {
            // The shared instance is returned only while flags and heuristic still equal the
            // defaults. The heuristic is compared by reference.
            if (flags == FLAG_STEREO_RESET && direction == defaultDirection) {
                return instanceFor(isRtl);
            }
            return new BidiFormatter(isRtl, flags, direction);
        }
    }

    /**
     * Flag for inserting a directional mark before the wrapped text.
     */
    private static final int FLAG_STEREO_RESET = 2;

    /**
     * This field must stay declared above ltrInstance and rtlInstance. Static fields initialize in
     * order, and moving it below them would hand them a null direction.
     */
    static final TextDirectionHeuristic defaultDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;

    /**
     * LRM (U+200E) and RLM (U+200F) are the marks that keep wrapped text from joining the
     * surrounding text.
     */
    private static final String ltrMark = Character.toString('\u200e');

    private static final String rtlMark = Character.toString('\u200f');


    static final BidiFormatter ltrInstance = new BidiFormatter(false,
            FLAG_STEREO_RESET,
            defaultDirection);
    static final BidiFormatter rtlInstance = new BidiFormatter(true, FLAG_STEREO_RESET,
            defaultDirection);



    private final boolean isRtlContext;
    private final int flags;
    private final TextDirectionHeuristic direction;

    BidiFormatter(boolean isRtlContext, int flags, TextDirectionHeuristic direction) {
        this.isRtlContext = isRtlContext;
        this.flags = flags;
        this.direction = direction;
    }

    /**
     * Returns the entry directionality of a char sequence (DIR_LTR, DIR_RTL or 0), treating it
     * as plain text.
     */
    private static int getEntryDirection(CharSequence str) {
        // The scanner runs with isHtml false, so tags and entities count as ordinary characters.
        return new DirectionalityScanner(str, false).getEntryDirectionality();
    }

    /**
     * Returns the exit directionality of a char sequence (DIR_LTR, DIR_RTL or 0), treating it
     * as plain text.
     */
    private static int getExitDirection(CharSequence str) {
        return new DirectionalityScanner(str, false).getExitDirectionality();
    }

    /**
     * Returns an instance
     *
     * @return the default BidiFormatter instance
     */
    public static BidiFormatter getInstance() {
        return new BidiFormatter.Builder().build();
    }


    /**
     * Returns whether the layout direction of the locale is right-to-left.
     */
    static boolean isRtlLocale(Locale locale) {
        return (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * In an LTR context this returns LRM if the text is RTL or ends in RTL. The RTL context is the
     * mirror case with RLM. Otherwise the result is empty.
     */
    private String markAfter(CharSequence str, TextDirectionHeuristic heuristic) {
        // unicodeWrap passes the fixed LTR or RTL heuristic, so isRtl here repeats the direction
        // it already found.
        final boolean isRtl = heuristic.isRtl(str, 0, str.length());
        if (!isRtlContext && (isRtl || getExitDirection(str) == DIR_RTL)) {
            return ltrMark;
        } else if (isRtlContext && (!isRtl || getExitDirection(str) == DIR_LTR)) {
            return rtlMark;
        } else {
            return "";
        }
    }

    /**
     * Returns the LRM in an LTR context if str is RTL or starts with strong RTL text, the RLM in
     * an RTL context if str is LTR or starts with strong LTR text, otherwise the empty string.
     */
    private String markBefore(CharSequence str, TextDirectionHeuristic heuristic) {
        final boolean isRtl = heuristic.isRtl(str, 0, str.length());
        if (!isRtlContext && (isRtl || getEntryDirection(str) == DIR_RTL)) {
            return ltrMark;
        } else if (isRtlContext && (!isRtl || getEntryDirection(str) == DIR_LTR)) {
            return rtlMark;
        } else {
            return "";
        }
    }

    /**
     * @return true if a mark (LRM or RLM) is inserted before the text on each unicodeWrap call
     *         with isolate set to true.
     */
    public boolean isStereoReset() {
        return (flags & FLAG_STEREO_RESET) != 0;
    }

    /**
     * Wraps the input using the text direction heuristic of this instance, as if
     * {@link #unicodeWrap(CharSequence, TextDirectionHeuristic, boolean)} was invoked with
     * isolate set to true.
     *
     * @param input Input CharSequence.
     * @return Wrapped output CharSequence that should be used to embed the input data in the text.
     */
    public CharSequence unicodeWrapDefault(CharSequence input) {
        return unicodeWrap(input, direction, true);
    }

    /**
     * @return Wrapped output CharSequence that should be used to embed the input data in a text
     *         flow of the context's directionality. The input is treated as plain text. If
     *         isolate is true, directional marks are added around the text as needed.
     */
    public CharSequence unicodeWrap(CharSequence input, TextDirectionHeuristic heuristic,
            boolean isolate) {
        // Null input returns null; the input is never wrapped.
        if (input == null) {
            return null;
        }
        final boolean isRtl = heuristic.isRtl(input, 0, input.length());
        SpannableStringBuilder result = new SpannableStringBuilder();

        // The mark before needs both stereo reset and isolate, while the mark after needs only
        // isolate.
        if (isStereoReset() && isolate) {
            // gets orientation
            result.append(markBefore(input, (isRtl) ? TextDirectionHeuristics.RTL
                    : TextDirectionHeuristics.LTR));
        }
        // scope of current input string
        if (isRtl != isRtlContext) {
            // An embedding is added only when the text's direction differs from the context. For
            // example, a Hebrew word in an LTR context with the default instance becomes LRM, RLE,
            // word, PDF, LRM.
            result.append(isRtl ? '\u202b' : '\u202a'); // RLE or LRE
            result.append(input);
            result.append('\u202c'); // PDF
        } else {
            result.append(input);
        }

        if (isolate) {
            result.append(markAfter(input, (isRtl) ? TextDirectionHeuristics.RTL
                    : TextDirectionHeuristics.LTR));
        }

        return result;
    }

    /**
     * Helper class for accessing the underlying text, character by character, either in a forward
     * or backward direction, with built-in logic for skipping over HTML tags and entities. The
     * results it returns are Unicode BiDi types (Character.DIRECTIONALITY_LEFT_TO_RIGHT etc).
     */
    private static class DirectionalityScanner {
        /**
         * Directionality of chars below 0x700 is cached once at class load. Higher chars are
         * looked up on every call.
         */
        private static final byte[] directionalityTable = new byte[0x700];

        static {
            for (int i = 0; i < directionalityTable.length; ++i) {
                directionalityTable[i] = Character.getDirectionality(i);
            }
        }

        private final CharSequence text;
        private final boolean isHtml;
        private final int length;
        private int position;
        private char lastChar;

        DirectionalityScanner(CharSequence text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
            this.length = text.length();
        }

        private static byte getCharDirectionality(char e) {
            // This works on a single char. Surrogate pairs are handled before it is called.
            return (e < 0x700) ? directionalityTable[e] : Character.getDirectionality(e);
        }

        /**
         * Skips backward over an HTML entity ending at ';', looking for the opening '&amp;'.
         */
        private byte skipEntityBackward() {
            // The whole entity counts as whitespace. If ';' or the start of text comes before '&',
            // position is restored and the ';' alone counts as neutral.
            final int initialPos = position;

            while (position > 0) {
                lastChar = text.charAt(--position);
                if (lastChar == '&') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == ';') {
                    break;
                }
            }

            position = initialPos;
            lastChar = ';';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        /**
         * Skips forward over an HTML entity, up to and including the ';'.
         */
        private byte skipEntityForward() {
            // This consumes up to and including ';', or to the end of text if there is none, and
            // always reports whitespace.
            while (position < length && (lastChar = text.charAt(position++)) != ';') {
            }
            return Character.DIRECTIONALITY_WHITESPACE;
        }

        /**
         * Skips backward over an HTML tag ending at '&gt;', looking for the opening '&lt;'
         * (skipping single- or double-quoted substrings).
         */
        private byte skipTagBackward() {
            // Quoted strings are skipped so that a '<' inside an attribute value does not end the
            // tag. If no '<' is found, position is restored and the '>' counts as neutral.
            final int initialPos = position;

            while (position > 0) {
                lastChar = text.charAt(--position);
                if (lastChar == '<') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == '>') {
                    break;
                }
                if (lastChar == '"' || lastChar == '\'') {  // for handling quoted attribute
                    char q = lastChar;
                    while (position > 0) {
                        lastChar = text.charAt(--position);
                        if (lastChar == q) {
                            break;
                        }
                    }
                }
            }

            position = initialPos;
            lastChar = '>';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        /**
         * Skips forward over an HTML tag up to the closing '&gt;' (skipping single- or
         * double-quoted substrings).
         */
        private byte skipTagForward() {
            // Quoted attribute values are skipped here as well. An unclosed tag restores position,
            // and the '<' counts as neutral.
            final int initialPos = position;

            while (position < length) {
                lastChar = text.charAt(position++);
                if (lastChar == '>') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == '"' || lastChar == '\'') {  // for handling quoted attribute
                    char q = lastChar;
                    while (position < length) {
                        lastChar = text.charAt(position++);
                        if (lastChar == q) {
                            break;
                        }
                    }
                }
            }

            position = initialPos;
            lastChar = '<';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        /**
         * Steps back to the previous character (or code point) and returns its directionality.
         */
        byte previousDirectionality() {
            // Requires position > 0. A low surrogate steps back over its whole code point.
            lastChar = text.charAt(position - 1);
            if (Character.isLowSurrogate(lastChar)) {
                int codePoint = Character.codePointBefore(text, position);
                position -= Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }

            --position;
            byte dir = getCharDirectionality(lastChar);
            if (isHtml) {
                if (lastChar == '>') {
                    dir = skipTagBackward();
                } else if (lastChar == ';') {
                    dir = skipEntityBackward();
                }
            }
            return dir;
        }

        /**
         * Advances to the next character (or code point) and returns its directionality.
         */
        byte nextDirectionality() {
            // Requires position < length. A high surrogate advances over its whole code point.
            lastChar = text.charAt(position);
            if (Character.isHighSurrogate(lastChar)) {
                int codePoint = Character.codePointAt(text, position);
                position += Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }

            ++position;
            byte dir = getCharDirectionality(lastChar);
            if (isHtml) {
                if (lastChar == '<') {
                    dir = skipTagForward();
                } else if (lastChar == '&') {
                    dir = skipEntityForward();
                }
            }
            return dir;
        }

        /**
         * Resets the scanner and returns the entry directionality (DIR_LTR, DIR_RTL or 0).
         */
        int getEntryDirectionality() {
            // Scans forward through embedding marks until the first text character. Strong text at
            // level 0 decides at once; otherwise the scan records that text's level and stops.
            position = 0;
            int embeddingLevel = 0;
            int embeddingLevelDir = 0;
            int firstNonEmptyEmbeddingLevel = 0;
            while (position < length && firstNonEmptyEmbeddingLevel == 0) {
                switch (nextDirectionality()) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                        if (embeddingLevel == 0) {
                            // found the entry directionality
                            return DIR_LTR;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                        if (embeddingLevel == 0) {
                            // found the entry directionality
                            return DIR_RTL;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
                        break;
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        ++embeddingLevel;
                        embeddingLevelDir = DIR_LTR;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        ++embeddingLevel;
                        embeddingLevelDir = DIR_RTL;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        --embeddingLevel;
                        embeddingLevelDir = 0;
                        break;
                    default:
                        // At level 0, weak and neutral characters keep the scan going. Inside an
                        // embedding, they stop it like strong text.
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                }
            }

            if (firstNonEmptyEmbeddingLevel == 0) {
                // no text outside of embeddings with a defined directionality
                return 0;
            }
            if (embeddingLevelDir != 0) {
                // the first text is inside an embedding of known direction
                return embeddingLevelDir;
            }

            // look back for the embedding that starts the first text
            while (position > 0) {
                // Walking back, PDFs raise the level so closed inner embeddings are passed over.
                // The opener at the recorded level gives the answer. For example, RLE LRE PDF x
                // gives DIR_RTL.
                switch (previousDirectionality()) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
                            return DIR_LTR;
                        }
                        --embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
                            return DIR_RTL;
                        }
                        --embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        ++embeddingLevel;
                        break;
                    default:
                        break;
                }
            }
            return 0;  // reached the beginning of the string without finding directionality
        }

        /**
         * Resets the scanner and returns the exit directionality (DIR_LTR, DIR_RTL or 0).
         */
        int getExitDirectionality() {
            // Scans backward from the end. Strong text at level 0 decides. Otherwise the opener of
            // the embedding holding the last text decides. For example, x RLE a PDF gives DIR_RTL
            // even though "a" is LTR.
            position = length;
            int embeddingLevel = 0;
            int lastNonEmptyEmbeddingLevel = 0;
            while (position > 0) {
                switch (previousDirectionality()) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                        if (embeddingLevel == 0) {
                            // found the exit directionality
                            return DIR_LTR;
                        }
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                        if (embeddingLevel == 0) {
                            // found the exit directionality
                            return DIR_RTL;
                        }
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
                        break;
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                            return DIR_LTR;
                        }
                        --embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                            return DIR_RTL;
                        }
                        --embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        ++embeddingLevel;
                        break;
                    default:
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                }
            }
            return 0;  // reached the beginning of the string without finding directionality
        }
    }
}
