/*
 * Drives the editor through its public fields and through real touch and click events. It reads
 * results back through the bitmap, the grid's rectangles and transformCoordTouchToBitmap. Every
 * expectation rests on the fit: scale 0.4 with a 140 px top. Until a gesture changes the matrix,
 * view point (x, y) on the photo maps to bitmap pixel (x / 0.4, (y - 140) / 0.4).
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import obrevex.hvddeveloper.panoramacropforinstagram.util.GridLineView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The editor, opened by sharing a 900x300 photo of three colour bands: it fits the 360 px wide
 * view at scale 0.4, 120 px high, with its top 140 px down the 400 px high view.
 */
public class MainActivityTest extends AppTestBase {

    @Test
    public void sharedPhotoShowsWholeUnderTheGrid() throws Exception {
        MainActivity main = sharePhoto();

        assertEquals(900, main.origBitmap.getWidth());
        assertEquals(300, main.origBitmap.getHeight());
        // Top-left of the fitted photo: view point (0, 140) is bitmap pixel (0, 0).
        assertPoint(0, 0, main.touchImageView.transformCoordTouchToBitmap(0, 140, false));
        // Bottom-right: 140 + 120 = 260 down and the full 360 across give (900, 300).
        assertPoint(900, 300, main.touchImageView.transformCoordTouchToBitmap(360, 260, false));
        // The default is two columns, so there are two cells.
        assertEquals(2, main.gridLineView.getRects().size());
        // 360 / 2 * 1 row = 180, which is taller than the 120 px photo.
        assertEquals(180, GridLineView.gridHeight);
    }

    @Test
    public void largePhotoIsSampledToTheWindow() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asked for at least 540x540 (1.5 window widths): 2400 px is halved twice.
        MainActivity main = sharePhoto(photo(2400, 2400));

