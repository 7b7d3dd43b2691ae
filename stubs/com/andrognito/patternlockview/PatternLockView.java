/*
 * Stand-in for PatternLockView (com.andrognito.patternlockview), a library no registry serves.
 * Written for this app: a 3x3 grid of dots a finger draws a pattern over. Touching down starts a
 * new drawing (removing any shown one), every dot the finger reaches is added once (a dot jumped
 * over in a straight line is added too), and lifting the finger completes the drawing, which stays
 * shown until clearPattern or the next touch. Listeners get onStarted / onProgress / onComplete /
 * onCleared. setViewMode(PatternViewMode.WRONG) shows the drawn pattern in red, CORRECT in blue.
 * No custom XML attributes.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    /**
     * Always a 3 by 3 grid in this stub; the library's view also has setDotCount and a dotCount
     * XML attribute for other grid sizes.
     */
    private static final int DOT_COUNT = 3;
    private static final int COLOR_NORMAL = 0xFF9E9E9E;
    private static final int COLOR_CORRECT = 0xFF3F51B5;
    private static final int COLOR_WRONG = 0xFFE53935;

    /** The display modes of a drawn pattern, for setViewMode. */
    public static final class PatternViewMode {
        public static final int CORRECT = 0;
        /**
         * The library also has AUTO_DRAW with value 1. This stub has no such mode, and onDraw
         * shows any value but WRONG in the CORRECT colour.
         */
        public static final int WRONG = 2;

        private PatternViewMode() {
        }
    }

    /** One dot of the grid. Its id is row * 3 + column: 0 top left, 8 bottom right. */
    public static class Dot {
        private final int mRow;
        private final int mColumn;

        Dot(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        public int getId() {
            return mRow * DOT_COUNT + mColumn;
        }

        @Override
        public String toString() {
            return "(Row = " + mRow + ", Col = " + mColumn + ")";
        }
    }

    private final Dot[][] mDots = new Dot[DOT_COUNT][DOT_COUNT];
    private final boolean[][] mSelected = new boolean[DOT_COUNT][DOT_COUNT];
    private final ArrayList<Dot> mPattern = new ArrayList<>();
    private final List<PatternLockViewListener> mListeners = new ArrayList<>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mViewMode = PatternViewMode.CORRECT;
    private boolean mDrawing = false;
    private float mFingerX;
    private float mFingerY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                mDots[row][column] = new Dot(row, column);
            }
        }
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeWidth(dp(4));
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** PatternViewMode.CORRECT or PatternViewMode.WRONG: the colour the drawn pattern shows in. */
    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        invalidate();
    }

    /** Removes the shown pattern and tells the listeners (onCleared). */
    public void clearPattern() {
        mDrawing = false;
        resetPattern();
        notifyCleared();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mPattern.isEmpty()) {
                    resetPattern();
                    notifyCleared();
                }
                mViewMode = PatternViewMode.CORRECT;
                mDrawing = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                trackFinger(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDrawing) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    trackFinger(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDrawing) {
                    trackFinger(event.getX(), event.getY());
                    mDrawing = false;
                    invalidate();
                    if (!mPattern.isEmpty()) {
                        notifyComplete();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDrawing) {
                    mDrawing = false;
                    resetPattern();
                    notifyCleared();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(dp(280));
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        // A square when a side is free to shrink.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = Math.min(height, width);
        }
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            width = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getCellSize();
        if (cell <= 0) {
            return;
        }
        int patternColor = mViewMode == PatternViewMode.WRONG ? COLOR_WRONG : COLOR_CORRECT;

        if (!mPattern.isEmpty()) {
            mPathPaint.setColor(patternColor);
            mPathPaint.setAlpha(160);
            Dot previous = mPattern.get(0);
            for (int i = 1; i < mPattern.size(); i++) {
                Dot dot = mPattern.get(i);
                canvas.drawLine(getCenterX(previous.getColumn()), getCenterY(previous.getRow()),
                        getCenterX(dot.getColumn()), getCenterY(dot.getRow()), mPathPaint);
                previous = dot;
            }
            if (mDrawing) {
                canvas.drawLine(getCenterX(previous.getColumn()), getCenterY(previous.getRow()),
                        mFingerX, mFingerY, mPathPaint);
            }
        }

        float radius = Math.min(cell * 0.1f, dp(8));
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                boolean selected = mSelected[row][column];
                mDotPaint.setColor(selected ? patternColor : COLOR_NORMAL);
                canvas.drawCircle(getCenterX(column), getCenterY(row), selected ? radius * 1.6f : radius, mDotPaint);
            }
        }
    }

    private void trackFinger(float x, float y) {
        addDotAt(x, y);
        mFingerX = x;
        mFingerY = y;
        invalidate();
    }

    /** Adds the dot under (x, y), if any and not yet in the pattern. */
    private void addDotAt(float x, float y) {
        Dot hit = findDot(x, y);
        if (hit == null || mSelected[hit.getRow()][hit.getColumn()]) {
            return;
        }
        if (mPattern.isEmpty()) {
            notifyStarted();
        } else {
            // A straight jump over the middle dot of a row, column or diagonal takes that dot too.
            Dot last = mPattern.get(mPattern.size() - 1);
            int rowStep = hit.getRow() - last.getRow();
            int columnStep = hit.getColumn() - last.getColumn();
            if ((Math.abs(rowStep) == 2 || rowStep == 0) && (Math.abs(columnStep) == 2 || columnStep == 0)) {
                Dot middle = mDots[last.getRow() + rowStep / 2][last.getColumn() + columnStep / 2];
                if (!mSelected[middle.getRow()][middle.getColumn()]) {
                    addDot(middle);
                }
            }
        }
        addDot(hit);
    }

    private void addDot(Dot dot) {
        mSelected[dot.getRow()][dot.getColumn()] = true;
        mPattern.add(dot);
        notifyProgress();
    }

    private Dot findDot(float x, float y) {
        float cell = getCellSize();
        if (cell <= 0) {
            return null;
        }
        float hitRadius = cell * 0.35f;
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                float dx = x - getCenterX(column);
                float dy = y - getCenterY(row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return mDots[row][column];
                }
            }
        }
        return null;
    }

    private void resetPattern() {
        mPattern.clear();
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                mSelected[row][column] = false;
            }
        }
        mViewMode = PatternViewMode.CORRECT;
        invalidate();
    }

    /** The side of one grid cell: the grid is the largest square inside the padding. */
    private float getCellSize() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(width, height) / (float) DOT_COUNT;
    }

    private float getCenterX(int column) {
        float cell = getCellSize();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + (width - cell * DOT_COUNT) / 2f;
        return left + cell * (column + 0.5f);
    }

    private float getCenterY(int row) {
        float cell = getCellSize();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float top = getPaddingTop() + (height - cell * DOT_COUNT) / 2f;
        return top + cell * (row + 0.5f);
    }

    private void notifyStarted() {
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onStarted();
        }
    }

    private void notifyProgress() {
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onProgress(new ArrayList<>(mPattern));
        }
    }

    private void notifyComplete() {
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onComplete(new ArrayList<>(mPattern));
        }
    }

    private void notifyCleared() {
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onCleared();
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
