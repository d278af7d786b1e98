/*
 * Serves named settings stores to other components through ContentProvider calls. The store name
 * is the URI's last path segment. getType reads one value, with key and type code taken from query
 * parameters, and returns it as a string. update writes a ContentValues. query, insert and delete
 * do nothing.
 */
package cn.jiguang.g.b;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;

// serves e's settings to every process of the app at content://<package>.DataProvider/<name>
public class DataProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Keeps the application context in a static field for code that has no context of its own.
		cn.jiguang.d.a_2.e_2 = getContext().getApplicationContext();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		e store = e.a(getContext(), uri.getLastPathSegment());
		if (store == null) {
			return null;
		}
		// The type parameter must be one of a's codes; if it is missing or not a number, parseInt
		// throws NumberFormatException.
		Serializable value = store.a(uri.getQueryParameter("key"), Integer.parseInt(uri.getQueryParameter("type")));
		// The value travels as a string, so d parses it back by its default's type; for a set this
		// is the set's toString.
		return value == null ? null : String.valueOf(value);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		e store = e.a(getContext(), uri.getLastPathSegment());
		// Reports one row on a committed write, and zero if the store is missing or the commit
		// fails.
		return store != null && store.a(values) ? 1 : 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
