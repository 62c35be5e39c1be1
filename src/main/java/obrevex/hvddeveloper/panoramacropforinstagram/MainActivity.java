/*
 * Lets the user fit a chosen photo under a grid of 2 to 10 columns, cut it into one bitmap per
 * grid cell, preview the pieces and save them to the device gallery. onCreate loads the image once
 * layout sizes are known, and the split button starts a background task that crops origBitmap
 * along the grid's on-screen rectangles. The task's result becomes the shared bitmaps list, which
 * feeds both the cached PNG files shown in the pager and the gallery inserts. The finalScreen flag
 * and the stored session count choose between edit mode, the preview screen, a rating prompt and
 * an interstitial ad around the save.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import obrevex.hvddeveloper.panoramacropforinstagram.util.CustomPagerAdapter;
import obrevex.hvddeveloper.panoramacropforinstagram.util.GridLineView;
import obrevex.hvddeveloper.panoramacropforinstagram.util.MyRecyclerViewAdapter;
import obrevex.hvddeveloper.panoramacropforinstagram.util.SquareRelativeLayoutWidthBased;
import obrevex.hvddeveloper.panoramacropforinstagram.util.TouchImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/**
 * Holds the editing state shared by the listeners and the split task: origBitmap is the current,
 * possibly rotated, source image and bitmaps holds the last split result.
 */
public class MainActivity extends BaseActivity {
    GridLineView gridLineView;
    TouchImageView touchImageView;
    Button nextButton;
    Button backButton;
    TextView mainTV;
    ImageView rotateIV;
    ImageView rotate2IV;
    LinearLayout footerLayout;
    RecyclerView recyclerView;
    MyRecyclerViewAdapter adapter;
    LinearLayout postButtonLayout;
    ViewPager viewPager;
    View transparentBG;
    SquareRelativeLayoutWidthBased viewPagerHolder;
    /**
     * Null until decoding succeeds, which the rotate and split buttons check before acting; each
     * rotate tap replaces it with a rotated copy.
     */
    Bitmap origBitmap;
    /**
     * Set from the display size in the layout callback; it sizes the decode target at 1.5 times
     * this width and the preview scaling.
     */
    private int windowWidth;
    /**
     * Cleared before each split and replaced wholesale by the task result in onPostExecute;
     * getImageUris and saveGridToGallery both read it, and the save reverses it in place.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<>();
    /**
     * True only while the split preview is shown; onBackPressed uses it to ask before leaving
     * instead of closing the activity.
     */
    private boolean finalScreen = false;
    /**
     * Limits the interstitial to one showing per preview; it is reset when the user starts over or
     * leaves the preview.
     */
    private boolean interstitialAdShown = false;
    private InterstitialAd mInterstitialAd;
    /**
     * Starts at 2, the first entry in the column picker, and is overwritten on each picker tap.
     */
    private int selectedColumns = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The ad SDK is initialised here, before the interstitial created at the end of this
        // method loads its first ad.
        MobileAds.initialize(this,
                getString(R.string.admobapp_id));

        gridLineView = findViewById(R.id.gridLines);
        touchImageView = findViewById(R.id.touchIV);
        nextButton = findViewById(R.id.nextButton);
        backButton = findViewById(R.id.backButton);
        mainTV = findViewById(R.id.mainTV);
        rotateIV = findViewById(R.id.rotateIV);
        rotate2IV = findViewById(R.id.rotate2IV);
        footerLayout = findViewById(R.id.layoutFooter);
        recyclerView = findViewById(R.id.recycler_view);
        postButtonLayout = findViewById(R.id.post_button_layout);
        viewPager = findViewById(R.id.view_pager);
        transparentBG = findViewById(R.id.transparent_bg);
        viewPagerHolder = findViewById(R.id.view_pager_holder);

        //Button icons
        Drawable closeIcon = AppCompatResources.getDrawable(this, R.drawable.ic_close_black_24dp);
        backButton.setCompoundDrawablesWithIntrinsicBounds(closeIcon, null, null, null);

