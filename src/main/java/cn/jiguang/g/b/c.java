/*
 * Typed SharedPreferences access. Reads choose the getter by a's type code and return null when
 * the key is absent, so callers can fall back to a default. Each write opens one editor, puts
 * every value whose type is known and commits synchronously, returning the commit result.
 */
package cn.jiguang.g.b;

import android.content.ContentValues;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// reads and writes typed values in SharedPreferences
public final class c {

	public static Serializable a(SharedPreferences prefs, String key, int type) {
		// Checking contains first tells a stored 0 or false apart from a missing key.
		if (!prefs.contains(key)) {
			return null;
		}
		switch (type) {
			case a.INT:
				return prefs.getInt(key, 0);
			case a.BOOLEAN:
				return prefs.getBoolean(key, false);
			case a.LONG:
				return prefs.getLong(key, 0L);
			case a.FLOAT:
				return prefs.getFloat(key, 0f);
			case a.STRING:
				return prefs.getString(key, null);
			case a.STRING_SET:
				// Copied into a new HashSet so callers never modify the set the preferences hold,
				// and so a.a classifies the result as STRING_SET.
				return new HashSet<String>(prefs.getStringSet(key, null));
			default:
				return null;
		}
	}

	public static <T extends Serializable> T a(SharedPreferences prefs, String key, T defValue) {
		// The type code comes from the default: for "fontsize" with default 18 it is INT, so a
		// stored 20 is returned, else 18. A null default gives code 0 and therefore returns null.
		Serializable value = a(prefs, key, a.a(defValue));
		return value == null ? defValue : (T) value;
	}

	public static boolean b(SharedPreferences prefs, String key, Serializable value) {
		SharedPreferences.Editor editor = prefs.edit();
		a(editor, key, value);
		// commit writes before returning, unlike apply, so the boolean reflects the write.
		return editor.commit();
	}

	public static boolean a(SharedPreferences prefs, a bundle) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, Serializable> en : bundle.a()) {
			a(editor, en.getKey(), en.getValue());
		}
		return editor.commit();
	}

	public static boolean a(SharedPreferences prefs, ContentValues values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, Object> en : values.valueSet()) {
			a(editor, en.getKey(), en.getValue());
		}
		return editor.commit();
	}

	/**
	 * A value of any other type, or null, is dropped without error.
	 */
	private static void a(SharedPreferences.Editor editor, String key, Object value) {
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof HashSet<?>) {
			editor.putStringSet(key, (Set<String>) value);
		}
	}
}
