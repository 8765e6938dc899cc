package cn.com.dordaren.base.util;

import android.content.Context;

/**
 * 按名称取应用的资源 id，例如 getIdByName(context, "layout", "base_fragment")
 */
public class MResource {

	/**
	 * Returns 0 when the app has no resource of that type and name.
	 */
	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
