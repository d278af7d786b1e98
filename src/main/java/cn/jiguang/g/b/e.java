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

	private static Map<String, e> f = new ConcurrentHashMap<String, e>();
	private static final Object g = new Object();
	private String c_3;
	private ContentResolver e;
	private SharedPreferences d_3;
	private final String b;

	// whether values are read and written through the DataProvider content provider
	public static Boolean a_3;

	private e(Context ctx, String name) {
		this.b = name;
		if (a_3 == null) {
			a_3 = a_2.b(ctx);
		}
		Context context;
		if (ctx != null) {
			context = ctx.getApplicationContext();
		} else {
			context = cn.jiguang.d.a_2.e_2;
		}
		if (context == null) {
			return;
		}
		c_3 = "content://" + context.getPackageName() + ".DataProvider/" + name;
		d_3 = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		e = context.getContentResolver();
	}

	public static e a(Context ctx, String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		e instance = f.get(name);
		if (instance == null) {
			synchronized (g) {
				instance = f.get(name);
				if (instance == null) {
					instance = new e(ctx, name);
					f.put(name, instance);
				}
			}
		}
		return instance;
	}

	private String b() {
		if (c_3 == null && cn.jiguang.d.a_2.e_2 != null) {
			c_3 = "content://" + cn.jiguang.d.a_2.e_2.getPackageName() + ".DataProvider/" + b;
		}
		return c_3;
	}

	private SharedPreferences c() {
		if (d_3 == null && cn.jiguang.d.a_2.e_2 != null) {
			d_3 = cn.jiguang.d.a_2.e_2.getSharedPreferences(b, Context.MODE_PRIVATE);
		}
		return d_3;
	}

	private a c(a bundle) {
		if (bundle == null || bundle.b() == 0) {
			return new a();
		}
		SharedPreferences prefs = c();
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

	private <T extends Serializable> T c(String key, T defValue) {
		SharedPreferences prefs = c();
		if (prefs != null) {
			return c.a(prefs, key, defValue);
		}
		return defValue;
	}

	private ContentResolver d() {
		if (e == null && cn.jiguang.d.a_2.e_2 != null) {
			e = cn.jiguang.d.a_2.e_2.getContentResolver();
		}
		return e;
	}

	private boolean d(a bundle) {
		SharedPreferences prefs = c();
		if (prefs != null) {
			return c.a(prefs, bundle);
		}
		return false;
	}

	private <T extends Serializable> boolean d(String key, T value) {
		SharedPreferences prefs = c();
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
			return c(bundle);
		}
		ContentResolver localResolver = d();
		String uri = b();
		if (localResolver == null || uri == null) {
			return c(bundle);
		}
		try {
			a retBundle = d.a(localResolver, uri, bundle);
			return retBundle;
		} catch (Throwable e) {
			return c(bundle);
		}
	}

	public final Serializable a(String key, int type) {
		SharedPreferences prefs = c();
		if (prefs != null) {
			return c.a(prefs, key, type);
		}
		return null;
	}

	public final <T extends Serializable> T a(String key, T defValue) {
		if (!a_3.booleanValue()) {
			return c(key, defValue);
		}
		ContentResolver localResolver = d();
		String uri = b();
		if (localResolver == null || uri == null) {
			return c(key, defValue);
		}
		try {
			Uri.Builder builder = Uri.parse(uri).buildUpon();
			builder.appendQueryParameter("key", key);
			builder.appendQueryParameter("type", String.valueOf(a.a(defValue)));
			Uri serviceUri = builder.build();
			String retvalue = localResolver.getType(serviceUri);
			if (retvalue != null) {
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
					return null;
				}
			}
		} catch (Throwable e) {
			return c(key, defValue);
		}
		return defValue;
	}

	public final boolean a() {
		SharedPreferences prefs = c();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			return editor.commit();
		}
		return false;
	}

	public final boolean a(ContentValues values) {
		SharedPreferences prefs = c();
		if (prefs != null) {
			return c.a(prefs, values);
		}
		return false;
	}

	public final boolean b(a bundle) {
		if (!a_3.booleanValue()) {
			return d(bundle);
		}
		ContentResolver localResolver = d();
		String uri = b();
		if (localResolver == null || uri == null) {
			return d(bundle);
		}
		try {
			boolean ret = d.b(localResolver, uri, bundle);
			return ret;
		} catch (Throwable e) {
			return d(bundle);
		}
	}

	public final <T extends Serializable> boolean b(String key, T defValue) {
		if (!a_3.booleanValue()) {
			return d(key, defValue);
		}
		ContentResolver localResolver = d();
		String uri = b();
		if (localResolver == null || uri == null) {
			return d(key, defValue);
		}
		try {
			boolean ret = d.a(localResolver, uri, key, defValue);
			return ret;
		} catch (Throwable e) {
			return d(key, defValue);
		}
	}
}
