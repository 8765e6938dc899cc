/*
 * Hosts the app's root fragment and routes an incoming intent to a screen. getFragment creates an
 * AdActivity fragment and stores it. initData then compares the "arg0" extra with AppInterface
 * keys in turn and asks that stored fragment to start the matching screen, using "arg1" as an id
 * where a screen needs one. The back key goes either to a registered SearchWebFragmentBackListener
 * or to the base handling. Activity results are posted on EventBus for image crops and are
 * forwarded to an OrderPayFragment when it fills the sub content container.
 */
package com.ralrilia.filmfly.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.activity.BaseFragmentActivity;
import cn.com.dordaren.base.event.ImageMsg;
import cn.com.dordaren.base.util.MResource;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.receive.MessageReceiver;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.activity.HotMovieFragment;
import com.ralrilia.filmfly.film.activity.OrderPayFragment;
import com.ralrilia.filmfly.film.activity.WaitingCinemaFragment;
import com.ralrilia.filmfly.my.activity.MyOrderFragment;
import com.ralrilia.filmfly.my.activity.MyProfileFragment;
import com.ralrilia.filmfly.my.activity.MyRedFragment;
import com.ralrilia.filmfly.search.activity.SearchDetailFragment;
import com.ralrilia.filmfly.search.activity.SearchFragment;
import com.ralrilia.filmfly.search.activity.SearchWebFragmentBackListener;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

@SuppressLint("NewApi")
public class MainActivity extends BaseFragmentActivity {

	/**
	 * Root fragment created in getFragment. initData calls startFragment on it, so it must already
	 * be set when initData runs.
	 */
	private BaseFragment fragment;
	//推送
	private MessageReceiver mMessageRecevier;
	private Message pendingMessage = null;
	// While interception is on, the back key goes to backListener (SearchWebDetailFragment).
	private SearchWebFragmentBackListener backListener;
	private boolean interception;

	public void setBackListener(SearchWebFragmentBackListener listener) {
		backListener = listener;
	}

	public void setInterception(boolean intercept) {
		interception = intercept;
	}

	@Override
	public void onBackPressed() {
		// Both conditions must hold. With interception on but no listener registered, the key
		// still falls through to the base activity.
		if (interception && backListener != null) {
			backListener.onbackForward();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Asks for five runtime permissions under request code 1000. onRequestPermissionsResult
		// only delegates to super, so no code here reacts to a denial.
		requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void initData() {
		// arg0 selects the target screen. arg1 carries the id for the detail screens.
		String arg0 = getIntent().getStringExtra("arg0");
		String arg1 = getIntent().getStringExtra("arg1");
		// The root fragment must be attached before a deep link starts a screen from it.
		getSupportFragmentManager().executePendingTransactions();
		
		// Every branch returns once matched, so at most one screen starts. A null arg0, or one
		// that matches no key, starts nothing.
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.INDEX)) {
			fragment.startFragment(MainFragment.newInstance());
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.MOVIE_UPCOMING)) {
			fragment.startFragment(WaitingCinemaFragment.newInstance());
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.MOVIE_PLAYING)) {
			fragment.startFragment(HotMovieFragment.newInstance());
			return;
		}
		
		// Detail keys need arg1. Without it the branch still returns and nothing starts, rather
		// than trying later keys.
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.MOVIE_DETAIL)) {
			if (Utils.isNotNull(arg1)) {
				fragment.startFragment(HotMovieDetailFragment.newInstance(arg1));
			}
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.CINEMA_LIST)) {
			fragment.startFragment(CinemaFilmFragment.newInstance());
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.CINEMA_DETAIL)) {
			if (Utils.isNotNull(arg1)) {
				fragment.startFragment(CinemaFilmDetailFragment.newInstance(arg1));
			}
			return;
		}
		
		// This key is matched and consumed without starting any screen.
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.REVIEW_DETAIL)) {
			//TODO 该页面尚未做
			Utils.isNotNull(arg1);
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.COUPON)) {
			fragment.startFragment(MyRedFragment.newInstance());
			return;
		}
		
		// The point and event keys only show a toast and return.
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.POINT)) {
			//TODO 积分 还没有做
			Utils.showToast("开发中......");
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.EVENT_INDEX)) {
			//TODO 活动 还没有做
			Utils.showToast("开发中......");
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.EVENT_DETAIL)) {
			//TODO 活动 还没有做
			Utils.showToast("开发中......");
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.PROFILE)) {
			fragment.startFragment(MyProfileFragment.newInstance());
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.DISCOVER_INDEX)) {
			fragment.startFragment(SearchFragment.newInstance());
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.DISCOVER_DETAIL)) {
			if (Utils.isNotNull(arg1)) {
				// The second argument is passed as an empty string.
				fragment.startFragment(SearchDetailFragment.newInstance(arg1,""));
			}
			return;
		}
		
		if (Utils.isNotNull(arg0) && Utils.isEqual(arg0, AppInterface.ORDER)) {
			fragment.startFragment(MyOrderFragment.newInstance());
			return;
		}
	}

	@Override
	public void initComponent() {
	}

	@Override
	public void setListener() {
	}

	@Override
	public BaseFragment getFragment() {
		// Each call creates a new AdActivity fragment and replaces the stored reference that
		// initData uses.
		fragment = AdActivity.newInstance();
		return fragment;
	}

	@Override
	public void onBackPress() {
		// Exits the app when Utils.quickDoubleClick(1500) reports a quick repeat. Otherwise it
		// only shows a toast asking for another press.
		if (Utils.quickDoubleClick(1500)) {
			MApp.getInstance().exitApp();
		}else {
			Utils.showToast("再按一次退出系统!");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics SDK sees each resume and
		// pause of this activity.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle, PersistableBundle outPersistentState) {
		// Removes the support library's saved-fragments key from the persistable bundle before it
		// is stored.
		outPersistentState.remove("android:support:fragments");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Request 6709 with RESULT_OK wraps the result Intent in an ImageMsg and posts it on the
		// default EventBus. Any request finishing with result code 404 instead reads an error from
		// Crop and toasts its message.
		if (requestCode == 6709 && resultCode == RESULT_OK) {
			EventBus.getDefault().post(new ImageMsg(6709,result));
		}else if (resultCode == 404){
			Throwable throwable = Crop.getError(result);
			Toast.makeText(MainActivity.this,throwable.getMessage(),Toast.LENGTH_SHORT).show();
		}
		System.out.println("onActivityResult MAin");
		// Finds the fragment in the container whose id is resolved by name through MResource. Only
		// an OrderPayFragment there receives the result from this method.
		Fragment subFragment = getSupportFragmentManager().findFragmentById(MResource.getIdByName(this, "id", "base_sub_activity_content"));
		if (subFragment instanceof OrderPayFragment) {
			subFragment.onActivityResult(requestCode,resultCode,result);
		}
	}

}
