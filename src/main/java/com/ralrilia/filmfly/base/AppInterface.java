/*
 * Holds the server's endpoint addresses and the constants that requests, pages and events share.
 * When the class first initializes, four static fields read their strings from resources through
 * BaseApp. Each endpoint method then joins that fixed base address with a "module/method" path.
 * getParams starts every request's parameter map with the app key. jumpFragment turns a message's
 * page name and parameters into a fragment and opens it through the fragment passed in. Every
 * field is final, and nothing changes after the class has initialized.
 */
package com.ralrilia.filmfly.base;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.app.BaseApp;
import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.film.activity.CinemaFilmDetailFragment;
import com.ralrilia.filmfly.film.activity.CinemaFilmFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.activity.HotMovieFragment;
import com.ralrilia.filmfly.film.activity.WaitingCinemaFragment;
import com.ralrilia.filmfly.main.MainFragment;
import com.ralrilia.filmfly.my.activity.MyOrderFragment;
import com.ralrilia.filmfly.my.activity.MyProfileFragment;
import com.ralrilia.filmfly.my.activity.MyRedFragment;
import com.ralrilia.filmfly.my.entity.Custom;
import com.ralrilia.filmfly.my.entity.Message;
import com.ralrilia.filmfly.my.entity.Params;
import com.ralrilia.filmfly.search.activity.SearchDetailFragment;
import com.ralrilia.filmfly.search.activity.SearchFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务端接口地址与公用常量。
 * 服务器地址、app_key、client_secret 和游客 passport 是设置，写在 res/values/config.xml
 * (server_url, app_key, client_secret, member_passport)，类加载时通过 BaseApp 读出一次，
 * 所以 BaseApp.onCreate 之后才能使用本类。接口地址 = 服务器地址 + "模块/方法"。
 */
public class AppInterface {

	/**
	 * Java runs these four initializers, in declaration order, the first time a method of this
	 * class or one of these fields is used. If BaseApp.getInstance or getString throws then, the
	 * class is marked as failed, and every later use in the process throws NoClassDefFoundError.
	 */
	private static final String BASE_URL = setting(R.string.server_url);

	/** 客户端标识，每个请求的 app_key */
	public static final String APP_KEY = setting(R.string.app_key);
	/** 签名密钥 (sign1 的 key=，pubInit 的 sign) */
	public static final String CLIENT_SECRET = setting(R.string.client_secret);
	/** 未登录时 pubInit 使用的游客 passport */
	public static final String MEMBER_PASSPORT = setting(R.string.member_passport);
	public static final String DEVICE_OS = "android";
	/** ret_code 为 0 但 data 是数组(没有数据)时，客户端自己设的 ret_code */
	public static final String NO_DATA = "-1";

	/** 页面名称：广告位、推送、消息里的 page，MainActivity 的 arg0 */
	public static final String INDEX = "index";
	/**
	 * jumpFragment compares the incoming page with these values through Utils.isEqual, which is
	 * case-sensitive and does not trim, so "Index" or "index " matches nothing. As compile-time
	 * constants, they are copied into other classes without initializing this one.
	 */
	public static final String MOVIE_PLAYING = "movie_playing";
	public static final String MOVIE_UPCOMING = "movie_upcoming";
	public static final String MOVIE_DETAIL = "movie_detail";
	public static final String CINEMA_LIST = "cinema_list";
	public static final String CINEMA_DETAIL = "cinema_detail";
	public static final String REVIEW_DETAIL = "review_detail";
	public static final String COUPON = "coupon";
	public static final String POINT = "point";
	public static final String EVENT_INDEX = "event_index";
	public static final String EVENT_DETAIL = "event_detail";
	public static final String PROFILE = "profile";
	public static final String DISCOVER_INDEX = "discover_index";
	public static final String DISCOVER_DETAIL = "discover_detail";
	public static final String ORDER = "order";

	/** EventBus 消息编号，与 1、2、3、2006 等直接写在代码里的编号不同 */
	public static final int MSG_INDEX = 1001;
	/**
	 * A new code must not reuse 1001-1005 or any number written inline elsewhere, or two kinds of
	 * message would carry the same msg value.
	 */
	public static final int MSG_MOVIE_UPCOMING = 1002;
	public static final int MSG_MOVIE_PLAYING = 1003;
	public static final int MSG_CINEMA_LIST = 1004;
	public static final int MSG_DISCOVER_INDEX = 1005;

