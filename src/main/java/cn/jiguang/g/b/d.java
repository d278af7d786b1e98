/*
 * Reads and writes a's typed values across processes through a ContentResolver and the
 * DataProvider. The read fills a bundle whose values serve as defaults by calling getType once per
 * key, parses each reply back to its default's type and leaves out keys with no reply. The result
 * can therefore hold fewer keys than the input, and callers must fall back to defaults. Both
 * writes go through update and return true when the provider reports at least one row.
 */
package cn.jiguang.g.b;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.Serializable;
import java.util.Map;

// reads and writes typed values through the DataProvider
public final class d {

	public static a a(ContentResolver resolver, String uri, a bundle) {
		a retBundle = new a();
		for (Map.Entry<String, Serializable> en : bundle.a()) {
			Serializable defValue = en.getValue();
			Uri serviceUri = Uri.parse(uri).buildUpon()
					.appendQueryParameter("key", en.getKey())
					.appendQueryParameter("type", String.valueOf(a.a(defValue)))
					.build();
			// getType is used as a read channel: the provider returns the stored value as a
			// string, or null if it is absent.
			String retvalue = resolver.getType(serviceUri);
			if (retvalue == null) {
				continue;
			}
			if (defValue instanceof Integer) {
				retBundle.a(en.getKey(), Integer.valueOf(retvalue));
			} else if (defValue instanceof Boolean) {
				// Boolean.valueOf yields false for any string other than "true", ignoring case.
				retBundle.a(en.getKey(), Boolean.valueOf(retvalue));
			} else if (defValue instanceof Long) {
				retBundle.a(en.getKey(), Long.valueOf(retvalue));
			} else if (defValue instanceof Float) {
				retBundle.a(en.getKey(), Float.valueOf(retvalue));
			} else if (defValue instanceof String) {
				retBundle.a(en.getKey(), retvalue);
			}
			// sets are not passed back through the provider
		}
		return retBundle;
	}

	public static boolean b(ContentResolver resolver, String uri, a bundle) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Serializable> en : bundle.a()) {
			a(values, en.getKey(), en.getValue());
		}
		// The DataProvider answers 1 on a committed write, so a result above zero means success.
		return resolver.update(Uri.parse(uri), values, null, null) > 0;
	}

	public static boolean a(ContentResolver resolver, String uri, String key, Serializable value) {
		ContentValues values = new ContentValues();
		a(values, key, value);
		return resolver.update(Uri.parse(uri), values, null, null) > 0;
	}

	/**
	 * A null value also reaches the throw, since no instanceof check matches it. A bundle holding
	 * a set throws before update is called, so nothing of that bundle is written.
	 */
	private static void a(ContentValues values, String key, Serializable value) {
		if (value instanceof Integer) {
			values.put(key, (Integer) value);
		} else if (value instanceof Boolean) {
			values.put(key, (Boolean) value);
		} else if (value instanceof Long) {
			values.put(key, (Long) value);
		} else if (value instanceof Float) {
			values.put(key, (Float) value);
		} else if (value instanceof String) {
			values.put(key, (String) value);
		} else {
			// a set does not go into ContentValues: e then writes it directly
			throw new IllegalArgumentException("unsupported type for " + key);
		}
	}
}
