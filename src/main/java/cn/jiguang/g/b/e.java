package cn.jiguang.g.b;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.g.a_2;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class e {

	/**
	 * Holds one instance per name; the concurrent map lets the first, unlocked lookup in
	 * a(Context,String) run safely alongside inserts.
	 */
	private static Map<String, e> instances = new ConcurrentHashMap<String, e>();
	private static final Object lock = new Object();
	private String providerUri;
	private ContentResolver resolver;
	private SharedPreferences prefs;
	private final String name;

	// whether values are read and written through the DataProvider content provider
	public static Boolean a_3;

	private e(Context ctx, String name) {
		this.name = name;
		// a_3 is only filled here while still null, so the first construction decides the route
		// for every instance unless a_3 is assigned elsewhere.
		if (a_3 == null) {
			a_3 = a_2.b(ctx);
		}
		Context context;
		if (ctx != null) {
			context = ctx.getApplicationContext();
		} else {
			context = cn.jiguang.d.a_2.e_2;
		}
		// With neither context available, all three fields stay null, and the lazy getters retry
		// from the global context on later calls.
		if (context == null) {
			return;
		}
		providerUri = "content://" + context.getPackageName() + ".DataProvider/" + name;
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		resolver = context.getContentResolver();
	}

	/**
	 * Returns null for a null or empty name. The second lookup inside the lock stops two threads
	 * from creating separate instances for one name. The context only matters on the first call
	 * for a given name.
	 */
	public static e a(Context ctx, String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		e instance = instances.get(name);
		if (instance == null) {
			synchronized (lock) {
				instance = instances.get(name);
				if (instance == null) {
					instance = new e(ctx, name);
					instances.put(name, instance);
				}
			}
		}
		return instance;
	}

	private String getProviderUri() {
		if (providerUri == null && cn.jiguang.d.a_2.e_2 != null) {
			providerUri = "content://" + cn.jiguang.d.a_2.e_2.getPackageName() + ".DataProvider/" + name;
		}
		return providerUri;
	}

	private SharedPreferences getPrefs() {
		if (prefs == null && cn.jiguang.d.a_2.e_2 != null) {
			prefs = cn.jiguang.d.a_2.e_2.getSharedPreferences(name, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * Each bundle entry maps a key to a default value, and the default's type code tells c.a how
	 * to read the key. Only keys with a non-null stored value are copied, so absent keys drop out.
	 * Without preferences, the input bundle of defaults is returned as is.
	 */
	private a readPrefs(a bundle) {
		if (bundle == null || bundle.b() == 0) {
			return new a();
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			a prefsBundle = new a();
			if (bundle != null) {
				for (Map.Entry<String, Serializable> en : bundle.a()) {
					String key = en.getKey();
					Serializable defaultValue = en.getValue();
					int type = a.a(defaultValue);
					Serializable value = c.a(prefs, key, type);
					if (value != null) {
						prefsBundle.a(key, value);
					}
				}
			}
			return prefsBundle;
		}
		return bundle;
	}

	private <T extends Serializable> T readPrefs(String key, T defValue) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return c.a(prefs, key, defValue);
		}
		return defValue;
	}

	private ContentResolver getResolver() {
		if (resolver == null && cn.jiguang.d.a_2.e_2 != null) {
			resolver = cn.jiguang.d.a_2.e_2.getContentResolver();
		}
		return resolver;
	}

	private boolean writePrefs(a bundle) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return c.a(prefs, bundle);
		}
		return false;
	}

	private <T extends Serializable> boolean writePrefs(String key, T value) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return c.b(prefs, key, value);
		}
		return false;
	}

	public final a a(a bundle) {
		if (bundle == null || bundle.b() == 0) {
			return new a();
		}
		if (!a_3.booleanValue()) {
			return readPrefs(bundle);
		}
		ContentResolver localResolver = getResolver();
		String uri = getProviderUri();
		if (localResolver == null || uri == null) {
			return readPrefs(bundle);
		}
		try {
			return d.a(localResolver, uri, bundle);
		} catch (Throwable e) {
			return readPrefs(bundle);
		}
	}

	public final Serializable a(String key, int type) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return c.a(prefs, key, type);
		}
		return null;
	}

	/**
	 * The provider is queried through getType, with the key and the default's type code as query
	 * parameters, and the returned string is parsed into the default's type. For example, a
	 * default of Integer 5 and a returned "12" give 12, while a null reply gives 5. A parse
	 * failure is caught and falls back to the preferences.
	 */
	public final <T extends Serializable> T a(String key, T defValue) {
		if (!a_3.booleanValue()) {
			return readPrefs(key, defValue);
		}
		ContentResolver localResolver = getResolver();
		String uri = getProviderUri();
		if (localResolver == null || uri == null) {
			return readPrefs(key, defValue);
		}
		try {
			Uri.Builder builder = Uri.parse(uri).buildUpon();
			builder.appendQueryParameter("key", key);
			builder.appendQueryParameter("type", String.valueOf(a.a(defValue)));
			Uri serviceUri = builder.build();
			String retvalue = localResolver.getType(serviceUri);
			if (retvalue != null) {
				// With a null default, the raw string is cast to T.
				if (defValue == null) {
					return (T) retvalue;
				}
				if (defValue instanceof Integer) {
					return (T) Integer.valueOf(retvalue);
				} else if (defValue instanceof Boolean) {
					return (T) Boolean.valueOf(retvalue);
				} else if (defValue instanceof Long) {
					return (T) Long.valueOf(retvalue);
				} else if (defValue instanceof Float) {
					return (T) Float.valueOf(retvalue);
				} else if (defValue instanceof String) {
					return (T) retvalue;
				} else if (defValue instanceof HashSet<?>) {
					// sets are not passed back through the provider
					return null;
				} else {
					// Types other than those listed yield null rather than the default.
					return null;
				}
			}
		} catch (Throwable e) {
			return readPrefs(key, defValue);
		}
		return defValue;
	}

	/**
	 * Clears every key in the local preferences only, never through the provider; commit writes
	 * synchronously and reports success.
	 */
	public final boolean a() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			return editor.commit();
		}
		return false;
	}

	public final boolean a(ContentValues values) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return c.a(prefs, values);
		}
		return false;
	}

	public final boolean b(a bundle) {
		if (!a_3.booleanValue()) {
			return writePrefs(bundle);
		}
		ContentResolver localResolver = getResolver();
		String uri = getProviderUri();
		if (localResolver == null || uri == null) {
			return writePrefs(bundle);
		}
		try {
			return d.b(localResolver, uri, bundle);
		} catch (Throwable e) {
			return writePrefs(bundle);
		}
	}

	/**
	 * Despite its name, defValue is the value that gets stored.
	 */
	public final <T extends Serializable> boolean b(String key, T defValue) {
		if (!a_3.booleanValue()) {
			return writePrefs(key, defValue);
		}
		ContentResolver localResolver = getResolver();
		String uri = getProviderUri();
		if (localResolver == null || uri == null) {
			return writePrefs(key, defValue);
		}
		try {
			return d.a(localResolver, uri, key, defValue);
		} catch (Throwable e) {
			return writePrefs(key, defValue);
		}
	}
}
