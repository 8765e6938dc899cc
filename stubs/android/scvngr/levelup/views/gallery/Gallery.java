/*
 * Replacement for the levelup Gallery (scvngr.levelup.views.gallery): a horizontal strip of the
 * adapter's views with the selected one centred. Dragging moves the strip, and letting go settles
 * on the item nearest the centre; tapping an item selects it. A new selection is reported to the
 * OnItemSelectedListener from the view's message queue once it settles, and while dragging too if
 * callbackDuringFling is set.
 */
package scvngr.levelup.views.gallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * A drag moves the strip exactly with the finger, and letting go or cancelling jumps straight to
 * the settled place. The levelup Gallery, like the platform Gallery it follows, also flings on
 * release and scrolls items into place with an animation.
 */
public class Gallery extends AdapterView<SpinnerAdapter> {
    private final int touchSlop;
    private SpinnerAdapter adapter;
    private int spacing;
    private int gravity = Gravity.CENTER_VERTICAL;
    private float unselectedAlpha = 0.5f;
    private boolean callbackDuringFling = true;
    private int selected = -1;
    private int reported = -1;
    /** How far the strip is dragged past the selected item's centred place, in pixels. */
    private float drag;
    private float downX;
    private float lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    private final Runnable reportSelection = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the touch slop is read here. Spacing, gravity and unselected alpha in the layout's
        // attributes are ignored and must be set through the setters, whereas the platform Gallery
        // reads them from the AttributeSet.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        requestLayout();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        this.unselectedAlpha = unselectedAlpha;
        requestLayout();
    }

    public void setCallbackDuringFling(boolean shouldCallback) {
        callbackDuringFling = shouldCallback;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter reports its selection again, even at the same position.
        selected = -1;
        reported = -1;
        fill();
    }

    public void setSelection(int position) {
        select(position);
    }

    private void fill() {
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Every item's view is built at once, with no view passed for reuse, whereas the
            // platform Gallery builds only the views that fit on screen and recycles them.
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, i, params != null ? params : generateDefaultLayoutParams(), true);
        }
        select(selected);
        invalidate();
    }

    private void select(int position) {
        int count = getChildCount();
        selected = count == 0 ? -1 : Math.max(0, Math.min(position, count - 1));
        drag = 0;
        requestLayout();
        removeCallbacks(reportSelection);
        post(reportSelection);
    }

    private void report() {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (selected == reported || listener == null) {
            return;
        }
        reported = selected;
        if (selected < 0) {
            listener.onNothingSelected(this);
        } else {
            listener.onItemSelected(this, getChildAt(selected), selected, adapter.getItemId(selected));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            width += child.getMeasuredWidth() + (i > 0 ? spacing : 0);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (selected < 0) {
            return;
        }
        int x = Math.round(getWidth() / 2f - centreOf(selected) - drag);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int top;
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    top = getPaddingTop();
                    break;
                case Gravity.BOTTOM:
                    top = getHeight() - getPaddingBottom() - h;
                    break;
                default:
                    top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
                    break;
            }
            child.layout(x, top, x + w, top + h);
            child.setAlpha(i == selected ? 1f : unselectedAlpha);
            x += w + spacing;
        }
    }

    /** The centre of item i, measured from the start of the strip. */
    private float centreOf(int i) {
        float x = 0;
        for (int j = 0; j < i; j++) {
            x += getChildAt(j).getMeasuredWidth() + spacing;
        }
        return x + getChildAt(i).getMeasuredWidth() / 2f;
    }

    /** Moves the strip by dx pixels and selects the item now nearest the centre. */
    private void dragBy(float dx) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        float at = Math.max(centreOf(0), Math.min(centreOf(selected) + drag + dx, centreOf(count - 1)));
        int nearest = 0;
        for (int i = 1; i < count; i++) {
            if (Math.abs(centreOf(i) - at) < Math.abs(centreOf(nearest) - at)) {
                nearest = i;
            }
        }
        selected = nearest;
        drag = at - centreOf(nearest);
        requestLayout();
        if (callbackDuringFling) {
            report();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    dragBy(lastX - event.getX());
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    select(selected);
                } else {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
                            select(i);
                            break;
                        }
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    select(selected);
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
