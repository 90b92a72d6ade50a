/*
 * Holds a list of locales behind one e_2 implementation picked by create from the platform level:
 * LocaleListAdapter over an android LocaleList on API 24 and later, d_2 over the raw array below
 * that. get, equals, hashCode and toString all delegate to it.
 */
package app.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import app.locale.d_2;
import app.locale.e_2;

public final class LocaleListWrapper {
    /**
     * Built through create, so it takes the same platform branch as any other list.
     */
    private static final LocaleListWrapper EMPTY = create(new Locale[0]);
    private e_2 impl;

    private LocaleListWrapper(e_2 impl) {
        this.impl = impl;
    }

    public static LocaleListWrapper create(Locale... locales) {
        return Build.VERSION.SDK_INT >= 24 ? fromLocaleList(new LocaleList(locales)) : new LocaleListWrapper(new d_2(locales));
    }

    /**
     * Splits on "-" first, then "_", and keeps at most three parts: "en-US" gives language en and
     * country US, "de_DE_x" adds variant x, and "fr" is taken whole as a language. The -1 limit
     * keeps trailing empty parts, so "en-" gives an empty country.
     */
    static Locale parseLanguageTag(String tag) {
        String[] split;
        if (tag.contains("-")) {
            split = tag.split("-", -1);
        } else if (!tag.contains("_")) {
            return new Locale(tag);
        } else {
            split = tag.split("_", -1);
        }
        if (split.length > 2) {
            return new Locale(split[0], split[1], split[2]);
        }
        if (split.length > 1) {
            return new Locale(split[0], split[1]);
        }
        if (split.length == 1) {
            return new Locale(split[0]);
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + tag + "]");
    }

    public static LocaleListWrapper fromLocaleList(LocaleList localeList) {
        return new LocaleListWrapper(new LocaleListAdapter(localeList));
    }

    public Locale get(int i) {
        return this.impl.get(i);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof LocaleListWrapper) && this.impl.equals(((LocaleListWrapper) obj).impl);
    }

    @Override
    public int hashCode() {
        return this.impl.hashCode();
    }

    @Override
    public String toString() {
        return this.impl.toString();
    }
}
