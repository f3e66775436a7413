/*
 * Stand-in for the business platform's resource manager: the stand-in runs in one language, so a resource is its
 * given text.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /** The current user's language; the stand-in runs in one language. */
    public static String getLanguage() {
        return "zh_CN";
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }

    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