	/** 短信验证码用途 (memberCode 的 service_id) */
	public static final String PHONE_YZM_LOGIN = "login";
	/**
	 * The values, not the names, are what gets sent: CHANGE_PHONE_CODE is "change_mobile_new",
	 * NEW_CHANGE_PHONE_CODE is "change_mobile_old", and REGIST_CODE is a different value from
	 * PHONE_YZM_REGISTER.
	 */
	public static final String PHONE_YZM_REGISTER = "register";
	public static final String REGIST_CODE = "register2";
	public static final String BIND_PHONE_CODE = "bind_mobile";
	public static final String CHANGE_PHONE_CODE = "change_mobile_new";
	public static final String NEW_CHANGE_PHONE_CODE = "change_mobile_old";
	public static final String FIND_PHONE_CODE = "find_pwd";
	public static final String THREE_BIND_PHONE = "third_bind";

	/**
	 * Only the four static fields above call this, so each setting is read once, at class
	 * initialization, and later configuration changes do not alter it.
	 */
	private static String setting(int resId) {
		return BaseApp.getInstance().getString(resId);
	}

	/**
	 * 公用参数：每次返回一个新的、只含 app_key 的 map，调用者往里加参数
	 */
	public static Map<String, String> getParams() {
		// A new HashMap on every call keeps one request's parameters out of another's; putting
		// "app_key" again later replaces the value instead of adding a second one.
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_key", APP_KEY);
		return params;
	}

	/**
	 * 按消息的 custom.page / custom.param 打开对应页面，与 MainActivity 处理推送参数相同
	 */
	public static void jumpFragment(BaseFragment fragment, Message msg) {
		// A message with no custom data, or with a blank page (null, whitespace or the text
		// "null"), opens nothing and shows nothing.
		Custom custom = msg.getCustom();
		if (custom == null || Utils.isNull(custom.getPage())) {
			return;
		}
		String page = custom.getPage();
		// Replacing a missing param with an empty Params lets the detail branches call its getters
		// without a null check. A detail page whose id is blank fails its condition, no later
		// branch matches the same page, and target stays null, so "cinema_detail" without a
		// cinema_id opens nothing.
		Params param = custom.getParam() == null ? new Params() : custom.getParam();
		BaseFragment target = null;
		if (Utils.isEqual(page, INDEX)) {
			target = MainFragment.newInstance();
		} else if (Utils.isEqual(page, MOVIE_UPCOMING)) {
			target = WaitingCinemaFragment.newInstance();
		} else if (Utils.isEqual(page, MOVIE_PLAYING)) {
			target = HotMovieFragment.newInstance();
		} else if (Utils.isEqual(page, MOVIE_DETAIL) && Utils.isNotNull(param.getMovie_id())) {
			target = HotMovieDetailFragment.newInstance(param.getMovie_id());
		} else if (Utils.isEqual(page, CINEMA_LIST)) {
			target = CinemaFilmFragment.newInstance();
		} else if (Utils.isEqual(page, CINEMA_DETAIL) && Utils.isNotNull(param.getCinema_id())) {
			target = CinemaFilmDetailFragment.newInstance(param.getCinema_id());
		} else if (Utils.isEqual(page, COUPON)) {
			target = MyRedFragment.newInstance();
		} else if (Utils.isEqual(page, POINT) || Utils.isEqual(page, EVENT_INDEX)
				|| Utils.isEqual(page, EVENT_DETAIL)) {
			// These three pages only show a toast; target stays null, so no fragment opens.
			Utils.showToast("开发中......");
		} else if (Utils.isEqual(page, PROFILE)) {
			target = MyProfileFragment.newInstance();
		} else if (Utils.isEqual(page, DISCOVER_INDEX)) {
			target = SearchFragment.newInstance();
		} else if (Utils.isEqual(page, DISCOVER_DETAIL) && Utils.isNotNull(param.getDiscover_id())) {
			// Only discover_id comes from the message; the second argument is always passed as an
			// empty string.
			target = SearchDetailFragment.newInstance(param.getDiscover_id(), "");
		} else if (Utils.isEqual(page, ORDER)) {
			target = MyOrderFragment.newInstance();
		}
		// REVIEW_DETAIL and unknown pages open nothing, as in MainActivity.
		if (target != null) {
			fragment.startFragment(target);
		}
	}

