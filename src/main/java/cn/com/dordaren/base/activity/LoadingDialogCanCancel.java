package cn.com.dordaren.base.activity;

/**
 * 加载框是否可以取消
 */
public interface LoadingDialogCanCancel {

	/**
	 * @return true 加载框可以被返回键取消
	 */
	boolean setCanCancel();
}
