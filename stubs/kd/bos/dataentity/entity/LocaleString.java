/*
 * Stand-in for the host platform's text in several languages: language to text. This build has
 * one language.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final String LANGUAGE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANGUAGE, value);
    }

    public static LocaleString fromMap(Map<String, String> texts) {
        LocaleString copy = new LocaleString();
        copy.putAll(texts);
        return copy;
    }

    /** The text in this build's language, else the first one given. */
    public String getLocaleValue() {
        return containsKey(LANGUAGE) || isEmpty() ? get(LANGUAGE) : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
