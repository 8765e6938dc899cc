package com.ralrilia.filmfly.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.base.entity.Version;
import com.ralrilia.filmfly.base.update.UpdateInstance;
import com.ralrilia.filmfly.base.update.UpdateManager;

/**
 * 检查更新：服务器的版本比已安装的新时，通过 UpdateManager 提示下载
 */
public class CheckVersionTool {

	private Context mContext;
	/** UpdateInstance.UpdateType 的序号：0 启动时检查，1 手动检查 */
	private int mType;

	public CheckVersionTool(Context context, int type) {
		mContext = context;
		mType = type;
	}

	public void checkVersion(Version version) {
		if (version != null && isNewer(version)) {
			String apkName = "FilmFly_" + (Utils.isNull(version.getVersion_name()) ? version.getVersion_code()
					: version.getVersion_name()) + ".apk";
			new UpdateManager(mContext).showNoticeDialog(version.getTitle(), version.getContent(),
					version.getUrl(), apkName);
		} else if (mType == UpdateInstance.UpdateType.MANUAL_UPGRADE.ordinal()) {
			Utils.showToast("当前已是最新版本");
		}
	}

	/**
	 * 有 version_code 时比较 versionCode，否则按 "." 分段比较 versionName
	 */
	private boolean isNewer(Version version) {
		PackageInfo info;
		try {
			info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (Utils.isNotNull(version.getVersion_code())) {
			return parseSegment(version.getVersion_code()) > info.versionCode;
		}
		if (Utils.isNull(version.getVersion_name()) || info.versionName == null) {
			return false;
		}
		String[] server = version.getVersion_name().split("\\.");
		String[] local = info.versionName.split("\\.");
		for (int i = 0; i < Math.max(server.length, local.length); i++) {
			int s = i < server.length ? parseSegment(server[i]) : 0;
			int l = i < local.length ? parseSegment(local[i]) : 0;
			if (s != l) {
				return s > l;
			}
		}
		return false;
	}

	/** 取分段开头的数字部分，没有数字时按 0 处理 */
	private static int parseSegment(String segment) {
		String digits = segment.trim().replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
