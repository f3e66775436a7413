/*
 * Stand-in for the business platform's resource manager: returns the given text, with {0}-style arguments filled in.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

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
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }
}
