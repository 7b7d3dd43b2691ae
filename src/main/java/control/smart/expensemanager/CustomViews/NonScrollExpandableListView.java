/*
 * An expandable list that measures itself tall enough to show every row, so its parent lays it out
 * at full height rather than letting it scroll on its own. onMeasure swaps in an oversized AT_MOST
 * height, then copies the measured height into the layout params, and any exception is reported to
 * Crashlytics instead of being thrown.
 */
package control.smart.expensemanager.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NonScrollExpandableListView extends ExpandableListView {

    public NonScrollExpandableListView(Context context) {
        super(context);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a very large height limit so every row is laid out and the list never scrolls
        try {
            // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE / 4 is about the
            // largest size that still fits in the remaining bits.
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE / 4, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // If getLayoutParams returns null, this line throws, and the catch below records the
            // error.
            params.height = getMeasuredHeight();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


}
