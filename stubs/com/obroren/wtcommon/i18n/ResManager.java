// Stand-in for the common library's com.obroren.wtcommon.i18n.ResManager, which can't be had here:
// a small working replacement holding only the members this project calls.
package com.obroren.wtcommon.i18n;

import java.util.Locale;

public class ResManager {
    /** The product's own texts are in English. */
    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * The locale the program runs in; a language the product's own texts are in resolves to the
     * default locale.
     */
    public static Locale getLocale() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage().equals(DEFAULT_LOCALE.getLanguage()) ? DEFAULT_LOCALE : locale;
    }

    public static Locale getDefaultLocale() {
        return DEFAULT_LOCALE;
    }
}
