/*
 * Static helpers shared across the app: building and signing request parameters, formatting and
 * validating user input, unit conversion, a seat-selection rule for the seat map, routing banner
 * taps to screens, and image, keyboard, intent and file utilities. Signing works in two steps:
 * getParams seeds a map, then getSignValue or getBestPaySignValue flattens it through getStringB
 * into sorted "k=v&" pairs and hashes the result. ticketRule scans each seat row and hands seats
 * away from the ends to runIsAllowed. The class keeps mutable static state that any caller can
 * read or change: the cached toast and its text view, plus the public TYPE, mFlag and page fields.
 */
package com.ralrilia.filmfly.base.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.baidu.mapapi.model.LatLng;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.widget.FastBlur;
import com.ralrilia.filmfly.base.widget.seatview.Seat;
import com.ralrilia.filmfly.film.activity.CinemaFilmMapFragment;
import com.ralrilia.filmfly.film.activity.HotMovieDetailFragment;
import com.ralrilia.filmfly.film.entity.Param;
import com.ralrilia.filmfly.film.entity.PubBanner;
import com.ralrilia.filmfly.my.activity.MyOrderFragment;
import com.ralrilia.filmfly.my.activity.MyProfileFragment;
import com.ralrilia.filmfly.my.activity.MyRedFragment;
import com.ralrilia.filmfly.search.activity.SearchDetailFragment;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * Resolved once when the class loads: a "FilmFly" directory under the external storage root.
     * Nothing here creates the directory.
     */
    public static File EXT_PATH = new File(Environment.getExternalStorageDirectory(), "FilmFly");
    public static String APPID;

    /**
     * Order status codes 0 to 6. The payment and card context codes that follow continue from 7 to
     * 16, so every code in this class is distinct.
     */
    public static final int ORDERING = 0;
    public static final int TICKING = 1; // 出票中
    public static final int TICK_FAIL = 2; // 购票失败
    public static final int REFUNDING = 3; // 退款中
    public static final int REFUND_SUCCESS = 4; // 已退款
    public static final int TICK_SUCCESS = 5; // 购票成功
    public static final int ORDER_SUCCESS = 6; // 交易成功

    public static final int PAY_TYPE = 7; // 在线支付
    public static final int MY_TYPE = 8; // 我的支付
    public static final int CARD_CHANGE_PHONE = 9; // 会员卡
    public static final int CARD_BIND_PHONE = 10; // 会员卡在选座界面绑定手机号
    public static final int CARD = 11; // 会员卡
    public static final int LOGIN = 12; // 登录
    public static final int PAY_RECHARGE = 13; // 充值
    public static final int TUAN_PAY_TYPE = 14; // 团购选择支付方式
    public static final int TUAN_PAY_RECHARGE = 15; // 团购充值
    public static final int CARD_PAY_RECHARGE = 16; // 会员卡充值

    public static final String AREA_ID = "area_id";
    public static final String BAND_ID = "band_id";

    public static final String TUAN_UNSUMINE = "未消费"; //订单未使用
    public static final String TUAN_SUMINED = "已使用"; //订单已使用
    public static final String TUAN_SUMINING = "已过期"; //订单已过期
    public static final String TUAN_REFUND_SUCCESS = "退款成功"; //订单已退款
    public static final String TUAN_REFUNDING = "退款中"; //退款中

    /**
     * Public mutable static fields, shared by every caller for the life of the process.
     */
    public static int TYPE = 0;

    public static boolean mFlag = false; // 切换
    public static int page = 1;// 历史和邀请码
    /**
     * 获取公用参数
     */
    public static Map<String, String> getParams() {
        // Each call returns a new map holding only app_key. Callers add their own entries, then
        // pass the map to a signing method.
        Map<String, String> params = new HashMap<String, String>();

        params.put("app_key", AppInterface.APP_KEY);

        return params;
    }

    /**
     * 签名
     * @return
     */
    public static String getSignValue(Map<String, String> params) {
        // The string to hash is each non-empty pair followed by "&", then "key=" and the client
        // secret. For example, {app_key=K, x=""} becomes "app_key=K&key=<secret>", because x has
        // an empty value and is dropped.
        StringBuffer sb = getStringB(params);
        sb.append("key=" + AppInterface.CLIENT_SECRET);
        return Md5Utils.md5Sin(sb.toString());
    }

    /**
     * 签名(不带密钥)
     * @return
     */
    public static String getBestPaySignValue(Map<String, String> params) {

        // Uses the same sorted "k=v&" string as getSignValue, including the trailing "&", but
        // appends no secret before hashing.
        StringBuffer sb = getStringB(params);

        String md5Value = Md5Utils.md5Sin(sb.toString());

        return md5Value;
    }

    /**
     * Builds 8 characters, each picked by java.util.Random from the 36 lowercase letters and
     * digits.
     */
    public static String getRandomString() {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 排序
     * @param params
     * @return
     */
    public static StringBuffer getStringB(Map<String, String> params) {

        // A null map gives an empty buffer. The pair order is whatever SpellComparator imposes, so
        // changing that comparator changes every signature.
        StringBuffer value = new StringBuffer();
        getRandomString();

        List<String> pairs = new ArrayList<String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries whose value Utils.isNull rejects, or whose value is empty, are dropped,
                // so they never take part in a signature.
                if (!Utils.isNull(entry.getValue()) && !(entry.getValue().length() < 1)) {
                    pairs.add(entry.getKey() + "=" + entry.getValue());
                }
            }
        }
        Collections.sort(pairs, new SpellComparator());
        for (String str : pairs) {
            value.append(str);
            // Every pair, including the last one, is followed by "&". getSignValue relies on that
            // separator to join the key part.
            value.append("&");
        }
        return value;
    }

    public static void showVersion(ImageView imv, String version) {
        // The match is case-sensitive, because the upper-cased literals equal themselves; "3d" in
        // lower case ends in GONE. The checks run in order: exact "2D/3D" or "3D", then any value
        // containing "3D/IMAX", then "2D/IMAX". So "3D/IMAX" gets threedissfive, while plain "2D"
        // hides the icon.
        if (Utils.isNotNull(version)) {
            //2D、2D/IMAX、3D、3D/IMAX   3d三维，imax巨幕  2dIn2D
            if (version.equals("2D/3D".toUpperCase()) || version.equals("3D".toUpperCase())) {
                imv.setVisibility(View.VISIBLE);
                imv.setImageResource(R.drawable.threed);
            } else if (version.contains("3D/IMAX".toUpperCase())) {
                imv.setVisibility(View.VISIBLE);
                imv.setImageResource(R.drawable.threedissfive);
            } else if (version.contains("2D/IMAX".toUpperCase())) {
                imv.setVisibility(View.VISIBLE);
                imv.setImageResource(R.drawable.twodimaxfive);
            } else {
                imv.setVisibility(View.GONE);
            }
        } else {
            imv.setVisibility(View.GONE);
        }
    }

    private static Toast toast;
    private static TextView tv;

    /**
     * One Toast and its TextView are kept in static fields. The first call inflates the layout
     * using the application instance. Later calls only swap the text and call show again on the
     * same Toast.
     */
    public static void showToast(Context context, String msg) {
        if (toast == null) {
            View toastRoot = View.inflate(MApp.getInstance(), R.layout.movie_like, null);
            tv = (TextView) toastRoot.findViewById(R.id.tv_info);
            tv.setText(msg);
            toast = new Toast(MApp.getInstance());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastRoot);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            tv.setText(msg);
            toast.show();
        }

    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int convertDipOrPx(int dip, Context context) {
        // Rounds away from zero before the int cast truncates. With density 1.5, 10dp gives 15 +
        // 0.5 = 15.5, which becomes 15; -3dp gives -4.5 - 0.5 = -5.0, which becomes -5.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + (dip >= 0 ? 1 : -1) * 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    public static int px2sp(float pxValue, Context context) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Rounds by +0.5 then truncates: 47px at scaled density 3 gives 15.67 + 0.5, which becomes 16.
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * Whole seconds since the epoch, as a decimal string. getSign depends on it being at least 10
     * digits long.
     */
    public static String getStamp() {

        return String.valueOf((System.currentTimeMillis()) / 1000);
    }

    /**
     * 统计字符串中非ASCII字符(如中文)的个数
     * @param str
     * @return
     */
    public static int Method1(String str) {
        // Counts chars above 127, so "a中b" gives 1. A null string throws.
        int cnt = 0;
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (c > 127) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * 隐藏键盘
     */
    public static void hide(Context context, TextView mTextView) {
        // Hides the soft keyboard for the window that the given view is attached to.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0); //强制隐藏键盘
    }

    /**
     * 显示键盘
     */
    public static void show(Context context, TextView mTextView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mTextView, 0);
    }

    /**
     * double型数字相加
     * @param start
     * @param end
     * @return
     */
    public static double add(String start, String end) {
        // Either argument that is not a number makes Double.valueOf throw, so callers must pass
        // numeric strings.
        return (Double.valueOf(start) + Double.valueOf(end));
    }

    /**
     * double型数字比较大小
     * @param i
     * @param j
     * @return
     */
    public static boolean MethodDoub(double i, double j) {
        // BigDecimal(double) keeps the exact binary value, so 0.1 + 0.2 compared with 0.3 counts
        // as greater. This method tests >=, while MethodEDoub below tests strictly >.
        return new BigDecimal(i).compareTo(new BigDecimal(j)) >= 0 ? true : false;
    }

    /**
     * double型数字比较大小
     * @param i
     * @param j
     * @return
     */
    public static boolean MethodEDoub(double i, double j) {
        return new BigDecimal(i).compareTo(new BigDecimal(j)) > 0 ? true : false;
    }

    /**
     * 计算两点间距离(公里)
     * @param position1
     * @param position2
     */
    public static double getDistance(LatLng position1, LatLng position2) {
        //两点纬度
        double x1 = position1.latitude * 0.017453292519943295;
        // 0.017453292519943295 is π/180, which converts degrees to radians. x1 and y1 are the two
        // latitudes; x2 and y2 are the two longitudes.
        double y1 = position2.latitude * 0.017453292519943295;
        //两点经度
        double x2 = position1.longitude * 0.017453292519943295;
        double y2 = position2.longitude * 0.017453292519943295;

        // Spherical law of cosines on a 6371 km radius, rounded to whole kilometres. Two equator
        // points one degree apart give about 111.19, which rounds to 111.
        double s = 6371.0 * Math.acos(Math.sin(x1) * Math.sin(y1) + Math.cos(x1) * Math.cos(y1) * Math.cos(y2 - x2));
        s = Math.round(s);
        return s;
    }

    public static String getSign() {
        // The secret is placed between the first five and the next five digits of the stamp. A
        // stamp shorter than 10 characters makes substring throw.
        String stamp = getStamp();
        return Md5Utils.md5Sin(AppInterface.APP_KEY + stamp.substring(0, 5) + AppInterface.CLIENT_SECRET + stamp.substring(5, 10));
    }

    private static String getString(byte[] b) {
        // Appends each signed byte in decimal with no separator, so {1, -2} becomes "1-2".
        StringBuffer tt = new StringBuffer();
        for (int ss = 0; ss < b.length; ss++) {
            tt.append(b[ss]);
        }
        return tt.toString();
    }

    public static boolean StringArrayIsNotNull(String... args) {
        // Every argument is checked, with no early exit. An empty argument list returns true.
        boolean flag = true;
        for (int i = 0; i < args.length; i++) {
            if (Utils.isNull(args[i])) {
                flag = false;
            }
        }
        return flag;
    }

    public static boolean checkPassword(String passWord) {
        // 纯数字或纯字母都是不合法的
        if (isRandomUsable(passWord))
            return false;

        // Reached only when the password is not all digits or all letters. It must then be 6 to 20
        // ASCII letters or digits, so "abc123" passes and "123456" was already refused.
        Pattern p = Pattern.compile("^[A-Za-z0-9]{6,20}$");
        Matcher m = p.matcher(passWord);
        return m.matches();
    }

    public static boolean checkLoginPassword(String passWord) {
        Pattern p = Pattern.compile("^[A-Za-z0-9]{6,20}$");
        Matcher m = p.matcher(passWord);
        return m.matches();
    }

    public static boolean isRandomUsable(String password) {
        // matches() requires the whole string to fit one alternative: six or more digits only, or
        // six or more letters only. "123456" and "abcdef" return true; "abc123" returns false.
        Pattern p = Pattern.compile("^([0-9]+){6,}|([A-Za-z]+){6,}$");
        Matcher m = p.matcher(password);
        return m.matches();
    }

    /** 验证支付密码是否有效 */
    public static boolean checkPasswordDitigs(String passWord) {
        // Exactly six ASCII digits, nothing else.
        Pattern p = Pattern.compile("^[0-9]{6}$");
        Matcher m = p.matcher(passWord);
        return m.matches();
    }

    /** 验证昵称是否有效 */
    public static boolean checkNick(String nick) {
        // One or more CJK ideographs in the range 4E00 to 9FA5, ASCII letters, digits, underscore
        // or hyphen. An empty nickname fails.
        Pattern p = Pattern.compile("^[\u4E00-\u9FA5_a-zA-Z0-9_-]+$");
        Matcher m = p.matcher(nick);
        return m.matches();
    }

    public static InputStream Bitmap2InputStream(Bitmap bm) {
        if (bm == null) {
            return null;
        }
        // The whole image is compressed into memory as JPEG at quality 100, and the stream reads
        // from that byte array. JPEG keeps no alpha channel.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /** 判断是否汉字 **/
    public static boolean isCN(String obj) {
        int charLen = 0;
        int byteLen = 0;
        try {
            // Compares UTF-8 byte length with char length, so any char that takes more than one
            // byte counts, not only Chinese. "a中" gives 4 bytes against 2 chars and returns true;
            // "é" also returns true. A null string throws.
            byteLen = obj.getBytes("UTF-8").length;
            charLen = obj.length();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        if (byteLen != charLen) {
            return true;
        } else {
            return false;
        }
    }

    /** 格式化数字 */
    public static String formatPrice(String price) {
        // Null or empty input is shown as "￥0.00". "12.5" becomes "￥12.50". Non-numeric text makes
        // parseDouble throw.
        if (Utils.isNull(price)) {
            price = "0.00";
        }
        return "￥" + new DecimalFormat("0.00").format(Double.parseDouble(price));
    }

    /**
     * 把assets目录下的文件复制到sd卡上
     * @param context
     * @param name
     * @throws IOException
     */
    public static void copyAssetsToSD(Context context, String name, String filePath) throws IOException {
        // filePath and name are joined with no separator, so filePath must end with one. The
        // output file is opened before the asset is read.
        OutputStream myOutput = new FileOutputStream(filePath + name);
        InputStream myInput = null;
        try {
            myInput = context.getAssets().open(name);
            int length = -1;
            byte[] buffer = new byte[1024];
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            // The nested finally closes the output even if closing the input throws.
            try {
                if (myInput != null) {
                    myInput.close();
                }
            } finally {
                myOutput.close();
            }
        }
    }

    /** 保留第二个List在第一个List里面 **/
    public static <T> List<T> retainList(List<T> list1, List<T> list2) {
        // If list2 is null or empty, list1 itself is returned, not a copy. If list1 is null or
        // empty, list2 is returned as is, which may be null.
        ArrayList<T> list = new ArrayList<T>();
        if (list1 != null && list1.size() != 0) {
            if (list2 == null || list2.size() == 0) {
                return list1;
            } else {
                // The copy keeps list1's order. Every element of list2 either replaces the first
                // equal element by position or is appended. For example, list1 [A, B] and list2
                // [B', C], where B' equals B, give [A, B', C].
                for (int i = 0; i < list1.size(); i++) {
                    list.add(list1.get(i));
                }

                for (int i = 0; i < list2.size(); i++) {
                    boolean flag = false;
                    int pos = 0;
                    for (int j = 0; j < list1.size(); j++) {
                        if (list2.get(i).equals(list1.get(j))) {
                            flag = true;
                            pos = j;
                            break;
                        }
                    }
                    if (flag == false) {
                        list.add(list2.get(i)); // 没有list2的话就加进来
                    } else {
                        list.set(pos, list2.get(i)); // 有list2的位置就加list2的
                    }

                }
                return list;
            }
        } else {
            return list2;
        }

    }

    /**
     * 选座规则
     * @param seatList
     * @return 
     */
    public static boolean ticketRule(List<List<Seat>> seatList) {
        // Seat state "11" is selected and "0" is unselected. Any other state acts as a wall that
        // bounds a run of seats. The method returns false as soon as one selected seat would leave
        // an isolated empty seat, and true otherwise.
        int index = 0;
        for (int h = 0; h < seatList.size(); h++) {
            List<Seat> seats = seatList.get(h);
            for (int i = 0; i < seats.size(); i++) {
                // Rows of two or fewer seats are never checked.
                if (seats.size() <= 2) {
                    break;
                }
                if (seats.get(i).getSeatState().equals("11")) {
                    index = i;
                    if (i == 0 || i == (seats.size() - 1)) { //已选座位在一排的两端
                        continue;
                    }

                    if (index == 1) { //如果选择的第二个座位
                        // Selecting the second seat with both neighbours at "0" would strand the
                        // end seat. So ["0", "11", "0", "0"] is refused.
                        if (seats.get(index - 1).getSeatState().equals("0") && seats.get(index + 1).getSeatState().equals("0")) { //两边都是没选状态
                            return false;
                        }

                    } else if (index == (seats.size() - 2)) { //如果选择的是倒数第二个座位
                        if (seats.get(index + 1).getSeatState().equals("0") && seats.get(index - 1).getSeatState().equals("0")) { //两边都是没选状态
                            return false;
                        }
                    } else { //中间的座位
                        boolean allowed = runIsAllowed(seats, index);
                        if (allowed == false) {
                            return false;
                        }

                    }
                }
            }
        }

        return true;
    }

    private static boolean runIsAllowed(List<Seat> seats, int index) {
        // end is the first wall at or right of index, or the row size if there is none. start is
        // the first wall at or left of index, or -1. The run is the open interval (start, end).
        int end = seats.size();
        int start = -1;
        for (int j = index; j < seats.size(); j++) { //从选中位置向右找
            if (!seats.get(j).getSeatState().equals("0") && !seats.get(j).getSeatState().equals("11")) {
                end = j; //找到右边界
                break;
            }
        }

        for (int j = index; j > -1; j--) { //从选中位置向左找
            if (!seats.get(j).getSeatState().equals("0") && !seats.get(j).getSeatState().equals("11")) {
                start = j; //找到左边界
                break;
            }
        }

        int select = 0; //中间有几个选定的
        // Counts selected seats in the run. The seat at index is "11", so select is at least 1. A
        // run with five or more selected seats matches no case below and is allowed.
        for (int i = start + 1; i < end; i++) {
            if (seats.get(i).getSeatState().equals("11")) {
                select = select + 1;
            }
        }

        // For example, in ["X", "0", "11", "0", "0", "X"] with index 2: start is 0, end is 5,
        // select is 1 and count is 4. In case 1, seat index-2 is "X" and seat index-1 is "0", so
        // one lone seat would remain and the method returns false.
        int count = end - start - 1; //可选座位的总个数
        switch (select) {
            case 1: //有一个已选状态
                if (count <= 2) {
                    return true;
                }

                if ((!seats.get(index - 2).getSeatState().equals("0") && seats.get(index - 1).getSeatState().equals("0")) || (!seats.get(index + 2).getSeatState().equals("0") && seats.get(index + 1).getSeatState().equals("0"))) { //与另一侧之间只留下一个空座
                    return false;
                }
                break;
            case 2: //有两个已选的
                // Seat index is "11", so comparing it with a neighbour's state tests whether that
                // neighbour is also selected, meaning the two form a pair.
                if (seats.get(index).getSeatState().equals(seats.get(index + 1).getSeatState()) || seats.get(index).getSeatState().equals(seats.get(index - 1).getSeatState())) { //是连续的两张
                    if (count <= 3) {
                        return true;
                    } else {
                        // A selected seat one step in from a run edge, with the edge seat still
                        // "0", would strand that edge seat.
                        if (seats.get(start + 2).getSeatState().equals("11") && seats.get(start + 1).getSeatState().equals("0")) { //左边是已选座 在往左边是可售座
                            return false;
                        } else if (seats.get(end - 2).getSeatState().equals("11") && seats.get(end - 1).getSeatState().equals("0")) {
                            return false;
                        }

                        if (seats.get(index + 2).getSeatState().equals("11") && (!seats.get(index + 1).getSeatState().equals("11"))) { //隔一个座位又是已选座
                            return false;
                        } else if (seats.get(index - 2).getSeatState().equals("11") && (!seats.get(index - 1).getSeatState().equals("11"))) {
                            return false;
                        }
                    }
                } else { //是断开的两张
                    // Two separate selections in a run of three or fewer seats always leave a
                    // single gap.
                    if (count <= 3) { //一共三个可选 断开的两张中间会空出一个座位
                        return false;
                    } else {
                        if (seats.get(index + 2).getSeatState().equals("11") || seats.get(index - 2).getSeatState().equals("11")) {
                            return false;
                        }

                        if (seats.get(start + 2).getSeatState().equals("11") && seats.get(start + 1).getSeatState().equals("0")) { //左边是已选座 在往左边是可售座
                            return false;
                        } else if (seats.get(end - 2).getSeatState().equals("11") && seats.get(end - 1).getSeatState().equals("0")) {
                            return false;
                        }
                    }
                }
                break;
            case 3: //有三个已选的
                // With one free seat in the run, it is fine only at either edge. In [11, 11, 0,
                // 11] both edges are selected, so the free seat is isolated and the method returns
                // false.
                if (count == 4) {
                    if (seats.get(start + 1).getSeatState().equals("0") || seats.get(end - 1).getSeatState().equals("0")) { //两边的两张 其中一张没座位了
                        return true;
                    } else { //其他情况中间的一张  都会有一个邻座没有选
                        return false;
                    }
                } else if (count > 4) {
                    if (seats.get(start + 2).getSeatState().equals("11") && seats.get(start + 1).getSeatState().equals("0")) { //左边是已选座 在往左边是可售座
                        return false;
                    } else if (seats.get(end - 2).getSeatState().equals("11") && seats.get(end - 1).getSeatState().equals("0")) {
                        return false;
                    }

                    if (seats.get(index + 2).getSeatState().equals("11") && (!seats.get(index + 1).getSeatState().equals("11"))) {
                        return false;
                    } else if (seats.get(index - 2).getSeatState().equals("11") && (!seats.get(index - 1).getSeatState().equals("11"))) {
                        return false;
                    }
                }
                break;
            case 4: //有四个已选的
                // Same rule as the three-seat case: with count 5 and four selected, the one free
                // seat must sit at an edge of the run.
                if (count == 5) {
                    if (seats.get(start + 1).getSeatState().equals("0") || seats.get(end - 1).getSeatState().equals("0")) { //两边的两张 其中一张没座位了
                        return true;
                    } else { //其他情况中间的一张  都会有一个邻座没有选
                        return false;
                    }
                } else if (count > 5) {
                    if (seats.get(start + 2).getSeatState().equals("11") && seats.get(start + 1).getSeatState().equals("0")) { //左边是已选座 在往左边是可售座
                        return false;
                    } else if (seats.get(end - 2).getSeatState().equals("11") && seats.get(end - 1).getSeatState().equals("0")) {
                        return false;
                    }

                    if (seats.get(index + 2).getSeatState().equals("11") && (!seats.get(index + 1).getSeatState().equals("11"))) {
                        return false;
                    } else if (seats.get(index - 2).getSeatState().equals("11") && (!seats.get(index - 1).getSeatState().equals("11"))) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    public static void HtmlTo(BaseFragment fragment, PubBanner pb) {

        // Branches are tried in order and the first matching page wins. A null page or an unknown
        // value does nothing.
        String page = pb.getPage();

        Param param = pb.getParam();

        if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.INDEX)) {
            // Tab-level targets are posted as EventMsg codes on the default EventBus. Detail
            // targets start a fragment from the given one instead.
            EventBus.getDefault().post(new EventMsg(AppInterface.MSG_INDEX));
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.MOVIE_UPCOMING)) {
            EventBus.getDefault().post(new EventMsg(AppInterface.MSG_MOVIE_UPCOMING));
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.MOVIE_PLAYING)) {
            EventBus.getDefault().post(new EventMsg(AppInterface.MSG_MOVIE_PLAYING));
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.MOVIE_DETAIL)) {
            // Only the detail branches and "web" read param, so a banner for one of those pages
            // must carry a non-null Param.
            if (Utils.isNotNull(param.getMovie_id())) {
                fragment.startFragment(HotMovieDetailFragment.newInstance(param.getMovie_id()));
            }

        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.CINEMA_LIST)) {

            EventBus.getDefault().post(new EventMsg(AppInterface.MSG_CINEMA_LIST));
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.CINEMA_DETAIL)) {

            if (Utils.isNotNull(param.getCinema_id())) {
                fragment.startFragment(CinemaFilmMapFragment.newInstance(param.getCinema_id()));
            }

        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.REVIEW_DETAIL)) {
            // 影评详情暂不跳转
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.COUPON)) {
            fragment.startFragment(MyRedFragment.newInstance());
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.POINT)) {
            Utils.showToast("开发中......");
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.EVENT_INDEX)) {
            Utils.showToast("开发中......");
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.EVENT_DETAIL)) {
            Utils.showToast("开发中......");
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.PROFILE)) {
            fragment.startFragment(MyProfileFragment.newInstance());
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.DISCOVER_INDEX)) {

            EventBus.getDefault().post(new EventMsg(AppInterface.MSG_DISCOVER_INDEX));
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.DISCOVER_DETAIL)) {
            if (Utils.isNotNull(param.getDiscover_id())) {
                fragment.startFragment(SearchDetailFragment.newInstance(param.getDiscover_id(), ""));
            }

        } else if (Utils.isNotNull(page) && Utils.isEqual(page, AppInterface.ORDER)) {
            fragment.startFragment(MyOrderFragment.newInstance());
        } else if (Utils.isNotNull(page) && Utils.isEqual(page, "web")) {

            // For "web", the discover id is passed empty and the url is passed instead.
            fragment.startFragment(SearchDetailFragment.newInstance("", param.getUrl()));
        }

    }

    /**
     * 图片url转为Bitmap
     * @param url
     * @return
     */
    public static Bitmap returnBitmap(String url) {
        // Blocking network call. On Android it must run off the main thread, or the platform
        // throws NetworkOnMainThreadException.
        URL fileUrl = null;
        Bitmap bitmap = null;
        try {
            fileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode. The method therefore returns
            // null on a bad URL, an I/O error or undecodable data.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * 将图片缩小并模糊后设为View的背景
     * @param bitmap
     * @param view
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void blur(Bitmap bitmap, View view) {
        // The image is drawn at one eighth scale and blurred with radius 20, so the blur covers a
        // wide area at low cost. An 800x400 view gives a 100x50 overlay.
        float radius = 20;
        float scaleFactor = 8;

        // The view must already be measured. A measured width or height under 8 px gives a
        // zero-sized bitmap, and createBitmap throws.
        Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor), (int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // Shifts the canvas by the view's left and top offsets, so the part of the bitmap behind
        // the view is what gets drawn. This assumes the bitmap shares the parent's coordinates.
        canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale before the blur is applied.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        overlay = FastBlur.doBlur(overlay, (int) radius, true);
        view.setBackgroundDrawable(new BitmapDrawable(MApp.getInstance().getResources(), overlay));
    }

    /*****
     * 查询可以打开该协议的app
     * @param context
     * @param action   action
     * @return
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT. The result is
        // true when at least one such activity exists.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查询可以打开该协议的app
     * @param context
     * @param intent  intent
     * @return
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // Unlike the action-only overload, this one resolves the caller's full intent, including
        // any data and type it carries.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 注意，递归删除文件夹
     * @param f
     */
    public static void deleteFile(File f) {
        if (f == null) {
            return;
        }

        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // directory that is not empty. The boolean results of delete are ignored.
        if (f.exists()) { // 判断是否存在
            if (f.isFile()) {
                f.delete();
            } else { // 否则如果它是一个目录
                String[] files = f.list();
                // list() returns null on an I/O error, and the directory is then left in place.
                if (files == null) {
                    return;
                }
                for (String child : files) {
                    deleteFile(new File(f.getAbsolutePath() + "/" + child));
                }
                f.delete();
            }
        }
    }

    /**
     * 检测是否是emoji字符
     * @param codePoint
     * @return 是emoji字符返回true
     */
    public static boolean isEmojiCharacter(char codePoint) {
        // Returns true for any char outside the XML-legal ranges. Every surrogate half from D800
        // to DFFF is flagged, so each char of an emoji outside the BMP returns true, as do control
        // chars such as 0x1. The 0x10000 range cannot match a single char.
        return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));
    }

    /**
     * 评级规则
     * @param count
     * @return
     */
    public static String rates(int count) {
        // Ranges are (0,2], (2,4], (4,6], (6,8] and (8,10]; for example, count 5 gives "可以考虑". A
        // count of zero or less, or over 10, keeps the default, which is the same label as 9 and
        // 10.
        String rate = "叹为观止";
        if (0 < count && count <= 2) {
            rate = "糟糕透顶";
        } else if (2 < count && count <= 4) {
            rate = "勉强看看";
        } else if (4 < count && count <= 6) {
            rate = "可以考虑";
        } else if (6 < count && count <= 8) {
            rate = "值得推荐";
        } else if (8 < count && count <= 10) {
            rate = "叹为观止";
        }
        return rate;
    }
}
