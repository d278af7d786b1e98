/*
 * Holds key-to-Serializable values in a HashMap and maps a value's class to a type code from 1 to
 * 6. c and d use these codes, and they form the DataProvider's type query parameter.
 */
package cn.jiguang.g.b;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// a bundle of typed values
public final class a {

	public static final int INT = 1;
	public static final int BOOLEAN = 2;
	public static final int LONG = 3;
	public static final int FLOAT = 4;
	public static final int STRING = 5;
	public static final int STRING_SET = 6;

	/**
	 * Putting an existing key replaces its value.
	 */
	private final HashMap<String, Serializable> a = new HashMap<String, Serializable>();

	public final Set<Map.Entry<String, Serializable>> a() {
		return a.entrySet();
	}

	public final int b() {
		return a.size();
	}

	public final void a(String key, Serializable value) {
		a.put(key, value);
	}

	// the type code of a value, 0 for none of the stored types
	public static int a(Serializable value) {
		// Checks exact boxed classes: Integer 5 gives 1, a Double gives 0, and only HashSet counts
		// as a string set, so any other Set gives 0.
		if (value instanceof Integer) {
			return INT;
		} else if (value instanceof Boolean) {
			return BOOLEAN;
		} else if (value instanceof Long) {
			return LONG;
		} else if (value instanceof Float) {
			return FLOAT;
		} else if (value instanceof String) {
			return STRING;
		} else if (value instanceof HashSet<?>) {
			return STRING_SET;
		}
		return 0;
	}
}
