/*
 * Draws a scrollable, pinch-zoomable cinema seat grid from a list of seat rows, with a
 * screen-centre line and marker, a row-number strip kept at the left edge, and a scaled thumbnail
 * bitmap handed to a SeatThumView. init loads the grid, fits square seats to the screen and starts
 * a background thread that counts numThum down once a second; when the count reaches zero it hides
 * the thumbnail and posts to a UI-thread Handler that redraws. onDraw recomputes margins and
 * extents from the current seat size on every pass and paints the view and the thumbnail in one
 * loop. Single-pointer touches clamp the seat size into its min/max range and go to a
 * GestureDetector, while two or more pointers resize seats by the pinch ratio. Drawing uses
 * px_off/py_off as the canvas translation, while seatRect, columnAt and rowAt use
 * disToLine/disToTop, so hit tests match the drawing only when both pairs move together.
 */
package com.ralrilia.filmfly.base.widget.seatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.utils.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SeatView extends View {
    int x_offset = 0;
    /**
     * Outer list is rows and inner list is the seats in a row; onDraw uses the row index as y and
     * the seat index as x, and init takes the column count from the first row only, so the list
     * needs at least one row.
     */
    public List<List<Seat>> seatlist;
    private int rows;
    private int totalCountEachRow;

    // 可选座位图片
    private Bitmap mBitMapSeatNormal = null;
    // 已锁定座位图片
    private Bitmap mBitMapSeatLock = null;
    // 已选座位图片
    private Bitmap mBitMapSeatChecked = null;
    private Bitmap mBitMapLine = null;
    private Paint linePaint;
    private Bitmap mBitMapSeatCenterText = null;
    /**
     * Column and row counts taken from seatlist in init; onDraw places the centre line and marker
     * from these rather than from totalCountEachRow and rows.
     */
    private int lincol;
    private int[] colnum;
    private int linrow;
    /**
     * Row labels filled in during onDraw from each row's seat data; an entry left at 0 draws an
     * empty label.
     */
    private int[] rownum;

    private Canvas mCanvas = null;
    public Boolean isContinu;
    /**
     * Seconds left before the thumbnail is hidden; the background thread decrements it once per
     * pass while holding this view's monitor, the same lock setNumThum takes.
     */
    public volatile int numThum ;
    public Boolean isFirst;
    private Thread thunThread;
    /**
     * Whether the thumbnail and its viewport frame are painted; the background thread writes it
     * and onDraw reads it on the UI thread, hence volatile.
     */
    private volatile boolean isThum = true;

    /**
     * Created in the constructor, so it delivers on the constructing thread's looper; the
     * background thread posts here to get invalidate onto that thread.
     */
    private Handler timeHandler;

    /**
     * Seat size in pixels; init replaces these through minWidth, pinch zoom rescales them, and
     * onTouchEvent pulls them back between the min and max fields below.
     */
    private int ss_seat_current_height = 22;
    private int ss_seat_current_width = 50;
    private int space = 0;

    // 缩放倍数
    private double scale = 1;
    /**
     * Negative means no pinch baseline yet; handlePinch records the first distance and computes a
     * ratio only from the second event on.
     */
    private double lastPinchDistance = -1;
    private double zoomRatio = 1;
    private boolean isZoom = false;
    /**
     * Set in init to the screen-fitted starting size, so a pinch can shrink seats below it only
     * until the next single-pointer event grows them back.
     */
    private int ss_seat_min_height = 0;
    private int ss_seat_max_height = 0;
    private int ss_seat_min_width = 0;// 座位最小
    private int ss_seat_max_width = 0;// 座位最大

    private int iMaxPay;
    public double zoomEpsilon = 1e-6;
    private int selectedCount = 0;

    private int ss_between_offset = 2;
    private int ss_seat_check_size = 50;
    // 缩略图
    private SeatThumView mSSThumView = null;
    // 缩略图的宽度
    private int ss_seat_thum_size_w = 120;
    private int ss_seat_thum_size_h = 90;
    // 外矩形边线框
    private int ss_seat_rect_line = 2;
    private Bitmap mBitMapThumView = null;
    /**
     * Reset to 1500 in changePlanInit; after that only deductRemaining and getRemaining touch it.
     */
    private volatile int remainingCredit = 1500;

    private int toLeft = 0;
    private int toRight = 0;
    /**
     * Top margin above the first seat row, set to 24 dp in changePlanInit; the centre marker is
     * drawn above it at y 0.
     */
    private int toTop;
    private int ToBottom = 0;
    // x 的偏移量
    private float px_off = 0;
    // y 的偏移量
    private float py_off = 0;
    /**
     * Scrolled distance as a positive pixel count for columnAt, rowAt and seatRect; it is stored
     * apart from px_off, so hit tests line up with the drawing only when callers move both
     * together, as setcurrentSeat does.
     */
    private int disToLine = 0;
    private int disToTop = 0;
    private int viewWidth = 0;
    private int viewHigh = 0;
    private boolean isMovie = true;

    public boolean isGroup = false;

    private OnSeatClickListener mOnSeatClickListener = null;

    /**
     * Built before the constructor body runs, so the GestureDetector created there can route
     * single-pointer events to it; init also resets its chosen count.
     */
    public GestureListener gs = new GestureListener(this);
    GestureDetector mGestureDetector;
    Context mContext;

    /**
     * Sets up gesture handling, the redraw Handler and the seat bitmaps; the grid stays empty, and
     * onDraw returns early, until init supplies data.
     */
    public SeatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, gs);
        iMaxPay = 0;
        isContinu = true;
        numThum= 3;
        isFirst = true;

        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                timeinit();
            }
        };
        // mContext has to be set before initImage, which reads resources through it.
        mContext = context;
        initImage();
    }

    public SeatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initImage();
    }

    /*
     *
     *关联图片
     */
    public void initImage() {


        mBitMapSeatNormal = readBitMap(mContext, R.drawable.seat_normal);
        mBitMapSeatLock = readBitMap(mContext, R.drawable.seat_lock);
        mBitMapSeatChecked = readBitMap(mContext, R.drawable.seat_checked);

        mBitMapLine = readBitMap(mContext, R.drawable.line_xu_s);
        mBitMapSeatCenterText = readBitMap(mContext, R.drawable.screen_center);
    }

    /**
     * 读取图片
     *
     * @param context  该应用的上下文
     * @param drawable 图片资源 id
     * @return 图片
     */
    public Bitmap readBitMap(Context context, int drawable) {
        // Asks the decoder for RGB_565, a two-byte-per-pixel format without alpha, to keep the
        // seat bitmaps small.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        InputStream input = context.getResources().openRawResource(drawable);// 输入流
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            // The stream is closed whether decoding succeeds or throws; a failing close is only
            // printed and the decoded bitmap is still returned.
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a new seat plan. Order matters: changePlanInit first resets spacing, margins, zoom and
     * scroll, lincol and linrow are set before minWidth divides by them, and the countdown thread
     * is replaced last. iMaxPay is only stored for getImaxPay.
     */
    public void init(int totalCountEachRow, int rows, List<List<Seat>> value, SeatThumView mSSThumView, int iMaxPay) {
        changePlanInit();
        this.iMaxPay = iMaxPay;
        this.mSSThumView = mSSThumView;
        this.totalCountEachRow = totalCountEachRow;
        this.rows = rows;

        gs.setNumchose(0);

        this.lincol = value.get(0).size();
        this.linrow = value.size();
        this.colnum = new int[lincol];
        this.rownum = new int[linrow];

        for (int i = 0; i < lincol; i++) {
            colnum[i] = 0;
        }

        for (int i = 0; i < linrow; i++) {
            rownum[i] = 0;
        }

        this.seatlist = value;

        // Nonzero maxima also switch on the thumbnail bitmap in onDraw; before init they are 0 and
        // no thumbnail is built.
        ss_seat_max_height = mContext.getResources().getDimensionPixelSize(R.dimen.seat_max_height);
        ss_seat_max_width = mContext.getResources().getDimensionPixelSize(R.dimen.seat_max_width);

        minWidth();
        // The fitted size becomes the zoom-out floor; both floors use the width, which minWidth
        // has just made equal to the height.
        ss_seat_min_height = ss_seat_current_width;
        ss_seat_min_width = ss_seat_current_width;

        // The thumbnail gets a fixed number of pixels per seat: 13 per column or row, or 8 once
        // there are more than 25 columns. For 30 columns and 12 rows that gives 8 × 30 = 240 by 8
        // × 12 = 96 pixels.
        int temp1 = 3;// 缩略图的座位的宽度
        int temp2 = 10;// 间距
        if (lincol > 25) {
            temp1 = 2; // 缩略图的座位的宽度
            temp2 = 6;// 间距

        } else {
            temp1 = 3;
            temp2 = 10;
        }
        ss_seat_thum_size_w = (temp1 + temp2) * lincol;
        ss_seat_thum_size_h = (temp1 + temp2) * linrow;
        ss_seat_check_size = mContext.getResources().getDimensionPixelSize(R.dimen.ss_seat_check_size);
        ss_between_offset = mContext.getResources().getDimensionPixelSize(R.dimen.ss_between_offset);

        this.invalidate();
        // Overrides the 3 set by changePlanInit, and changePlanInit also cleared isThum, so after
        // a new plan the thumbnail stays hidden until setNumThum gives it time.
        numThum = 0;

        // Stops the thread from a previous init; it exits as soon as it reaches sleep, which
        // throws on the set interrupt flag, or the loop check.
        if (thunThread != null) {
            thunThread.interrupt();
        }
        thunThread = new Thread() {
            @Override
            public void run() {
                // Each pass keeps the thumbnail visible and counts down while numThum is positive;
                // the first pass that finds zero hides it and posts one message so the UI thread
                // redraws without it. After setNumThum(3) three passes keep it visible, about
                // three seconds, and the fourth hides it.
                while (isContinu && !Thread.currentThread().isInterrupted()) {
                    try {
                        synchronized (SeatView.this) {
                            if (numThum > 0) {
                                isThum = true;
                                numThum--;
                            } else {
                                // isThum doubles as a once-only latch, so an idle thread posts a
                                // redraw only when it actually hides the thumbnail, not every
                                // second.
                                if (isThum) {
                                    isThum = false;

                                    Message message = new Message();
                                    timeHandler.sendMessage(message);
                                }
                            }
                        }
                        // An interrupt during sleep ends the thread through the catch; one that
                        // arrives outside sleep is picked up by the loop's isInterrupted check.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thunThread.start();

    }

    /**
     * Runs on the Handler's thread after the countdown hides the thumbnail; the redraw leaves it
     * out because isThum is now false.
     */
    private void timeinit() {

        this.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching interrupts the thread, so on reattach a new Thread takes the dead one as its
        // Runnable and runs the same countdown loop again. Before init thunThread is null and
        // nothing starts.
        if (thunThread != null && !thunThread.isAlive()) {
            thunThread = new Thread(thunThread);
            thunThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Interrupting here ends the countdown loop so it stops posting redraws while the view is
        // detached.
        if (thunThread != null) {
            thunThread.interrupt();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Fits square seats to the screen: the width share is screen width over columns plus one, the
     * height share is screen height minus the top bar and 260 dp, over rows; the smaller wins,
     * minus space. At density 3 on a 1080×1920 screen with 20 columns, 10 rows and a 150 px bar:
     * 1080 / 21 = 51, (1920 − 150 − 780) / 10 = 99, so each seat is 51 − 3 = 48 px.
     */
    public void minWidth() {
        int screenWidth = SystemUnit.getScreenWidth(mContext);
        int screenHeight = SystemUnit.getScreenHight(mContext);
        int temp1 = 52;
        int widthSeat = screenWidth / (this.lincol + 1);
        screenHeight = screenHeight - mContext.getResources().getDimensionPixelSize(R.dimen.bar_top) - convertDipOrPx(temp1 + 208);
        int viewHigh_ = screenHeight / this.linrow;
        if (widthSeat > viewHigh_) {
            widthSeat = screenHeight / this.linrow;
        }
        widthSeat = widthSeat - this.space;
        ss_seat_current_width = widthSeat;
        ss_seat_current_height = ss_seat_current_width;
    }

    /**
     * Returns each layout, zoom, scroll, thumbnail and counter field to its starting value so a
     * new plan inherits nothing from the previous one; space is set to 3 here, which minWidth then
     * subtracts.
     */
    public void changePlanInit() {
        x_offset = 0;
        mCanvas = null;
        isThum = false;
        // 上下、行列之间的间距
        space = 3;
        // 缩放倍数
        scale = 1;
        lastPinchDistance = -1;
        zoomRatio = 1;
        isZoom = false;
        zoomEpsilon = 1e-6;
        selectedCount = 0;

        ss_between_offset = 2;
        ss_seat_check_size = 50;
        // 缩略图
        mSSThumView = null;
        // 外矩形边线框
        ss_seat_rect_line = 2;
        mBitMapThumView = null;
        remainingCredit = 1500;

        toLeft = 0;
        toRight = 0;
        // Seats start 24 dp down, which is 72 px at density 3.
        toTop = CommonUtil.convertDipOrPx(24, mContext);
        ToBottom = 0;
        // x 的偏移量
        px_off = 0;
        // y 的偏移量
        py_off = 0;
        disToLine = 0;
        disToTop = 0;
        viewWidth = 0;
        viewHigh = 0;
        isMovie = true;

        isContinu = true;
        numThum = 3; // 3s 后
        isFirst = true;

    }

    /**
     * 将Drawable转化为Bitmap
     *
     * @param drawable
     * @return
     */
    public Bitmap getBitmapFromDrawable(BitmapDrawable drawable) {
        return drawable.getBitmap();
    }

    /**
     * Takes the same monitor as the countdown loop, so a new count cannot land between its check
     * and its decrement; a positive value makes the next pass show the thumbnail.
     */
    public void setNumThum(int num) {
        synchronized (this) {
            this.numThum = num;
        }
    }

    /**
     * Paints one seat at column x, row y into the view canvas and, while the thumbnail is showing,
     * the same seat scaled into the thumbnail canvas. A null bitmap fills the rectangle with the
     * paint's colour instead; onDraw passes a transparent paint for "-2" seats so they leave a
     * gap.
     */
    private void drawSeat(int x, int y, Bitmap bmp, Canvas canvas, Canvas blocks,
                          Paint paint) {
        if (null == bmp) {// 如果图片为空 填充颜色
            canvas.drawRect(seatBounds(x, y), paint);
            if (isThum) {
                blocks.drawRect(thumBounds(x, y), paint);
            }
        } else {
            canvas.drawBitmap(bmp, null, seatBounds(x, y), paint);
            if (isThum) {
                blocks.drawBitmap(bmp, null, thumBounds(x, y), paint);
            }
        }

    }

    /**
     * seat bounds
     */
    private Rect seatBounds(int x, int y) {
        // Maps column and row to content pixels before the canvas translation. With toLeft 24,
        // toTop 72 and 48 px seats, column 2 row 1 is left 24 + 96 = 120, top 72 + 48 = 120, right
        // and bottom 168.
        try {
            int left = toLeft + (x * (ss_seat_current_width));
            int top = toTop + (y * ss_seat_current_height);
            int right = toLeft + ((x + 1) * (ss_seat_current_width));
            int bottom = toTop + ((y + 1) * (ss_seat_current_height));
            return new Rect(left, top, right, bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Rect();
    }

    /**
     * Same rectangle as seatBounds, multiplied by the thumbnail scale and shifted 5 px into the
     * thumbnail's margin; at scale 0.2 a seat at left 120 lands at 24 + 5 = 29.
     */
    private Rect thumBounds(int x, int y) {
        try {

            // 各位置
            int left = (int) ((toLeft + (x * ss_seat_current_width)) * scale) + 5;
            int top = (int) ((toTop + (y * ss_seat_current_height)) * scale) + 5;
            int right = (int) ((toLeft + ((x + 1) * ss_seat_current_width)) * scale) + 5;
            int bottom = (int) ((toTop + ((y + 1) * ss_seat_current_height)) * scale) + 5;

            return new Rect(left, top, right, bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Rect();
    }

    /**
     * 缩略图窗框
     *
     * @param x
     * @param y
     * @return
     */
    private Rect ThumViewSquare(int x, int y) {

        // Outlines in the thumbnail the part of the grid currently on screen: x and y are the
        // scrolled distances, and the frame is as large as the view or the whole grid, whichever
        // is smaller, all scaled and shifted by the 5 px margin.
        try {
            int nWidthLine = viewWidth;
            if (getMeasuredWidth() < viewWidth) {// 如果可以显示的宽度 小于座位图的宽度
                nWidthLine = getMeasuredWidth();
            }

            int nHeighLine = viewHigh;
            if (getMeasuredHeight() < viewHigh) {
                nHeighLine = getMeasuredHeight();
            }
            int left = (int) (x * scale + 5);
            int top = (int) (y * scale + 5);
            int right = (int) (x * scale + 5 + nWidthLine * scale);
            int bottom = (int) (y * scale + 5 + nHeighLine * scale);
            return new Rect(left, top, right, bottom);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return new Rect();
    }

    private int tempX;
    private int tempY;

    /**
     * [官方API]在该函数里对绘图指令进行执行。
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制画布样式

        if (this.totalCountEachRow == 0 || this.rows == 0) {
            // Nothing is drawn until init has set both counts.
            return;
        }

        // If the grid has been scrolled entirely off the top or left, both the drawing and
        // hit-test offsets snap back to the origin.
        if (this.px_off + viewWidth < 0 || this.py_off + viewHigh < 0) {
            px_off = 0;
            py_off = 0;
            disToLine = 0;
            disToTop = 0;

        }

        Paint paint = new Paint();

        // Margins are half a seat and are recomputed every frame, so zooming moves them too. With
        // 48 px seats, 20 columns, 10 rows, toRight 0 and toTop 72: toLeft 24, ToBottom 24,
        // viewWidth 24 + 960 = 984, viewHigh 480 + 24 + 72 = 576.
        toLeft = (int) (Math.round(ss_seat_current_width / 2.0));
        ToBottom = (int) (Math.round(ss_seat_current_height / 2.0));

        int count = totalCountEachRow;
        viewWidth = toLeft + (count * ss_seat_current_width) + this.toRight;
        viewHigh = (rows * ss_seat_current_height) + ToBottom + toTop;

        // A fresh ARGB_8888 thumbnail bitmap is allocated on every draw; if memory runs out the
        // whole frame is skipped, not only the thumbnail.
        if (ss_seat_max_width != 0 && ss_seat_max_height != 0) {
            try {
                mBitMapThumView = Bitmap.createBitmap(ss_seat_thum_size_w, ss_seat_thum_size_h,
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                mBitMapThumView = null;
                return;
            }

            mCanvas = new Canvas();

            // 第一步：显示一张空的图片
            mCanvas.setBitmap(mBitMapThumView);
            // This save is matched by the restore near the end of onDraw only when isThum is set.
            mCanvas.save();
            // 第二步：首先绘制一个目标图

            Paint paintTpm = new Paint();
            // CLEAR mode wipes the new bitmap to fully transparent before anything is painted into
            // it.
            paintTpm.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.CLEAR));
            mCanvas.drawPaint(paintTpm);// fill the background

            // The scale fits the seat map into the thumbnail with a 5 px margin on each side
            // (hence the -10 here and the +5 in thumBounds). The smaller ratio wins so both axes
            // fit. With a 260x130 thumbnail, 20 columns of 51 px, toLeft 26 and 10 rows: width
            // gives 250/1046 ≈ 0.239 and height gives 120/(510 + toTop), below 0.235, so the
            // height ratio is used.
            double widthTemp = (double) (ss_seat_thum_size_w - 10)
                    / ((ss_seat_current_width * (totalCountEachRow) + toLeft + toRight) * 1.0);

            double hightTemp = (double) (ss_seat_thum_size_h - 10)
                    / ((ss_seat_current_height * rows + toTop) * 1.0);

            if (widthTemp <= hightTemp) {// 以宽为参考物
                scale = widthTemp;
            } else {
                scale = hightTemp;
            }

        }
        // 画缩略图底色矩形
        if (isThum) {
            paint.setColor(mContext.getResources().getColor(R.color.ticket_gray));

            // The grey backdrop covers the whole scaled grid inside the 5 px margin; with
            // viewWidth 984 and scale 0.2 it runs from x 5 to 196 + 5 = 201.
            tempX = (int) (viewWidth * scale) + 5;
            tempY = (int) (viewHigh * scale) + 5;
            // 底色区块
            mCanvas.drawRect(5, 5, tempX, tempY,
                    paint);
        }
        // From here on, everything drawn on canvas is in content coordinates shifted by the scroll
        // offsets.
        canvas.translate(px_off, py_off);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        // 定义字体
        Paint text = new Paint();
        text.setTextSize(ss_seat_current_width / 2);
        text.setColor(Color.LTGRAY);

        Paint mGreenPaint = new Paint();
        mGreenPaint.setStrokeWidth(2);
        mGreenPaint.setStyle(Paint.Style.STROKE);
        mGreenPaint.setTextSize(ss_seat_current_width / 2);
        mGreenPaint.setColor(Color.LTGRAY);
        // 绘制屏幕中央的指示标识
        // 座位列数为偶数时
        if (lincol % 2 == 0) {
            // The 1 px centre line sits at (lincol + 1) × width / 2, which equals toLeft plus half
            // the grid width when the seat width is even: 20 columns of 48 px give x 504, from 14
            // dp down to one row past the last. The marker's left edge is one seat further left,
            // at (lincol − 1) × width / 2 = 456. The odd-column branch draws the same geometry.
            canvas.drawBitmap(mBitMapLine, null, new Rect((lincol + 1) * ss_seat_current_width / 2, CommonUtil.convertDipOrPx(14, mContext),
                    (lincol + 1) * ss_seat_current_width / 2 + 1, (linrow + 1) * ss_seat_current_height),
                    paint);
            // 绘制 中间的指示
            canvas.drawBitmap(mBitMapSeatCenterText, (lincol - 1) * ss_seat_current_width / 2, 0, paint);
        } else {
            // 座位列数为奇数时

            canvas.drawBitmap(mBitMapLine, null, new Rect(
                            (lincol + 1) * ss_seat_current_width / 2, CommonUtil.convertDipOrPx(14, mContext),
                            1 + (lincol + 1) * ss_seat_current_width / 2,
                            (linrow + 1) * ss_seat_current_height),
                    paint);
            // 绘制 中间的指示
            canvas.drawBitmap(mBitMapSeatCenterText, (lincol - 1)
                            * ss_seat_current_width / 2, 0,
                    paint);
        }

        // 画座位start
        for (int i = 0; i < seatlist.size(); i++) {

            int seatLen = seatlist.get(i).size();

            for (int j = 0; j < seatLen; j++) {

                Seat sinSeat = seatlist.get(i).get(j);

                // "-2" cells get a transparent fill, so they take up grid space but show nothing
                // and never set the row label; the paint returns to black for the seats that
                // follow.
                if (sinSeat.getSeatState().contentEquals("-2")) {
                    paint.setColor(Color.TRANSPARENT);
                    drawSeat(j, i, null, canvas, mCanvas, paint);
                    paint.setColor(Color.BLACK);
                } else {
                    try {
                        // The row label comes from each non-gap seat's row string, so the last
                        // such seat in the row wins. A non-numeric string throws inside this try,
                        // which also skips drawing that seat.
                        if (sinSeat.getSeatRow() != null && !sinSeat.getSeatRow().equals("")) {
                            rownum[i] = Integer.parseInt(sinSeat.getSeatRow());
                        }

                        // Any state other than "0" and "11" draws the locked bitmap.
                        if (sinSeat.getSeatState().contentEquals("0")) {// 可用


                            drawSeat(j, i, mBitMapSeatNormal, canvas, mCanvas, paint);

                        } else if (sinSeat.getSeatState().contentEquals("11")) {// 已选
                            drawSeat(j, i, mBitMapSeatChecked, canvas, mCanvas, paint);
                        } else {

                            drawSeat(j, i, mBitMapSeatLock, canvas, mCanvas, paint);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }// 画座位end

        // 设置行号
        paint.setTextSize(ss_seat_current_height * 0.4f);
        // The label strip is drawn at x = |px_off| on the translated canvas; when px_off is zero
        // or negative this cancels the translation and keeps the strip on the view's left edge
        // while seats scroll beneath it. It is half a seat wide and one seat tall per row, and is
        // drawn after the seats so it covers them.
        for (int i = 0; i < seatlist.size(); i++) {
            paint.setColor(mContext.getResources().getColor(R.color.ticket_gray));
            canvas.drawRect(new Rect((int) Math.abs(px_off), (this.toTop + (ss_seat_current_height * i)),
                    ((int) Math.abs(px_off) + ss_seat_current_width / 2), (this.toTop + ss_seat_current_height
                    * (i + 1))), paint);
            paint.setColor(Color.WHITE);

            String sstemp;
            // A row with no parsed number shows no label rather than 0; the text is centred a
            // quarter seat in from the strip's left and sits a quarter seat below the row's
            // middle.
            if (rownum[i] == 0) {
                sstemp = "";
            } else {
                sstemp = rownum[i] + "";
            }

            // 显示行号
            canvas.drawText(sstemp,
                    (int) Math.abs(px_off) + ss_seat_current_width / 2 / 2, (toTop + i * ss_seat_current_height
                            + ss_seat_current_height / 2 + ToBottom / 2), paint);
        }

        // 画缩略图的图标 和边框
        if (isThum) {
            // 初始化画笔 设置白色
            paint.setColor(mContext.getResources().getColor(R.color.white));
            paint.setStyle(Paint.Style.STROKE);
            // 設置線的粗度
            paint.setStrokeWidth(ss_seat_rect_line);

            // The viewport frame takes the absolute scroll distances as its origin in the
            // thumbnail and is stroked in white, ss_seat_rect_line pixels thick.
            mCanvas.drawRect(ThumViewSquare((int) Math.abs(px_off), (int) Math.abs(py_off)), paint);

            paint.setStyle(Paint.Style.FILL);

            // 恢复画布
            mCanvas.restore();
        }
        // The thumbnail view gets the freshly built bitmap on every frame; while isThum is off
        // that bitmap is only cleared, so nothing shows.
        if (mSSThumView != null) {
            mSSThumView.setBitmap(mBitMapThumView);
            mSSThumView.invalidate();
        }

    }

    public void setXOffset(int x_offset) {
        this.x_offset = x_offset;
    }

    /**
     * 触摸事件
     */

    /**
     * 返回两个触点的距离
     */
    private float getTwoPoiniterDistance(MotionEvent event) {
        // Euclidean distance between the first two pointers; it is only called while two or more
        // pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 处理多触点缩放
     */
    private void handlePinch(MotionEvent event) {
        double pinchDistance = getTwoPoiniterDistance(event);
        if (lastPinchDistance < 0) {
            lastPinchDistance = pinchDistance; // 初始第一次缩放计
        } else {
            // 计算上一次与这次的缩放比
            zoomRatio = pinchDistance / lastPinchDistance;
            lastPinchDistance = pinchDistance;
            try {
                if (isZoom) {
                    // Each move scales the seat size by the ratio to the previous event's
                    // distance, not the gesture's start, so steps compound: 200 px to 220 px is a
                    // ratio of 1.1, turning 48 px seats into round(52.8) = 53. A step that would
                    // round either side to 0 is ignored, so the grid cannot collapse.
                    if (Math.round(ss_seat_current_width * zoomRatio) > 0
                            && Math.round(ss_seat_current_height * zoomRatio) > 0) {
                        ss_seat_current_width = (int) Math
                                .round(ss_seat_current_width * zoomRatio);
                        ss_seat_current_height = (int) Math
                                .round(ss_seat_current_height * zoomRatio);
                        toLeft = (int) Math.round(ss_seat_current_width / 2.0);
                        toRight = toLeft;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            invalidate();
        }
    }

    public int getToLeft(SeatView ssView) {
        return ssView.toLeft;
    }

    /**
     * Subtracts with no lower bound and returns the new balance; changePlanInit restores 1500.
     */
    public int deductRemaining(int num) {
        remainingCredit -= num;
        return remainingCredit;
    }

    public int getRemaining() {

        return remainingCredit;
    }

    public void resetState() {
        onResetState();
    }

    private void onResetState() {


    }

    public float getPyOff() {
        return py_off;
    }

    public float getPxOff() {
        return px_off;
    }

    public int getViewHigh() {

        return viewHigh;
    }

    public int getDisToTop() {

        return disToTop;
    }

    public int getViewWidth() {

        return viewWidth;
    }

    public int getDisToLine() {

        return disToLine;
    }

    public int getToTop() {

        return toTop;
    }

    public int getRows() {

        return rows;
    }

    public int getToRight() {

        return toRight;
    }

    // 获取多少列
    public int getTotalCountEachRow() {

        return totalCountEachRow;
    }

    /**
     * Accumulates vertical scroll distance for hit testing and seatRect; setDisToTop replaces it
     * outright instead.
     */
    public int addDisToTop(int value) {
        disToTop = disToTop + value;
        return disToTop;
    }

    public int getSeatWidth() {

        return ss_seat_current_width;
    }

    public int getOtherSeatWidth(SeatView ssView) {
        return ss_seat_current_width;
    }

    public int addDisToLine(int value) {
        disToLine = disToLine + value;

        return disToLine;
    }

    public int getSeatHeight() {

        return ss_seat_current_height;
    }

    public int setDisToTop(int value) {
        disToTop = value;
        return disToTop;
    }

    public int setDisToLine(int value) {
        disToLine = value;

        return disToLine;
    }

    public boolean isThum() {

        return isThum;
    }

    /**
     * The argument is not used; returns the height computed in the last onDraw, or 0 before the
     * first draw after a reset.
     */
    public int getViewHighFor(int all) {

        return viewHigh;
    }

    /**
     * Reports one more than selectedCount without changing it.
     */
    public int peekNextCount() {

        return 1 + selectedCount;
    }

    public int getViewWidthFor(int all) {

        return viewWidth;
    }

    public int getImaxPay() {

        return iMaxPay;
    }

    public boolean SetIsThum(boolean isThum) {
        this.isThum = isThum;

        return this.isThum;
    }

    public float setPxOff(float value) {
        px_off = value;

        return px_off;
    }

    /**
     * Inverse of seatRect for columns: adds the scrolled distance back and divides by the seat
     * width. With x 200, disToLine 100, toLeft 24 and 48 px seats, (200 + 100 − 24) / 48 = 5.
     * Integer division truncates toward zero, so a point up to one seat left of the grid also
     * gives 0, and results past the last column come back as is; -1 is returned only when the
     * division throws, as with a zero seat width.
     */
    public int columnAt(int x) {
        int result = -1;
        try {
            result = (x + disToLine - toLeft) / ss_seat_current_width;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Rect seatRectFor(SeatView ssView, int x, int y) {
        return seatRect(x, y);
    }

    /**
     * Screen rectangle of a seat with the scrolled distances subtracted, matching where onDraw
     * paints it when disToLine and disToTop equal −px_off and −py_off.
     */
    private Rect seatRect(int x, int y) {
        try {
            int left = toLeft + (x * (ss_seat_current_width)) - disToLine;
            int top = toTop + (y * ss_seat_current_height) - disToTop;
            int right = toLeft + ((x + 1) * (ss_seat_current_width)) - disToLine;
            int bottom = toTop + ((y + 1) * (ss_seat_current_height)) - disToTop;
            return new Rect(left, top, right, bottom);
        } catch (Exception e) {
            e.printStackTrace();
            return new Rect();
        }

    }

    public boolean getIsMove() {

        return isMovie;
    }

    /**
     * Integer division runs before the multiply, so the result moves in whole multiples of
     * ss_between_offset: 100 px seats with a check size of 50 and offset 4 give 2 × 4 = 8, while
     * any width below the check size gives 0.
     */
    public int computeBetweenOffset() {
        return Math.round(ss_seat_current_width / ss_seat_check_size * ss_between_offset);
    }

    /**
     * A positive dx lowers px_off, which shifts the drawn grid left.
     */
    public float scrollHorizontal(float dx) {
        px_off -= dx;
        return px_off;
    }

    public float setSeatHeight(int height) {
        ss_seat_current_height = height;

        return ss_seat_current_height;
    }

    public float scrollVertical(float dy) {
        py_off -= dy;
        return py_off;
    }

    public int setSeatWidth(int weight) {
        ss_seat_current_width = weight;

        return ss_seat_current_width;
    }

    public OnSeatClickListener getOnSeatClickListener() {

        return mOnSeatClickListener;
    }

    public float setPyOff(float value) {
        py_off = value;
        return py_off;
    }

    public List<List<Seat>> GetSeatList() {

        return seatlist;
    }

    /**
     * Same mapping as columnAt on the vertical axis using disToTop and toTop; a point in the top
     * margin within one seat of the first row also truncates to 0.
     */
    public int rowAt(int y) {
        int result = -1;
        try {
            result = (y + disToTop - toTop) / ss_seat_current_height;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int setToLeft(int value) {
        toLeft = value;

        return toLeft;
    }

    public int decrementCount() {
        selectedCount--;
        return selectedCount;
    }

    public int getSelectedCount() {

        return selectedCount;
    }

    public int setToRight(int value) {
        toRight = value;

        return toRight;
    }

    public void setOnSeatClickListener(OnSeatClickListener listener) {
        mOnSeatClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed. A single pointer first ends any pinch and forces the seat size
        // back into its min/max range before the GestureDetector sees the event; two or more
        // pointers switch to zoom and feed handlePinch. isMovie is false on the first
        // single-pointer event after a pinch and true otherwise.
        if (event.getPointerCount() == 1) {
            if (isZoom) {
                isZoom = false;
                isMovie = false;
                lastPinchDistance = -1;
                zoomRatio = 1;
            } else {
                isMovie = true;
            }
            // Steps one pixel at a time until both sides reach the minimum, recentring the margins
            // and resetting drawing and hit-test offsets to the origin on each step; a 40 px seat
            // below a 48 px floor takes eight steps and ends at 48.
            while (ss_seat_current_width < ss_seat_min_width
                    || ss_seat_current_height < ss_seat_min_height) {
                ss_seat_current_width += 1;
                ss_seat_current_height += 1;
                toLeft = (int) Math.round(ss_seat_current_width / 2.0);
                toRight = toLeft;
                setDisToLine(0);
                setPxOff(0);
                setDisToTop(0);
                setPyOff(0);
                invalidate();
            }
            // Mirror of the loop above for the resource maximum, stepping down one pixel at a time
            // with the same offset reset.
            while (ss_seat_current_width > ss_seat_max_width
                    || ss_seat_current_height > ss_seat_max_height) {
                ss_seat_current_width -= 1;
                ss_seat_current_height -= 1;
                toLeft = (int) Math.round(ss_seat_current_width / 2.0);
                toRight = toLeft;
                setDisToLine(0);
                setPxOff(0);
                setDisToTop(0);
                setPyOff(0);
                invalidate();
            }
            mGestureDetector.onTouchEvent(event);// 交给手势检测器来处理事件
        } else {
            isZoom = true;
            handlePinch(event);
        }

        return true;
    }


    /*
    * 转换dp 到 px
    * */

    public int convertDipOrPx(int supperValue) {
        // The local scale shadows the thumbnail scale field and holds the display density; 0.5 is
        // added away from zero before truncation, so 7 dp at density 2.625 is 18.375 + 0.5, giving
        // 18, and 6 dp at 2.5 is 15.5, giving 15.
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (supperValue * scale + (supperValue >= 0 ? 1 : -1) * 0.5f);
    }

    public void setcurrentSeat(MotionEvent event) {
        // Enlarges seats to at least a fourteenth of the screen width minus space, then scrolls by
        // half the touch coordinates, moving drawing and hit-test offsets together: a touch at
        // (300, 400) lowers px_off by 150 and py_off by 200 and raises disToLine by 150 and
        // disToTop by 200.
        int screenWidth = SystemUnit.getScreenWidth(mContext);
        int min = screenWidth / 14;
        if (ss_seat_current_width < min) {
            ss_seat_current_width = min - space;
            ss_seat_current_height = ss_seat_current_width;
        }



        scrollHorizontal(event.getX() / 2);
        // The cast binds before the division, so the hit-test offsets use the truncated
        // coordinate: x 301.7 adds 150 here while px_off drops by 150.85.
        addDisToLine((int) event.getX() / 2);
        scrollVertical(event.getY() / 2);
        addDisToTop((int) event.getY() / 2);
        invalidate();

        isFirst = false;

    }

    /**
     * Recycles the three seat bitmaps and the thumbnail bitmap and nulls each, so a later onDraw
     * takes drawSeat's null branch and fills plain rectangles instead of touching a recycled
     * bitmap. System.gc is requested only when a thumbnail was released.
     */
    public void freeRecycle() {
        mCanvas = null;
        if (mBitMapSeatChecked != null && !mBitMapSeatChecked.isRecycled()) {
            Log.e("seattest", "mBitMapSeatChecked");
            mBitMapSeatChecked.recycle();
            mBitMapSeatChecked = null;
        }
        if (mBitMapSeatLock != null && !mBitMapSeatLock.isRecycled()) {
            Log.e("seattest", "mBitMapSeatChecked1");
            mBitMapSeatLock.recycle();
            mBitMapSeatLock = null;
        }

        if (mBitMapSeatNormal != null && !mBitMapSeatNormal.isRecycled()) {
            Log.e("seattest", "mBitMapSeatChecked2");
            mBitMapSeatNormal.recycle();

            mBitMapSeatNormal = null;
        }

        if (mBitMapThumView != null && !mBitMapThumView.isRecycled()) {
            Log.e("seattest", "mBitMapThumView");
            mBitMapThumView.recycle();
            mBitMapThumView = null;
            System.gc();
        }

        // The thumbnail view is asked to release its own resources too; mSSThumView itself stays
        // set.
        if(mSSThumView != null){

            mSSThumView.free();
        }
    }

}