	/* 接口地址，每次调用返回相同的字符串（也用作 Volley 缓存的 key） */
	public static String articleGet() { return BASE_URL + "article/get"; }
	public static String articleGroups() { return BASE_URL + "article/groups"; }

	/**
	 * The path string, not the method name, sets the address, so renaming a method is harmless,
	 * but changing a path such as "card/unavaiable2" changes both the request target and its cache
	 * key.
	 */
	public static String cardApply() { return BASE_URL + "card/apply"; }
	public static String cardBindMobile() { return BASE_URL + "card/bind_mobile"; }
	public static String cardChgmobile() { return BASE_URL + "card/chgmobile"; }
	public static String cardGet2() { return BASE_URL + "card/get2"; }
	public static String cardMerge() { return BASE_URL + "card/merge"; }
	public static String cardMine2() { return BASE_URL + "card/mine2"; }
	public static String cardMobile1() { return BASE_URL + "card/mobile1"; }
	public static String cardMobile2() { return BASE_URL + "card/mobile2"; }
	public static String cardMobileCode() { return BASE_URL + "card/mobile_code"; }
	public static String cardOptions() { return BASE_URL + "card/options"; }
	public static String cardPay() { return BASE_URL + "card/pay"; }
	public static String cardPwd2() { return BASE_URL + "card/pwd2"; }
	public static String cardPwdcode() { return BASE_URL + "card/pwdcode"; }
	public static String cardSt() { return BASE_URL + "card/st"; }
	public static String cardUnavaiable2() { return BASE_URL + "card/unavaiable2"; }
	public static String cardValidate() { return BASE_URL + "card/validate"; }

	public static String chargeLogs() { return BASE_URL + "charge/logs"; }
	public static String chargeOptions() { return BASE_URL + "charge/options"; }
	public static String chargeOptions2() { return BASE_URL + "charge/options2"; }
	public static String chargePay() { return BASE_URL + "charge/pay"; }
	public static String chargeSt() { return BASE_URL + "charge/st"; }

	public static String checkEAccount() { return BASE_URL + "check/e_account"; }

	public static String cinemaDates() { return BASE_URL + "cinema/dates"; }
	public static String cinemaFav() { return BASE_URL + "cinema/fav"; }
	public static String cinemaFaved() { return BASE_URL + "cinema/faved"; }
	public static String cinemaFilters1() { return BASE_URL + "cinema/filters1"; }
	public static String cinemaGet() { return BASE_URL + "cinema/get"; }
	public static String cinemaList() { return BASE_URL + "cinema/list"; }
	public static String cinemaList1() { return BASE_URL + "cinema/list1"; }
	public static String cinemaMovies() { return BASE_URL + "cinema/movies"; }
	public static String cinemaPlans() { return BASE_URL + "cinema/plans"; }
	public static String cinemaSeats1() { return BASE_URL + "cinema/seats1"; }

	public static String couponApply() { return BASE_URL + "coupon/apply"; }
	public static String couponAvailable() { return BASE_URL + "coupon/available"; }

	public static String event2List() { return BASE_URL + "event2/list"; }
	public static String event2joined() { return BASE_URL + "event2/joined"; }

	public static String foodList() { return BASE_URL + "food/list"; }

	public static String getCCBUrl() { return BASE_URL + "get/ccb_url"; }

