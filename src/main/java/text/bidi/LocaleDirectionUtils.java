package text.bidi;

import android.text.TextUtils;

import java.util.Locale;

final class LocaleDirectionUtils {
    private LocaleDirectionUtils() {
    }

    /**
     * 0 for a left-to-right locale, 1 for a right-to-left one.
     */
    static int getLayoutDirection(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
