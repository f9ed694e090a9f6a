// Stand-in for the host platform's multi-language text: holds the text of the current language.
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString implements ILocaleString {

    /**
     * This stub holds a single text, while the platform's class keeps one text per language.
     */
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) other).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
