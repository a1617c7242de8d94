/*
 * Reads and writes typed values in three SharedPreferences files: an app-wide file named after the
 * package, one per book name and username, and one per book name, username and numeric id.
 * readPreference and writePreference choose the typed getter or putter from the runtime class of
 * the default or the value.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.util.Arrays;
import java.util.Set;


public final class PrefsHelper {

    public static SharedPreferences getDefaultPreferences(Context context) {
        // Uses the package name plus "_preferences", the name Android gives its default preference
        // file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static <T> T getDefaultValue(Context context, String key, T def) {
        return readPreference(getDefaultPreferences(context), key, def);
    }

    public static <T> void putDefaultValue(Context context, String key, T value) {
        writePreference(getDefaultPreferences(context), key, value);
    }

    public static SharedPreferences getBookPreferences(Context context, int bookId) {
        // The file name joins book name, username and id with no separator: book "B", user "u" and
        // id 7 give "Bu7".
        return context.getSharedPreferences(BaseApplication.getBookName() + BaseApplication.getUsername() + bookId, Context.MODE_PRIVATE);
    }

    public static <T> T getBookValue(Context context, int bookId, String key, T def) {
        return readPreference(getBookPreferences(context, bookId), key, def);
    }

    public static <T> void putBookValue(Context context, int bookId, String key, T value) {
        writePreference(getBookPreferences(context, bookId), key, value);
    }

    public static SharedPreferences getUserPreferences(Context context) {
        return context.getSharedPreferences(BaseApplication.getBookName() + BaseApplication.getUsername(), Context.MODE_PRIVATE);
    }

    public static <T> T getUserValue(Context context, String key, T def) {
        return readPreference(getUserPreferences(context), key, def);
    }

    public static <T> void putUserValue(Context context, String key, T value) {
        writePreference(getUserPreferences(context), key, value);
    }

    public static <T> T readPreference(SharedPreferences sp, String key, T def) {
        // The default's runtime class picks the getter, so a null default matches no branch and
        // throws. The stored value must also have that same type for the getter to read it.
        if (def instanceof Integer) {
            return (T) (Integer) sp.getInt(key, (Integer) def);
        } else if (def instanceof Float) {
            return (T) (Float) sp.getFloat(key, (Float) def);
        } else if (def instanceof Boolean) {
            return (T) (Boolean) sp.getBoolean(key, (Boolean) def);
        } else if (def instanceof Long) {
            return (T) (Long) sp.getLong(key, (Long) def);
        } else if (def instanceof String) {
            return (T) sp.getString(key, (String) def);
        } else if (def instanceof String[]) {
            // A String[] default is turned into a LinkedHashSet, and the value comes back as a
            // Set, so T must accept a Set here.
            return (T) sp.getStringSet(key, new java.util.LinkedHashSet<>(Arrays.asList((String[]) def)));
        } else if (def instanceof Set) {
            return (T) sp.getStringSet(key, (Set<String>) def);
        } else {
            throw new IllegalArgumentException("not support type");
        }
    }

    public static <T> void writePreference(SharedPreferences sp, String key, T value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, value.toString());
        } else if (String[].class.isInstance(value)) {
            editor.putStringSet(key, new java.util.LinkedHashSet<>(Arrays.asList((String[]) value)));
        }
        // apply writes asynchronously: a read straight after sees the new value in memory, but the
        // file may not yet be on disk.
        editor.apply();
    }

    /** The app-wide (default) preference, e.g. the server address "neturladd". */
    public static <T> T getGlobalSpValue(Context context, String key, T def) {
        return getDefaultValue(context, key, def);
    }

    /** The current user's own preference (per book and username). */
    public static <T> T getPrivateSpValue(Context context, String key, T def) {
        return getUserValue(context, key, def);
    }

    /** The current user's preference for one bill type. */
    public static <T> T getPersonalBillSpValue(Context context, int orderTypeId, String key, T def) {
        // The bill type id takes the place of the book id in the file name.
        return getBookValue(context, orderTypeId, key, def);
    }
}
