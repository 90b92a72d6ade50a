/*
 * Backs e_2 with a platform LocaleList from API 24: get, hashCode and toString pass straight to
 * the list, a() returns the list itself, and equals compares it with the other object's a()
 * result, expecting that object to implement e_2.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

import app.locale.e_2;

final class LocaleListAdapter implements e_2 {
    private final LocaleList list;

    LocaleListAdapter(LocaleList localeList) {
        this.list = localeList;
    }

    @Override
    public Object a() {
        return this.list;
    }

    @Override
    public boolean equals(Object obj) {
        return this.list.equals(((e_2) obj).a());
    }

    @Override
    public Locale get(int i) {
        return this.list.get(i);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String toString() {
        return this.list.toString();
    }
}
