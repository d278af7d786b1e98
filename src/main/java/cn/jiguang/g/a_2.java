package cn.jiguang.g;

import android.content.Context;

public final class a_2 {

	// whether the app declares the DataProvider for <package>.DataProvider
	public static boolean b(Context ctx) {
		if (ctx == null) {
			return false;
		}
		return ctx.getPackageManager().resolveContentProvider(ctx.getPackageName() + ".DataProvider", 0) != null;
	}
}
