package cn.jiguang.d;

import android.content.Context;

public final class a_2 {

	// the application context, set when the DataProvider is created
	public static Context e_2;
}
