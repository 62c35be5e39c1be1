/*
 * Shows a bitmap through a single Matrix that only ever holds scale and translation. resetZoom
 * sets the matrix to the fit, onTouchEvent pans it with one finger and scales it about the
 * fingers' midpoint with two, and transformCoordTouchToBitmap inverts it to map view points to
 * bitmap pixels. fitScale is shared by resetZoom and the pinch clamp, so a new image or view size
 * also changes the minimum zoom.
 */
package obrevex.hvddeveloper.panoramacropforinstagram.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the whole photo fitted and centred; one finger moves it, two fingers zoom it, never
 * smaller than the fit.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private float fitScale = 1f;
    private float lastDistance;
    private Bitmap bitmap;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw through setImageMatrix; other scale types
        // would ignore the matrix.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Stored for transformCoordTouchToBitmap, which scales by the bitmap's pixel size.
        bitmap = bm;
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // resetZoom skips a bitmap that was set before layout, because the width check fails; the
        // fit is applied here once the view has its size.
        resetZoom();
    }

    /**
     * Fits the whole photo in the view, centred, on whole pixels like the grid.
     */
    public void resetZoom() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The smaller ratio makes both sides fit: 900x300 in a 360x400 view gives min(0.4, 1.33) =
        // 0.4.
        fitScale = Math.min((float) getWidth() / width, (float) getHeight() / height);
        matrix.setScale(fitScale, fitScale);
        // The casts truncate the centring offsets to whole pixels. The example gives (0, 140), so
        // the photo spans view rows 140 to 260.
        matrix.postTranslate((int) ((getWidth() - width * fitScale) / 2), (int) ((getHeight() - height * fitScale) / 2));
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the remaining finger becomes the pan anchor.
                // Without this, the next single-finger move would jump by the gap between the two
                // fingers.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(stays), event.getY(stays));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // Pans by the change since the last event; nothing limits how far the photo
                    // can be dragged.
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    last.set(event.getX(), event.getY());
                } else {
                    float distance = distance(event);
                    float[] values = new float[9];
                    matrix.getValues(values);
                    // Only scale and translation are ever applied, so MSCALE_X is the current
                    // zoom.
                    float scale = values[Matrix.MSCALE_X];
                    // The new zoom is the old zoom times the change in finger spread, clamped to
                    // fitScale..5 x fitScale. At a fit of 0.4, a spread growing from 100 to 200 px
                    // gives 0.8.
                    float newScale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * distance / lastDistance));
                    // Scales by the ratio about the midpoint of the first two fingers, so that
                    // point stays on the same bitmap pixel.
                    matrix.postScale(newScale / scale, newScale / scale,
                            (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    // Kept so that each move scales only by the spread change since the previous
                    // event.
                    lastDistance = distance;
                }
                setImageMatrix(matrix);
                break;
        }
        // Claims every event, so the later moves of a gesture keep arriving here.
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Maps a point of this view to the bitmap's pixels under the present zoom and pan; with clip,
     * the point is kept inside the bitmap.
     */
    public PointF transformCoordTouchToBitmap(float x, float y, boolean clip) {
        Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to drawable coordinates.
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        Drawable drawable = getDrawable();
        // The drawable's intrinsic size can differ from the bitmap's pixel size, so the point is
        // rescaled. This needs a bitmap set through setImageBitmap. At the fit, view point (360,
        // 260) maps to (900, 300).
        float bitmapX = point[0] * bitmap.getWidth() / drawable.getIntrinsicWidth();
        float bitmapY = point[1] * bitmap.getHeight() / drawable.getIntrinsicHeight();
        if (clip) {
            // Clamps to 0..width inclusive, so a point past the right edge gives width, not width
            // - 1.
            bitmapX = Math.min(Math.max(bitmapX, 0), bitmap.getWidth());
            bitmapY = Math.min(Math.max(bitmapY, 0), bitmap.getHeight());
        }
        return new PointF(bitmapX, bitmapY);
    }
}
