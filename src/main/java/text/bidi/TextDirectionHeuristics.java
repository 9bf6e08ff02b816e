package text.bidi;

import android.text.TextDirectionHeuristic;

/**
 * The heuristics BidiFormatter names, handed on to Android's. DEFAULT takes the first strong
 * character's direction and falls back to left-to-right.
 */
public final class TextDirectionHeuristics {
    public static final TextDirectionHeuristic DEFAULT = android.text.TextDirectionHeuristics.FIRSTSTRONG_LTR;
    public static final TextDirectionHeuristic LTR = android.text.TextDirectionHeuristics.LTR;
    public static final TextDirectionHeuristic RTL = android.text.TextDirectionHeuristics.RTL;

    private TextDirectionHeuristics() {
    }
}
