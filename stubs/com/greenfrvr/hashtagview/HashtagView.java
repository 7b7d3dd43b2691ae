/*
 * Stand-in for HashtagView (com.greenfrvr.hashtagview), a library no registry serves. Written for
 * this app: a ViewGroup that shows each item of its data as a rounded tag, left to right in rows
 * that wrap at the view's width. A tap on a tag reports the item to every listener added with
 * addOnTagClickListener (listeners add up; none is replaced). The tag text is the transform's
 * prepare(item). The app never turns on selection, so tags are never selected and
 * prepareSelected is not used. No custom XML attributes.
 */
package com.greenfrvr.hashtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HashtagView extends ViewGroup {
    private static final int TAG_BACKGROUND = 0xFFE3E8EF;
    private static final int TAG_TEXT = 0xFF37474F;

    /** Told about a tap on a tag, with the data item the tag shows. */
    public interface TagsClickListener {
        void onItemClicked(Object item);
    }

    /** Gives the text shown for an item, when not selected and when selected. */
    public interface DataStateTransform<T> {
        CharSequence prepare(T item);

        CharSequence prepareSelected(T item);
    }

    /** The shown items, in the order of the tag views (child i shows item i). */
    private final List<Object> mItems = new ArrayList<>();
    private final List<TagsClickListener> mClickListeners = new ArrayList<>();
    private final int mSpacing;

    private final OnClickListener mTagClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Object item = view.getTag();
            for (TagsClickListener listener : new ArrayList<>(mClickListeners)) {
                listener.onItemClicked(item);
            }
        }
    };

    public HashtagView(Context context) {
        this(context, null);
    }

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = Math.round(dp(6));
    }

    /** Replaces every shown tag with one tag per item of list. */
    public <T> void setData(List<T> list, DataStateTransform<T> transform) {
        removeAllViews();
        mItems.clear();
        if (list != null) {
            for (T item : list) {
                CharSequence text = transform != null ? transform.prepare(item) : String.valueOf(item);
                mItems.add(item);
                addView(createTagView(item, text));
            }
        }
        requestLayout();
        invalidate();
    }

    public void addOnTagClickListener(TagsClickListener listener) {
        if (listener != null) {
            mClickListeners.add(listener);
        }
    }

    /** Removes the tag of item (found by equals); false when no tag shows it. */
    public boolean removeItem(Object item) {
        int index = mItems.indexOf(item);
        if (index < 0) {
            return false;
        }
        mItems.remove(index);
        removeViewAt(index);
        requestLayout();
        return true;
    }

    private TextView createTagView(Object item, CharSequence text) {
        TextView tag = new TextView(getContext());
        tag.setText(text);
        tag.setTag(item);
        tag.setTextColor(TAG_TEXT);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tag.setGravity(Gravity.CENTER);
        tag.setMaxLines(1);
        tag.setEllipsize(TextUtils.TruncateAt.END);
        int horizontal = Math.round(dp(12));
        int vertical = Math.round(dp(6));
        tag.setPadding(horizontal, vertical, horizontal, vertical);
        GradientDrawable background = new GradientDrawable();
        background.setColor(TAG_BACKGROUND);
        background.setCornerRadius(dp(16));
        tag.setBackground(background);
        tag.setOnClickListener(mTagClick);
        return tag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (rowWidth > 0 && rowWidth + mSpacing + childWidth > maxRowWidth) {
                usedHeight += rowHeight + mSpacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? mSpacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            usedWidth = Math.max(usedWidth, rowWidth);
        }
        usedHeight += rowHeight;

        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRowWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > 0 && x + mSpacing + childWidth > maxRowWidth) {
                y += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            if (x > 0) {
                x += mSpacing;
            }
            int left = getPaddingLeft() + x;
            child.layout(left, y, left + childWidth, y + childHeight);
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
