/*
 * Computes and strokes a grid of square cells spanning the view's full width. The column and row
 * counts set the cell size, getRects turns them into rectangles, and onDraw outlines each one. The
 * setters only store the counts and request no redraw, so a caller must invalidate the view for a
 * change to show.
 */
package obrevex.hvddeveloper.panoramacropforinstagram.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the grid over the photo: numberOfColumns square cells side by side across the whole
 * width, numberOfRows high, centred vertically. Each cell becomes one tile of the split.
 */
public class GridLineView extends View {

    /**
     * Static, so one value is shared by every instance. The editor tests expect it to match
     * getGridHeight, for example 180 for two columns on a 360 px view.
     */
    public static int gridHeight;

    private int numberOfColumns = 2;
    private int numberOfRows = 1;
    private final Paint paint = new Paint();

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    public void setNumberOfRows(int numberOfRows) {
        this.numberOfRows = numberOfRows;
    }

    public int getGridWidth() {
        return getWidth();
    }

    public int getGridHeight() {
        // The division comes first: 360 px over 5 columns gives 72 px cells, and one row is then
        // 72 high. Zero columns would throw.
        return getWidth() / numberOfColumns * numberOfRows;
    }

    /**
     * The cells in this view's coordinates, left to right, then top to bottom.
     */
    public ArrayList<Rect> getRects() {
        ArrayList<Rect> rects = new ArrayList<>();
        int cell = getWidth() / numberOfColumns;
        // Centres the grid vertically: a 400 px high view with a 180 px grid starts 110 px down.
        int top = (getHeight() - getGridHeight()) / 2;
        for (int row = 0; row < numberOfRows; row++) {
            for (int col = 0; col < numberOfColumns; col++) {
                // Horizontal edges come from col * width / columns rather than col * cell, so the
                // last cell reaches the right edge; 361 px in 2 columns gives 0-180 and 180-361.
                // Rows step by the truncated cell size.
                rects.add(new Rect(col * getWidth() / numberOfColumns, top + row * cell,
                        (col + 1) * getWidth() / numberOfColumns, top + (row + 1) * cell));
            }
        }
        return rects;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Rect rect : getRects()) {
            // Each rectangle is stroked on its own, so an edge shared by two cells is drawn twice.
            canvas.drawRect(rect, paint);
        }
    }
}
