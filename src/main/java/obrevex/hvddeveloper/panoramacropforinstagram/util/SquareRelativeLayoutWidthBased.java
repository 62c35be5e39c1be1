/*
 * Forces a square by measuring its height with the width's constraints.
 */
package obrevex.hvddeveloper.panoramacropforinstagram.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height is its width, so the preview shows one square tile.
 */
public class SquareRelativeLayoutWidthBased extends RelativeLayout {

    public SquareRelativeLayoutWidthBased(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice measures the height under the same mode and size as the
        // width. An exact 360 px width therefore yields 360 x 360, and children lay out inside
        // that square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
