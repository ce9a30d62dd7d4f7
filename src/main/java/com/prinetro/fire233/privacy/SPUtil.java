/*
 * Keeps values in the private share_data preferences file, picking the typed accessor by the
 * runtime class of the value or default. Long and Boolean keep their types, and anything else is
 * read as a string and written as its String.valueOf text.
 */
package com.prinetro.fire233.privacy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in one preferences file, stored and read back by the type of the value or default.
 */
public class SPUtil {
    private static final String FILE_NAME = "share_data";

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        }
        // Any default other than a Long or a Boolean takes the string path.
        return sp.getString(key, (String) defaultObject);
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            // A null object is stored as the text "null".
            editor.putString(key, String.valueOf(object));
        }
        // commit writes synchronously, so a get right after sees the new value.
        editor.commit();
    }
}
