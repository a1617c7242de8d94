/*
 * Stores, for each code in the current user's preferences, which items to show in each category.
 * The data is a JSON object whose keys are category indices and whose values are List.toString
 * text.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import entry.ShowItemKeys;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ShowItemPrefs {

    private SharedPreferences prefs;

    public ShowItemPrefs(Context context) {
        this.prefs = PrefsHelper.getUserPreferences(context);
    }

    private static Set<String> parseStringSet(String str) {
        Set<String> set = new LinkedHashSet<>();
        if (!StringUtils.isEmpty(str)) {
            // Drops the first and last characters, which are the brackets from List.toString, then
            // splits on commas and trims: "[a, b]" gives {"a", "b"}. Note that "[]" gives a set
            // holding one empty string.
            String[] strings = str.substring(1, str.length() - 1).split(",");
            for (int j = 0; j < strings.length; j++) {
                strings[j] = strings[j].trim();
            }
            set.addAll(Arrays.asList(strings));
        }
        return set;
    }

    public Map<Integer, Collection<String>> getShowItems(String code) {
        String content = prefs.getString(code, null);
        if (!StringUtils.isEmpty(content)) {
            Map<Integer, Collection<String>> map = new LinkedHashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(content);
                // Only indices 0 to CATEGORIES.length - 1 are read, and other keys are ignored. A
                // JSON error keeps whatever was read so far.
                for (int i = 0; i < ShowItemKeys.CATEGORIES.length; i++) {
                    if (jsonObject.has(String.valueOf(i))) {
                        Set<String> stringSet = parseStringSet(jsonObject.getString(String.valueOf(i)));
                        if (!stringSet.isEmpty()) {
                            map.put(i, stringSet);
                        }
                    }
                }
            } catch (Exception ignore) {
            }
            return map;
        }
        // null means nothing is stored for the code. An empty map means content existed but
        // yielded no sets.
        return null;
    }

    public void saveShowItems(String spKey, Map<String, List<String>> showItemKeyMap) {
        try {
            JSONObject jsonObject = new JSONObject();
            Collection<String> keys = showItemKeyMap.keySet();
            for (String key : keys) {
                // Writing each list with toString produces the bracketed form that parseStringSet
                // expects.
                jsonObject.put(key, showItemKeyMap.get(key).toString());
            }
            String value = jsonObject.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(spKey, value);
            editor.apply();
        } catch (Exception ignore) {
        }
    }
}