        // 600 is the last halving that is still at least 540; one more would give 300.
        assertEquals(600, main.origBitmap.getWidth());
        assertEquals(600, main.origBitmap.getHeight());
    }

    @Test
    public void dragMovesAndPinchZoomsThePhoto() throws Exception {
        MainActivity main = sharePhoto();
        // Touches land on the editor's stack, where the grid lies over the photo.
        View view = (View) main.touchImageView.getParent();

        // A one-finger drag 30 px to the right.
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_MOVE, 130, 200);
        touch(view, MotionEvent.ACTION_UP, 130, 200);
        // The photo's top-left corner has moved from view x 0 to x 30.
        assertPoint(0, 0, main.touchImageView.transformCoordTouchToBitmap(30, 140, false));

        touch(view, MotionEvent.ACTION_DOWN, 160, 200);
        // The second finger goes down at pointer index 1, 100 px from the first; this spread is
        // the pinch's base.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 200, 260, 200);
        // The spread grows from 100 to 200 px, so the zoom doubles from 0.4 to 0.8 about the
        // midpoint (210, 200).
        touch(view, MotionEvent.ACTION_MOVE, 110, 200, 310, 200);
        // Twice the fit about (210, 200): that point stays on the same pixel, and the edges close in.
        assertPoint(450, 150, main.touchImageView.transformCoordTouchToBitmap(210, 200, false));
        // View x 30 is 180 px left of the midpoint, and 180 / 0.8 = 225, so it lies 225 pixels
        // left of 450, at 225.
        assertPoint(225, 150, main.touchImageView.transformCoordTouchToBitmap(30, 200, false));

        // Zooming out stops at the fit: the view's width spans the photo's 900 px again.
        touch(view, MotionEvent.ACTION_MOVE, 200, 200, 210, 200);
        // The spread falls from 200 to 10 px, which asks for 0.8 * 10 / 200 = 0.04. The clamp
        // holds the zoom at 0.4, where 360 view px cover 900 bitmap px.
        assertEquals(900, main.touchImageView.transformCoordTouchToBitmap(360, 200, false).x
                - main.touchImageView.transformCoordTouchToBitmap(0, 200, false).x, 0.01);
    }

    @Test
    public void rotateButtonsTurnThePhotoEachWay() throws Exception {
        MainActivity main = sharePhoto();

        // rotateIV turns the photo a quarter turn left, swapping its width and height.
        main.rotateIV.performClick();
        assertEquals(300, main.origBitmap.getWidth());
        assertEquals(900, main.origBitmap.getHeight());
        // Turned left, the red band is at the bottom.
        assertEquals(BANDS[0], main.origBitmap.getPixel(150, 850));

        main.rotate2IV.performClick();
        main.rotate2IV.performClick();
        // Two clicks of the other button turn the photo half round, so the red band moves to the
        // top.
        assertEquals(BANDS[0], main.origBitmap.getPixel(150, 50));

        // A file that is no photo leaves the editor empty, and the buttons do nothing.
        File text = new File(app.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "no photo".getBytes());
        // The text file cannot be decoded, so the editor opens with no bitmap.
        MainActivity empty = sharePhoto(Uri.fromFile(text));
        empty.rotateIV.performClick();
        empty.rotate2IV.performClick();
        // The clicks above must not throw, and the bitmap stays null.
        assertNull(empty.origBitmap);
    }

    @Test
    public void tappedNumberSetsTheColumns() throws Exception {
        MainActivity main = sharePhoto();

        // Item 3 of the strip carries 5.
        main.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();

        assertEquals(5, main.gridLineView.getRects().size());
        // 360 / 5 = 72, so the last cell is 72 px wide.
        assertEquals(72, main.gridLineView.getRects().get(4).width());
        // One row gives 72 * 1.
        assertEquals(72, GridLineView.gridHeight);
    }

    @Test
    public void splitNeedsThePhotoToCoverEveryCell() throws Exception {
        MainActivity main = sharePhoto();

        // With the default two columns, the grid is 180 px high but the fitted photo is only 120
        // px, so the cells reach past the photo.
        main.nextButton.performClick();
        idle();

        assertEquals("Photo must cover the entire area without any white space. Please fix and try again.", message(dialog()));
        assertEquals("Split", main.nextButton.getText().toString());
        // The editor stays in place, and the preview never appears.
        assertEquals(View.INVISIBLE, main.viewPagerHolder.getVisibility());
    }

    @Test
    public void splitCropsOneTileACellAndPreviewsThem() throws Exception {
        MainActivity main = splitInThree();

        // Three columns make a 120 px high grid centred from 140 to 260, exactly the fitted photo,
        // so every cell is covered.
        assertEquals(3, main.bitmaps.size());
        for (int i = 0; i < 3; i++) {
            Bitmap tile = main.bitmaps.get(i);
            // Each 120 px cell at scale 0.4 spans 300 bitmap pixels.
            assertEquals(300, tile.getWidth());
            assertEquals(300, tile.getHeight());
            // Tile i takes bitmap x from 300i to 300i + 300, so its centre falls in its own band.
            assertEquals(BANDS[i], tile.getPixel(150, 150));
        }
        // There is one preview page and one tab per tile.
        assertEquals(3, main.viewPager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(View.VISIBLE, main.viewPagerHolder.getVisibility());
        // The buttons are relabelled for the preview step.
        assertEquals("Post to Instagram", main.nextButton.getText().toString());
        assertEquals("Start Over", main.backButton.getText().toString());
    }

    @Test
    public void backInThePreviewAsksThenReturnsToTheEditor() throws Exception {
        MainActivity main = splitInThree();

        main.onBackPressed();
        assertEquals("You are about to leave this screen. Are you sure?", message(dialog()));
        // Confirming leaves the preview and restores the editor's labels and grid.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("Split", main.nextButton.getText().toString());
        assertEquals("Cancel", main.backButton.getText().toString());
        assertEquals(View.INVISIBLE, main.viewPagerHolder.getVisibility());
        assertEquals(View.VISIBLE, main.gridLineView.getVisibility());

        // In the editor, the back button cancels: the activity finishes and starts StartActivity.
        main.backButton.performClick();
        assertTrue(main.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertPoint(float x, float y, PointF point) {
        // A tolerance of 0.01 px absorbs float error from inverting the matrix.
        assertEquals(x, point.x, 0.01);
        assertEquals(y, point.y, 0.01);
    }

    private static void touch(View view, int action, float... xy) {
        // Coordinates come as x, y pairs, one pair per pointer.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so index 0 is always the first finger.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // All pointers share one event. downTime and eventTime are both now, precision is 1, and
        // meta, button, device, edge, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
