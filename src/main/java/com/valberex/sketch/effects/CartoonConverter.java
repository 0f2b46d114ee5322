/*
 * Shows a chosen image and turns it into a black-and-white sketch that the user can reveal or
 * paint with a finger. onCreate decodes the path from the launching intent into the static
 * originalBitmap, sets it as the background of the Paintwork view, sizes and centres the drawing
 * area, and starts SketchTask. SketchTask thresholds the image on a worker thread and hands the
 * result to the paint view on the UI thread. Buttons go through onClick, which switches drawing
 * modes, resets, saves or shares a snapshot of the drawing area, or toggles a brush-width bar
 * stored in shared preferences; each button press also goes through maybeShowAd. onDestroy cancels
 * the task and recycles the bitmaps.
 */
package com.valberex.sketch.effects;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class CartoonConverter extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read by binarizeImage on the worker thread. onCreate sets it before startProcessing, and
     * onDestroy recycles and nulls it.
     */
    private static Bitmap originalBitmap;
    private static int brushWidth;
    protected Bitmap cachedBitmap = null;
    private BitmapHelper bitmapHelper;
    private RelativeLayout parentLayout;
    private String imagePath;
    private int imageWidth;
    private int imageHeight;
    private InterstitialAd interstitialAd = null;
    /**
     * Counts button presses seen by maybeShowAd. onCreate starts it at 5.
     */
    private int adCounter;
    protected Bitmap processedBitmap = null;

    private Paintwork paintView;

    private ProgressDialog progressDialog;
    private SketchTask sketchTask;
    private int screenWidth;
    private SeekBar brushSeekBar = null;
    private int selectedViewId;
    /**
     * Stays true from the press that reaches the threshold until an ad is loaded. A press that
     * finds no loaded ad therefore leaves the ad to be shown on a later press.
     */
    Boolean showAdPending = false;
    /**
     * Runs binarizeImage off the UI thread. The progress dialog is shown before the work starts
     * and stays until the result reaches paintView.
     */
    private class SketchTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // Not cancelable, so only onPostExecute dismisses it, or onDestroy if the screen goes
            // first.
            progressDialog = ProgressDialog.show(CartoonConverter.this, "Loading...", "Loading ...", false, false);
            progressDialog.show();
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The lock is this task instance. Each startProcessing call creates a new task, so
                // this only orders calls made on the same task.
                synchronized (this) {
                    // Recycles any earlier result before replacing it, so a repeat run doesn't
                    // hold two converted bitmaps at once.
                    if (processedBitmap != null && !processedBitmap.isRecycled()) {
                        processedBitmap.recycle();
                        processedBitmap = null;
                    }
                    processedBitmap = binarizeImage();
                }
            } catch (Exception e) {
                // If conversion throws, processedBitmap is left null and onPostExecute still
                // passes it on and dismisses the dialog.
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, which is where paintView and the dialog may be touched.
            paintView.setProcessedBitmap(processedBitmap);
            progressDialog.dismiss();
        }

    }

    /**
     * Walks the tree depth-first and clears each background drawable's callback so the drawable no
     * longer refers to its view. It recurses into the children before removeAllViews, because the
     * loop reads getChildCount, which is zero once the children are removed.
     */
    private void recycleViewTree(View parent) {
        if (parent.getBackground() != null)
            parent.getBackground().setCallback(null);
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
                recycleViewTree(((ViewGroup) parent).getChildAt(i));
            ((ViewGroup) parent).removeAllViews();
        }
    }
    /**
     * Example, starting from onCreate's value of 5: the 1st press leaves 6 and the 2nd leaves 7.
     * The 3rd press sees 7, resets to 0, marks an ad pending, shows it if loaded, and leaves 1.
     * From there the 10th press sees 7 again, so after the third press the trigger comes every 7
     * presses.
     */
    private void maybeShowAd() {
        if(adCounter>=7){
            adCounter = 0;
            showAdPending = true;
        }
        if(interstitialAd.isLoaded()) {
            if(showAdPending){
                showAdPending = false;
                interstitialAd.show();
            }
        }
        adCounter++;
    }

    private void loadAd(){
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }
    /**
     * Loads the first ad here. The listener loads a new one each time an ad closes, so a later
     * trigger can find a loaded ad.
     */
    private void setupAds(){
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAd();
            }
        });
        loadAd();
    }
    /* Method to binarize image */
    public Bitmap binarizeImage() {
        int height = originalBitmap.getHeight();
        int width = originalBitmap.getWidth();
        Bitmap bmpWork = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[] pix = new int[width * height];

        bmpWork.getPixels(pix, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x) {
                // Row-major index; for example x=3, y=2 and width=10 give 23.
                int idx = x + y * width;
                // Bits 0–23 hold blue, green and red. Alpha is ignored.
                int ib = (pix[idx] >> 0) & 0x0ff;
                int ig = (pix[idx] >> 8) & 0x0ff;
                int ir = (pix[idx] >> 16) & 0x0ff;
                // Example: r=200, g=100, b=90 average 130, which is above 128, so the pixel
                // becomes white. An average of exactly 128 becomes black.
                float grey = (ir + ig + ib) / 3.0f;
                if (grey > 128) {
                    grey = 255;
                } else {
                    grey = 0;
                }
                int g = (int) grey;
                // Every output pixel is fully opaque.
                pix[idx] = Color.argb(255, g, g, g);
            }
        // Builds a new bitmap from the pixel array at the original's size. bmpWork is only a
        // source for getPixels.
        return Bitmap.createBitmap(pix, originalBitmap.getWidth(),
                originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

    }

    /**
     * Captures what the drawing area currently shows, the background image plus any drawing,
     * through its drawing cache and passes it to bitmapHelper.
     */
    public void saveImage() {
        View mainLayout = parentLayout
                .findViewById(R.id.childLayout);
        mainLayout.setDrawingCacheEnabled(true);
        Bitmap imgBitmap = mainLayout.getDrawingCache();
        bitmapHelper.saveBitmap(imgBitmap);
        mainLayout.setDrawingCacheEnabled(false);
        // The cache is disabled and destroyed before the captured bitmap is recycled. After this
        // point the bitmap must not be used.
        mainLayout.destroyDrawingCache();
        if (imgBitmap != null && !imgBitmap.isRecycled()) {
            imgBitmap.recycle();
        }
    }

    /**
     * Same capture as saveImage, but the snapshot is passed to bitmapHelper.shareBitmap.
     */
    public void shareImage() {
        View mainLayout = parentLayout
                .findViewById(R.id.childLayout);
        mainLayout.setDrawingCacheEnabled(true);
        Bitmap imgBitmap = mainLayout.getDrawingCache();
        bitmapHelper.shareBitmap(imgBitmap);
        mainLayout.setDrawingCacheEnabled(false);
        mainLayout.destroyDrawingCache();
        if (imgBitmap != null && !imgBitmap.isRecycled()) {
            imgBitmap.recycle();
        }
    }

    public void startProcessing() {
        // An AsyncTask can run only once, so each call makes a new task.
        sketchTask = new SketchTask();
        sketchTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Every button here calls maybeShowAd. All except brush also hide the seek bar.
        switch (v.getId()) {
            case R.id.save_the_image:
                brushSeekBar.setVisibility(View.GONE);
                saveImage();
                maybeShowAd();
                break;
            case R.id.refresh:
                Toast.makeText(CartoonConverter.this, "Refresh", Toast.LENGTH_SHORT).show();
                maybeShowAd();
                brushSeekBar.setVisibility(View.GONE);
                paintView.reset();
                break;
            case R.id.original_image:
                Toast.makeText(CartoonConverter.this, "Finger Normal Mode", Toast.LENGTH_SHORT).show();
                maybeShowAd();
                brushSeekBar.setVisibility(View.GONE);
                // Acts only when the mode changes. It moves the selected highlight from the old
                // button to the new one and then switches the paint view.
                if (selectedViewId != R.id.original_image) {
                    findViewById(selectedViewId).setBackgroundResource(0);
                    selectedViewId = R.id.original_image;
                    findViewById(selectedViewId).setBackgroundResource(
                            R.drawable.selected);

                    paintView.switchToNormalMode();

                }
                break;
            case R.id.converted_image:
                Toast.makeText(CartoonConverter.this, "Finger Paper Sketch Mode", Toast.LENGTH_SHORT).show();
                maybeShowAd();
                brushSeekBar.setVisibility(View.GONE);
                if (selectedViewId != R.id.converted_image) {
                    findViewById(selectedViewId).setBackgroundResource(0);
                    selectedViewId = R.id.converted_image;
                    findViewById(selectedViewId).setBackgroundResource(
                            R.drawable.selected);
                    paintView.switchToSketchMode();
                }
                break;
            case R.id.share_the_image:
                maybeShowAd();
                brushSeekBar.setVisibility(View.GONE);
                shareImage();
                break;
            case R.id.brush:
                maybeShowAd();
                // Toggles the brush-width bar between shown and gone.
                if (brushSeekBar.getVisibility() == View.GONE) {
                    brushSeekBar.setVisibility(View.VISIBLE);
                } else
                    brushSeekBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoon_effect);

        paintView = findViewById(R.id.paint_worker_id_cartoon_sketch);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starting at 5 makes the third button press the first one that can show an ad.
        adCounter = 5;
        bitmapHelper = new BitmapHelper(getApplicationContext());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Ads are set up before the image is checked, so they load even when the screen then
        // closes.
        setupAds();

        imagePath = getIntent().getStringExtra("image");
        selectedViewId = R.id.converted_image;
        findViewById(selectedViewId).setBackgroundResource(R.drawable.selected);
        // A missing path or a failed decode shows a toast and finishes. The return skips the
        // layout setup and the conversion task, both of which depend on originalBitmap.
        if (imagePath != null) {
            originalBitmap = bitmapHelper.decodeBitmap(imagePath, screenWidth);
            if (originalBitmap != null) {
                paintView.setBackgroundBitmap(originalBitmap);
            } else {
                Toast.makeText(this, "Image not supported", Toast.LENGTH_SHORT)
                        .show();
                finish();
                return;
            }
        } else {
            Toast.makeText(this, "Image not supported", Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }

        // The sizes are read from BitmapHelper after decodeBitmap has returned.
        imageWidth = BitmapHelper.imageWidth;
        imageHeight = BitmapHelper.imageHeight;
        RelativeLayout childLayout = findViewById(R.id.childLayout);

        // For 90 or 270 degrees the sides are swapped. For example, imageWidth 800 and imageHeight
        // 600 give a layout 600 wide and 800 tall.
        if (BitmapHelper.rotation == 90.0f || BitmapHelper.rotation == 270.0f) {
            childLayout.getLayoutParams().height = imageWidth;
            childLayout.getLayoutParams().width = imageHeight;
        } else {
            childLayout.getLayoutParams().height = imageHeight;
            childLayout.getLayoutParams().width = imageWidth;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) childLayout
                .getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        childLayout.setLayoutParams(params);

        parentLayout = findViewById(R.id.linear);

        // The preferences file is named after the package and uses the key "setlevel", with 20 as
        // the default width.
        brushWidth = getSharedPreferences(getApplicationContext().getPackageName(),Context.MODE_PRIVATE).getInt("setlevel",20);
        paintView.setBrushWidth(brushWidth);
        brushSeekBar = findViewById(R.id.seekbar_progress);
        brushSeekBar.setVisibility(View.GONE);
        // The bar runs from 0 to 60.
        brushSeekBar.setMax(60);
        brushSeekBar.setProgress(brushWidth);

        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Widths are floored at 5, so a progress of 3 gives 5 and a progress of 30 gives
                // 30.
                if (seekBar.getProgress() > 5) {
                    brushWidth = seekBar.getProgress();
                } else
                    brushWidth = 5;
                // Saves the width on every change. The paint view gets the new width only in
                // onStopTrackingTouch, once the finger lifts.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                        getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor sp = prefs.edit();
                sp.putInt("setlevel", brushWidth);
                sp.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                paintView.setBrushWidth(brushWidth);
            }
        });

        findViewById(R.id.brush).setOnClickListener(this);
        findViewById(R.id.original_image).setOnClickListener(this);
        findViewById(R.id.converted_image).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        findViewById(R.id.save_the_image).setOnClickListener(this);
        findViewById(R.id.share_the_image).setOnClickListener(this);

        // Runs last, after originalBitmap and paintView are ready.
        startProcessing();
    }

    @Override
    public void onDestroy() {
        // A cancelled task never reaches onPostExecute, so a conversion still running can't touch
        // the released view or this dialog, which goes with the window.
        if (sketchTask != null)
            sketchTask.cancel(false);
        if (progressDialog != null)
            progressDialog.dismiss();
        // The bitmaps are recycled and nulled. This includes the static originalBitmap, so the
        // class doesn't keep it after the screen closes.
        if (cachedBitmap !=null && !cachedBitmap.isRecycled()){
            cachedBitmap.recycle();
            cachedBitmap =null;
        }
        if (originalBitmap !=null && !originalBitmap.isRecycled()){
            originalBitmap.recycle();
            originalBitmap =null;
        }
        if (processedBitmap !=null && !processedBitmap.isRecycled()){
            processedBitmap.recycle();
            processedBitmap =null;
        }
        paintView.release();
        bitmapHelper =null;
        // Starts the view cleanup from the layout's root view.
        recycleViewTree(findViewById(R.id.cartoon_effect_parent));
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