        Drawable doneIcon = AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(doneIcon, null, null, null);


        //Load the image once the grid has been laid out
        final ViewTreeObserver observer = gridLineView.getViewTreeObserver();
        // The listener runs after the grid view has been measured, so getGridHeight and the window
        // size give real values rather than zero.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so later layout passes, such as those after a column
                // change, do not decode the image again. The image Uri must arrive as a string
                // extra named imageUri.
                gridLineView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                //Initialize Grid Height
                GridLineView.gridHeight = gridLineView.getGridHeight();

                //Get uri from intent
                Uri selectedImage = Uri.parse(getIntent().getExtras().getString("imageUri"));

                Log.e("selectedImage", selectedImage.toString());

                //Get width and height of the window
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                windowWidth = size.x;
                int windowHeight = size.y;

                // If getSize left either dimension at zero, the display metrics are used instead.
                if (windowWidth == 0 || windowHeight == 0) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    windowWidth = displayMetrics.widthPixels;
                    windowHeight = displayMetrics.heightPixels;
                }

                //Convert image uri to bitmap
                try {
                    // Both requested dimensions are 1.5 times the window width, so on a
                    // 1080-pixel-wide window the decoder keeps sampling down only while the halved
                    // image stays at least 1620 pixels on each side; a null result leaves the view
                    // empty and origBitmap null.
                    origBitmap = decodeSampledBitmapFromInputStream(MainActivity.this, selectedImage, (int) (1.5 * windowWidth), (int) (1.5 * windowWidth));
                    if (origBitmap != null) {
                        touchImageView.setImageBitmap(origBitmap);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        //Rotate Buttons
        rotateIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check keeps taps made before the image has decoded from doing anything.
                if (origBitmap != null) {
                    rotateImage(-90);
                }
            }
        });
        rotate2IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (origBitmap != null) {
                    rotateImage(90);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without write permission the request is made with code 1, and
                // onRequestPermissionsResult clicks this button again once it is granted.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, 1);
                } else {
                    if (origBitmap != null) {
                        // The rectangles are the grid cells in screen coordinates; getCroppedImage
                        // maps each one into bitmap pixels.
                        ArrayList<Rect> rectsOnScreen = gridLineView.getRects();

                        // Cleared before the task starts; the task builds its own list and
                        // replaces this one only if every cell could be cropped.
                        bitmaps.clear();
                        new CreateBitmapsAsyncTask().execute(rectsOnScreen);
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the start screen and ends this activity, discarding the current image
                // and any split.
                interstitialAdShown = false;
                startActivity(new Intent(MainActivity.this, StartActivity.class));
                finish();
            }
        });

        //setup rec view
        ArrayList<Integer> myDataset = new ArrayList<>();
        // The column choices offered are 2 through 10 inclusive, nine entries.
        for (int i = 2; i <= 10; i++) {
            myDataset.add(i);
        }

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(horizontalLayoutManager);

        adapter = new MyRecyclerViewAdapter(this, myDataset);
        adapter.setClickListener(new MyRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int columns) {
                // The picked count is both remembered and applied to the grid right away; the
                // image itself is not changed.
                selectedColumns = columns;
                changeGridCol(columns);
            }
        });
        recyclerView.setAdapter(adapter);

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_inter));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // After the user closes an ad, a new one is requested so a later save can show it while
        // the flag allows.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        interstitialAdShown = false;
    }

    /**
     * Writes each piece in bitmaps as a lossless PNG named image-0.png, image-1.png and so on in a
     * cache subfolder and returns FileProvider content Uris for them in the same order as the
     * list.
     */
    private ArrayList<Uri> getImageUris(Context inContext) {
        try {
            File dir = new File(inContext.getCacheDir(), "images");
            // The folder is deleted and recreated so files from an earlier split, for example
            // image-4.png after a five-column split followed by a three-column one, do not remain.
            FileUtils.deleteDirectory(dir);
            dir.mkdirs();

            ArrayList<Uri> list = new ArrayList<>();
            for (int i = 0; i < bitmaps.size(); i++) {
                String path = "/image-" + i + ".png";
                FileOutputStream fileOutputStream = new FileOutputStream(dir + path);
                bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();

                // The authority string has to match the authority declared for the FileProvider,
                // or getUriForFile cannot build the Uri.
                list.add(FileProvider.getUriForFile(inContext, "obrevex.hvddeveloper.panoramacropforinstagram", new File(dir, path)));
            }

            return list;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null return means the folder could not be cleared or a file could not be written.
        return null;
    }

    /**
     * Makes a rotated copy through a rotation matrix; for plus or minus 90 degrees width and
     * height swap, so a 3000 by 2000 image becomes 2000 by 3000.
     */
    private void rotateImage(int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        origBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), matrix, true);
        // Zoom is reset before the new bitmap is set so the previous pan and scale, which fitted
        // the old orientation, are not carried over.
        touchImageView.resetZoom();
        touchImageView = findViewById(R.id.touchIV);
        touchImageView.setImageBitmap(origBitmap);
    }

    @Override
    public void onBackPressed() {
        // In the preview the back key asks for confirmation; elsewhere it behaves as the default
        // back press.
        if (finalScreen) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("You are about to leave this screen. Are you sure?")
                    .setCancelable(false)
                    .setPositiveButton("Yes, Leave", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Detaching the adapter drops the preview pages before the screen
                            // returns to edit mode, and the labels and icons are put back to their
                            // onCreate state.
                            viewPager.setAdapter(null);
                            goEditMode(true);
                            mainTV.setText("Move, Zoom, or Rotate");
                            nextButton.setText("Split");
                            Drawable doneIcon = AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_done_black_24dp);
                            nextButton.setCompoundDrawablesWithIntrinsicBounds(doneIcon, null, null, null);
                            backButton.setText("Cancel");
                            Drawable closeIcon = AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_close_black_24dp);
                            backButton.setCompoundDrawablesWithIntrinsicBounds(closeIcon, null, null, null);
                            finalScreen = false;
                            interstitialAdShown = false;
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Each listed view gets the opposite visibility in the other mode, so edit shows the image,
     * grid, column picker and footer, and preview shows the pager holder and post buttons.
     */
    private void goEditMode(boolean edit) {
        //Toggles between edit and preview mode
        if (edit) {
            viewPagerHolder.setVisibility(View.INVISIBLE);
            touchImageView.setVisibility(View.VISIBLE);
            transparentBG.setVisibility(View.VISIBLE);
            // The grid is redrawn before it becomes visible again.
            gridLineView.invalidate();
            gridLineView.setVisibility(View.VISIBLE);
            postButtonLayout.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            rotateIV.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);

        } else {
            viewPagerHolder.setVisibility(View.VISIBLE);
            touchImageView.setVisibility(View.INVISIBLE);
            transparentBG.setVisibility(View.INVISIBLE);
            gridLineView.setVisibility(View.INVISIBLE);
            postButtonLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            rotateIV.setVisibility(View.INVISIBLE);
            footerLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requested with code 1 from the split button and with code 2 after a split finishes.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onStart() {
        super.onStart();

        // ALREADY_RATED marks that the user chose to rate, and DONT_ASK_AGAIN is left unchanged.
        // Any other value is raised by one on each start and stored again.
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the count stored by earlier starts, defaulting to 0 on first launch.
        sessionNumber = sharedPref.getInt("sessionNumber", 0);
        if (sessionNumber != DONT_ASK_AGAIN) {
            if (sessionNumber == ALREADY_RATED) {
                //already rated - do nothing
            } else {
                sessionNumber++;
            }
        }
        Log.e("sessionNumber", sessionNumber + "");
        // Written back on each start even when unchanged.
        sharedPref.edit().putInt("sessionNumber", sessionNumber).apply();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks one of three paths from sessionNumber: a rating prompt when it is above 0 and not
     * ALREADY_RATED; an ad or a direct save when it is not above 0 and not ALREADY_RATED; a direct
     * save when it equals ALREADY_RATED. Neither button of the rating prompt inserts images; the
     * inserts happen only in the two later branches.
     */
    private void saveGridToGallery() {
        // Holds the title returned by the last insertImage call, or null if that insert failed,
        // and it alone decides which dialog follows.
        String result = null;

        if (sessionNumber > 0 && sessionNumber != ALREADY_RATED) {
            final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("How do you like PanoraSplit?")
                    .setMessage("Help us spread the word about this app by rating us on Google Play Store. We appreciate your support.")
                    .setCancelable(false)
                    .setPositiveButton("Cool, I'll Rate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ALREADY_RATED keeps saveGridToGallery on its last branch from now
                            // on. That branch saves without the rating prompt or the ad.
                            sessionNumber = ALREADY_RATED;
                            sharedPref.edit().putInt("sessionNumber", sessionNumber).apply();
                            review(false);
                        }
                    })
                    .setNegativeButton("I Don't Care", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // RESET_SESSION_NUMBER is stored so onStart increments from it on
                            // later starts.
                            sessionNumber = RESET_SESSION_NUMBER;
                            sharedPref.edit().putInt("sessionNumber", sessionNumber).apply();
                            if (sessionNumber != ALREADY_RATED) {
                                // The ad shows only if one has finished loading and none has been
                                // shown yet in this preview.
                                if (mInterstitialAd.isLoaded() && !interstitialAdShown) {
                                    mInterstitialAd.show();
                                    interstitialAdShown = true;
                                }
                            }
                        }
                    })
                    .show();
        } else if (sessionNumber != ALREADY_RATED) {
            // When an ad is ready and not yet shown this time, it is shown instead of saving;
            // otherwise the pieces are saved right away.
            if (mInterstitialAd.isLoaded() && !interstitialAdShown) {
                mInterstitialAd.show();
                interstitialAdShown = true;
            } else {
                // Reversed in place, so the piece at index 0 of the split is inserted last;
                // calling the save again on the same list reverses it back.
                Collections.reverse(bitmaps);
                for (int i = 0; i < bitmaps.size(); i++) {
                    // Each piece becomes its own gallery image titled panora-0, panora-1 and so on
                    // by insert order.
                    result = insertImage(getContentResolver(), bitmaps.get(i), "panora-" + i, "panora-" + i);
                }

                if (result != null) {
                    // Dialogs are skipped when the activity is finishing.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Saved")
                                .setMessage("Photos have been saved to your phone gallery and are ready to be posted on Instagram.")
                                .setPositiveButton("Nice, Open Instagram", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Launches the other app if it is installed, then copies a
                                        // caption to the clipboard and shows the same text in a
                                        // toast.
                                        openInstagram();

                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("SampleBrand", "#SampleBrand created with @SampleBrand #SampleBrand");
                                        if (clipboard != null) {
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(MainActivity.this, "Copied to clipboard: " + "#SampleBrand created with @SampleBrand #SampleBrand", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", null).setCancelable(false)
                                .show();
                    }

                    // Outside the full version each successful save adds one to numberOfUses in
                    // the MyPrefs preferences.
                    if (!StartActivity.fullVersionStatus) {
                        SharedPreferences sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        numberOfUses++;
                        sharedPref.edit().putInt("numberOfUses", numberOfUses).apply();
                    }
                } else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Failed")
                                .setMessage("Unable to save photos to gallery. Please check your SD card and try again.")
                                .setPositiveButton("OK", null).setCancelable(false)
                                .show();
                    }
                }
            }
        } else {
            // Same save-and-report steps as the branch above, reached after the user chose to
            // rate, with no ad check.
            Collections.reverse(bitmaps);
            for (int i = 0; i < bitmaps.size(); i++) {
                result = insertImage(getContentResolver(), bitmaps.get(i), "panora-" + i, "panora-" + i);
            }

            if (result != null) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Saved")
                            .setMessage("Photos have been saved to your phone gallery and are ready to be posted on Instagram.")
                            .setPositiveButton("Nice, Open Instagram", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openInstagram();

                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("SampleBrand", "#SampleBrand created with @SampleBrand #SampleBrand");
                                    if (clipboard != null) {
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(MainActivity.this, "Copied to clipboard: " + "#SampleBrand created with @SampleBrand #SampleBrand", Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", null).setCancelable(false)
                            .show();
                }

                if (!StartActivity.fullVersionStatus) {
                    SharedPreferences sharedPref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    numberOfUses++;
                    sharedPref.edit().putInt("numberOfUses", numberOfUses).apply();
                }
            } else {
                if (!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Failed")
                            .setMessage("Unable to save photos to gallery. Please check your SD card and try again.")
                            .setPositiveButton("OK", null).setCancelable(false)
                            .show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 comes from the split button and runs the split; code 2 comes from the end of the
        // split task and runs the save.
        if (requestCode == 1 || requestCode == 2) {
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1) {
                    // Re-running the click handler repeats the permission check, which now passes,
                    // and starts the split.
                    nextButton.performClick();
                } else {
                    saveGridToGallery();
                }
            } else {
                Toast.makeText(this, "Permission is required to save photos to gallery.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Crops every grid cell off the UI thread: onPreExecute shows progress text, doInBackground
     * crops, and onPostExecute either shows the preview and starts the save or reports that the
     * photo does not cover the grid.
     */
    private class CreateBitmapsAsyncTask extends AsyncTask<ArrayList<Rect>, Void, ArrayList<Bitmap>> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mainTV.setText("Splitting...");
        }

        @Override
        public ArrayList<Bitmap> doInBackground(ArrayList<Rect>... arrayLists) {
            ArrayList<Rect> rectsOnScreen = arrayLists[0];
            // This local list shadows the activity field of the same name; the field is only
            // replaced in onPostExecute.
            ArrayList<Bitmap> bitmaps = new ArrayList<>();

            for (int i = 0; i < rectsOnScreen.size(); i++) {
                Bitmap bitmap = getCroppedImage(origBitmap, rectsOnScreen.get(i));
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                } else {
                    // One cell outside the image fails the whole split, so a partial set of pieces
                    // is never shown or saved.
                    return null;
                }
            }

            return bitmaps;
        }

        @Override
        public void onPostExecute(ArrayList<Bitmap> bitmapArrayList) {
            super.onPostExecute(bitmapArrayList);
            Log.e("onpost", "onpost");

            if (bitmapArrayList != null) {
                // The field is set before getImageUris runs, since that method writes its files
                // from the field.
                bitmaps = bitmapArrayList;
                gridLineView.invalidate();

                goEditMode(false);
                // The pager shows the cached PNG files rather than the bitmaps themselves.
                viewPager.setAdapter(new CustomPagerAdapter(MainActivity.this, getImageUris(MainActivity.this)));
                viewPagerHolder.setVisibility(View.VISIBLE);
                TabLayout tabLayout = findViewById(R.id.tab_layout);
                // The tab layout is linked to the pager so its indicator follows the pages.
                tabLayout.setupWithViewPager(viewPager, true);
                mainTV.setText("Swipe to Preview your Panorama Split");

                nextButton.setText("Post to Instagram");
                backButton.setText("Start Over");
                Drawable replayIcon = AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_replay_black_24dp);
                backButton.setCompoundDrawablesWithIntrinsicBounds(replayIcon, null, null, null);

                finalScreen = true;

                // Saving follows right after the preview appears; without permission the request
                // uses code 2, so the grant leads to saveGridToGallery.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, 2);
                } else {
                    saveGridToGallery();
                }
            } else {
                // The text is put back because onPreExecute changed it to the progress message.
                mainTV.setText("Move, Zoom, or Rotate");

                if (!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Cannot Split")
                            .setMessage("Photo must cover the entire area without any white space. Please fix and try again.")
                            .setPositiveButton("OK", null).setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * Adds one row to the external images collection with PNG type and the current time, then
     * streams the bitmap into it; returns the title on success and null otherwise.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        Uri url = null;

        try {
            // insert returns the new row's Uri; the bitmap is written only after the row exists.
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (source != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    source.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                } finally {
                    imageOut.close();
                }
            } else {
                // A null bitmap leaves nothing to write, so the empty row is removed and the call
                // reports failure.
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            // Any failure after the row was created removes that row so no empty entry is left in
            // the collection.
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        // null signals that nothing was saved
        return url != null ? title : null;
    }

    /**
     * Sets the row count, redraws and relayouts the grid, and refreshes the shared static grid
     * height.
     */
    private void changeGrid(int rows) {
        gridLineView.setNumberOfRows(rows);
        gridLineView.invalidate();
        gridLineView.requestLayout();
        GridLineView.gridHeight = gridLineView.getGridHeight();
    }

    /**
     * gridHeight is read again right after the change so the static value follows the new column
     * count.
     */
    private void changeGridCol(int columns) {
        gridLineView.setNumberOfColumns(columns);
        gridLineView.invalidate();
        gridLineView.requestLayout();
        GridLineView.gridHeight = gridLineView.getGridHeight();
    }


    /**
     * Maps a cell's screen corners into bitmap pixels through the zoomable view's current
     * transform and cuts that area out, or returns null when the area reaches outside the bitmap.
     */
    private Bitmap getCroppedImage(Bitmap bitmap, Rect rect) {
        //Convert touch point to coordinates on bitmap
        PointF topLeft = touchImageView.transformCoordTouchToBitmap(rect.left, rect.top, false);
        PointF bottomRight = touchImageView.transformCoordTouchToBitmap(rect.right, rect.bottom, false);


        int startX = (int) topLeft.x;
        int startY = (int) topLeft.y;
        // Casting truncates toward zero, so corners at (100.7, 50.2) and (600.9, 550.0) give start
        // (100, 50) and a 500 by 500 crop.
        int width = ((int) bottomRight.x) - startX;
        int height = ((int) bottomRight.y) - startY;
        Log.e("widthof", "==  " + width);
        Log.e("heightof", "==  " + height);

        // With a 480-pixel-wide bitmap that example fails, since 100 + 500 is past 480; this null
        // is what the Cannot Split dialog reports.
        if (startX < 0 || startY < 0 || startX + width > bitmap.getWidth() || startY + height > bitmap.getHeight()) {
            return null;
        }

        return Bitmap.createBitmap(bitmap, startX, startY, width, height);
    }

    /**
     * Scales to a square of the window width without filtering.
     */
    private Bitmap scaleForPreview(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, windowWidth, windowWidth, false);
    }

    /**
     * Looks up the package first; getPackageInfo throws NameNotFoundException when it is missing,
     * which turns into a toast instead of a launch.
     */
    private void openInstagram() {
        boolean installed = true;

        //check if Instagram is installed
        try {
            getPackageManager().getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        if (installed) {
            //This intent will help you to launch if the package is already installed
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage("com.instagram.android");

            startActivity(launchIntent);
        } else {
            Toast.makeText(this, "Instagram is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the largest power of two such that halving the image by it still leaves both sides at
     * least the requested size; 1 means full size.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        Log.e("image", "width: " + width + "  height: " + height);
        Log.e("grid", "width: " + gridLineView.getGridWidth() + "  height: " + GridLineView.gridHeight);

        // For a 6000 by 4000 image and a 1620 request the halves are 3000 and 2000, both at least
        // 1620 at sample 1, so it doubles to 2; at 2 they are 1500 and 1000, the loop stops, and
        // the image decodes at 3000 by 2000.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.e("inSampleSize", "" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, then the stream is reopened and
     * the image decoded with the sample size from calculateInSampleSize.
     */
    private Bitmap decodeSampledBitmapFromInputStream(Context context,
                                                      Uri uri, int reqWidth, int reqHeight) throws IOException {

        InputStream is = context.getContentResolver().openInputStream(uri);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns no
        // pixels.
        BitmapFactory.decodeStream(is, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The first pass has consumed the stream, so it is closed and a new one is opened for the
        // real decode.
        if (is != null) {
            is.close();
        }
        is = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        if (is != null) {
            is.close();
        }

        return bitmap;
    }
}