	public static String memberCode() { return BASE_URL + "member/code"; }
	public static String memberGetBalance() { return BASE_URL + "member/get_balance"; }
	public static String memberGetProfile() { return BASE_URL + "member/get_profile"; }
	public static String memberLogin() { return BASE_URL + "member/login"; }
	public static String memberLogin3() { return BASE_URL + "member/login3"; }
	public static String memberLogout() { return BASE_URL + "member/logout"; }
	public static String memberMobile2() { return BASE_URL + "member/mobile2"; }
	public static String memberMobile3() { return BASE_URL + "member/mobile3"; }
	public static String memberMobile4() { return BASE_URL + "member/mobile4"; }
	public static String memberMobileLogin() { return BASE_URL + "member/mobile_login"; }
	public static String memberMobileReg() { return BASE_URL + "member/mobile_reg"; }
	public static String memberReg() { return BASE_URL + "member/reg"; }
	public static String memberSetAvatar() { return BASE_URL + "member/set_avatar"; }
	public static String memberSetMobile() { return BASE_URL + "member/set_mobile"; }
	public static String memberSetNick() { return BASE_URL + "member/set_nick"; }
	public static String memberSetPwd() { return BASE_URL + "member/set_pwd"; }

	public static String movieFav() { return BASE_URL + "movie/fav"; }
	public static String movieGet() { return BASE_URL + "movie/get"; }
	public static String moviePlaying() { return BASE_URL + "movie/playing"; }
	public static String movieUpcoming() { return BASE_URL + "movie/upcoming"; }
	public static String movieWatched2() { return BASE_URL + "movie/watched2"; }
	public static String movieWishes2() { return BASE_URL + "movie/wishes2"; }

	public static String msgInbox() { return BASE_URL + "msg/inbox"; }

	public static String orderAll() { return BASE_URL + "order/all"; }
	public static String orderAll1() { return BASE_URL + "order/all1"; }
	public static String orderCancel() { return BASE_URL + "order/cancel"; }
	public static String orderCreate() { return BASE_URL + "order/create"; }
	public static String orderDel() { return BASE_URL + "order/del"; }
	public static String orderGet() { return BASE_URL + "order/get"; }
	public static String orderOptions12() { return BASE_URL + "order/options12"; }
	public static String orderPay4() { return BASE_URL + "order/pay4"; }
	public static String orderSt() { return BASE_URL + "order/st"; }
	public static String orderStatus() { return BASE_URL + "order/status"; }
	public static String orderVerif() { return BASE_URL + "order/verif"; }

	public static String pubAd() { return BASE_URL + "pub/ad"; }
	public static String pubBanner() { return BASE_URL + "pub/banner"; }
	public static String pubCityHot() { return BASE_URL + "pub/city_hot"; }
	public static String pubCityList() { return BASE_URL + "pub/city_list"; }
	public static String pubFeed() { return BASE_URL + "pub/feed"; }
	public static String pubInit() { return BASE_URL + "pub/init"; }
	public static String pubPopup() { return BASE_URL + "pub/popup"; }
	public static String pubUrls() { return BASE_URL + "pub/urls"; }
	public static String pubXg() { return BASE_URL + "pub/xg"; }

	public static String quanApply() { return BASE_URL + "quan/apply"; }
	public static String quanList() { return BASE_URL + "quan/list"; }
	public static String quanMine() { return BASE_URL + "quan/mine"; }
	public static String quanUnavaiable() { return BASE_URL + "quan/unavaiable"; }

	public static String refund1Pre() { return BASE_URL + "refund1/pre"; }

	public static String refundApply() { return BASE_URL + "refund/apply"; }
	public static String refundInfo() { return BASE_URL + "refund/info"; }
	public static String refundPre() { return BASE_URL + "refund/pre"; }

	public static String reviewComment() { return BASE_URL + "review/comment"; }
	public static String reviewGet() { return BASE_URL + "review/get"; }
	public static String reviewMine() { return BASE_URL + "review/mine"; }
	public static String reviewPost() { return BASE_URL + "review/post"; }
	public static String reviewVote() { return BASE_URL + "review/vote"; }

	public static String tuanCreate() { return BASE_URL + "tuan/create"; }
	public static String tuanGet() { return BASE_URL + "tuan/get"; }
	public static String tuanList() { return BASE_URL + "tuan/list"; }
	public static String tuanOption() { return BASE_URL + "tuan/option"; }
	public static String tuanOrder() { return BASE_URL + "tuan/order"; }
	public static String tuanPay() { return BASE_URL + "tuan/pay"; }
	public static String tuanVerif() { return BASE_URL + "tuan/verif"; }

	public static String updateVersion() { return BASE_URL + "update/version"; }
}
