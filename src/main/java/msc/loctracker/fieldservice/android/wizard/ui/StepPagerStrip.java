package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import msc.loctracker.fieldservice.android.R;

/**
 * The row of step segments above the wizard pager, one segment per page. Pages before the current
 * one, the current page and the pages after it get three colours. A tap on a segment is reported
 * with that page's index; the host decides whether the pager may go there.
 */
public class StepPagerStrip extends View {

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    private int pageCount;
    private int currentPage;
    private OnPageSelectedListener onPageSelectedListener;

    private final float tabHeight;
    private final float tabGap;
    private final Paint previousTabPaint = new Paint();
    private final Paint currentTabPaint = new Paint();
    private final Paint nextTabPaint = new Paint();
    private final RectF tabRect = new RectF();

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 4 dp high segments with 4 dp between them.
        float density = getResources().getDisplayMetrics().density;
        tabHeight = 4 * density;
        tabGap = 4 * density;
        previousTabPaint.setColor(getResources().getColor(R.color.primary));
        currentTabPaint.setColor(getResources().getColor(R.color.accent));
        nextTabPaint.setColor(getResources().getColor(R.color.background_gray3));
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) tabHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        // The segments share the width left after the gaps and sit at the bottom of the padding.
        float tabWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - tabGap * (pageCount - 1)) / pageCount;
        tabRect.bottom = getHeight() - getPaddingBottom();
        tabRect.top = tabRect.bottom - tabHeight;
        for (int i = 0; i < pageCount; i++) {
            tabRect.left = getPaddingLeft() + i * (tabWidth + tabGap);
            tabRect.right = tabRect.left + tabWidth;
            canvas.drawRect(tabRect, i < currentPage ? previousTabPaint
                    : (i == currentPage ? currentTabPaint : nextTabPaint));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onPageSelectedListener == null || pageCount <= 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Each page owns an equal slice of the width, its gap included.
            float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) pageCount;
            int position = (int) ((event.getX() - getPaddingLeft()) / pageWidth);
            position = Math.max(0, Math.min(pageCount - 1, position));
            onPageSelectedListener.onPageSelected(position);
        }
        // Taking the down event is what brings the up event here.
        return true;
    }
}
