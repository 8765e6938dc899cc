/*
 * Shows a modal dialog with a spinning progress bar above a centered line of text, building the
 * views in code instead of from a layout. newInstance stores the cancel flag in the arguments, and
 * onCreate applies it to the dialog. onCreateView builds the views and then applies any text
 * already given. setAlert can therefore be called before or after the view exists, because the
 * text waits in mAlert until the TextView is there.
 */
package cn.com.dordaren.base.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载框：一个转圈的进度条和一行提示文字，视图在代码中生成。
 */
public class LoadingFragment extends DialogFragment {

	private TextView mAlertTxt;
	private String mAlert;

	public static LoadingFragment newInstance(boolean canCancel) {
		LoadingFragment fragment = new LoadingFragment();
		Bundle args = new Bundle();
		args.putBoolean("can_cancel", canCancel);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading the flag from the arguments rather than from a field keeps it when the system
		// recreates the fragment, because the arguments are restored; the fragment must be created
		// through newInstance.
		setCancelable(getArguments().getBoolean("can_cancel"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// 16dp converted to pixels, for example 48 px on a screen with density 3.0.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(getActivity()));
		mAlertTxt = new TextView(getActivity());
		mAlertTxt.setGravity(Gravity.CENTER);
		layout.addView(mAlertTxt);
		// Applies text that setAlert stored before the TextView existed.
		showAlert();
		return layout;
	}

	/**
	 * 设置提示文字；视图未建好时先保存，建好后显示
	 */
	public void setAlert(String alert) {
		mAlert = alert;
		if (mAlertTxt != null) {
			showAlert();
		}
	}

	private void showAlert() {
		mAlertTxt.setText(mAlert);
		// Null or empty text hides the line, leaving only the spinner.
		mAlertTxt.setVisibility(mAlert == null || mAlert.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
