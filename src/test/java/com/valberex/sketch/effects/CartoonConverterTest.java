/*
 * Drives the effect screen under Robolectric. Each test writes a made-up picture to the cache,
 * starts CartoonConverter with its path in the "image" extra and idles the main looper. It then
 * drags a finger across Paintwork and reads pixels back by drawing the view into a fresh bitmap.
 * setUp runs AsyncTasks inline, and the rotation test swaps that for a list it runs later. The two
 * colours sit just either side of where the converted picture turns from black to white, so the
 * expected black or white is exact.
 */
package com.valberex.sketch.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CartoonConverterTest {
    /** Grey average exactly 128: black. */
    private static final int LEFT = Color.rgb(255, 129, 0);
    /** Grey average 129.3: white. */
    private static final int RIGHT = Color.rgb(255, 0, 133);
    private static final int HEIGHT = 100;
    private Application app;
    /** The screen width: pictures this wide decode at 1:1. */
    private int width;
    private ActivityController<CartoonConverter> controller;
    private CartoonConverter activity;
    private Paintwork paintView;

    @Before
    public void setUp() throws Exception {
        // Without this, FileProvider would keep the folders of an earlier test as its roots.
        ImageSelectorTest.forgetFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        // Read from Robolectric's display, so sizes follow whatever screen the runner sets up.
        width = app.getResources().getDisplayMetrics().widthPixels;
        // Runs every AsyncTask on the calling thread, so the conversion ends within setup and the
        // looper idle in open.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private String write(Bitmap bitmap, String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps colours exact, which the checks against LEFT and RIGHT need; JPEG is used
            // only where that doesn't matter.
            bitmap.compress(format, 100, out);
        }
        return file.getPath();
    }

    /** Opens the effect screen on a picture whose left half is LEFT and right half RIGHT. */
    private void openHalves() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LEFT);
        Canvas right = new Canvas(bitmap);
        // Clipped to the right half so that drawColor fills only there; the split is at width/2.
        right.clipRect(width / 2, 0, width, HEIGHT);
        right.drawColor(RIGHT);
        open(write(bitmap, "halves.png", Bitmap.CompressFormat.PNG));
    }

    private void open(String path) {
        controller = Robolectric.buildActivity(CartoonConverter.class,
                new Intent(app, CartoonConverter.class).putExtra("image", path)).setup();
        // Runs the tasks the activity posted to the main looper during setup before the test
        // touches the view.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        paintView = activity.findViewById(R.id.paint_worker_id_cartoon_sketch);
    }

    private void drag(float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN at a quarter of the width, MOVE to the middle, UP at three quarters, all on row y.
        // The stroke crosses both halves, and the points sampled by left() and right() lie on it.
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 4f, y, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, width / 2f, y, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, width * 3 / 4f, y, 0));
    }

    /**
     * The view is drawn into a new bitmap, so the result is what the screen would show.
     */
    private Bitmap drawn(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        paintView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int left(int y) {
        return drawn(width, HEIGHT).getPixel(width / 4, y);
    }

    private int right(int y) {
        return drawn(width, HEIGHT).getPixel(width * 3 / 4, y);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void sketchStrokePaintsTheBinarizedPictureAlongThePath() throws Exception {
        openHalves();
        drag(50);
        // Row 50 is on the stroke, so the halves show the converted black and white. Rows 20 and
        // 80 are 30 pixels away, outside the brush, and keep the photo.
        assertEquals(Color.BLACK, left(50));
        assertEquals(Color.WHITE, right(50));
        assertEquals(LEFT, left(20));
        assertEquals(RIGHT, right(80));
    }

    @Test
    public void normalModePaintsThePhotoBackAndMovesTheHighlight() throws Exception {
        openHalves();
        drag(50);
        // Clicking the photo button switches to normal mode: that button gets a background and the
        // sketch button loses its own.
        click(R.id.original_image);
        assertEquals("Finger Normal Mode", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.original_image).getBackground());
        assertNull(activity.findViewById(R.id.converted_image).getBackground());
        drag(50);
        // A normal-mode stroke on the same row paints the photo back over the earlier black and
        // white.
        assertEquals(LEFT, left(50));
        assertEquals(RIGHT, right(50));

        click(R.id.converted_image);
        assertEquals("Finger Paper Sketch Mode", ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.original_image).getBackground());
        // Back in sketch mode the same row turns black again, so the shader follows each switch.
        drag(50);
        assertEquals(Color.BLACK, left(50));
    }

    @Test
    public void brushWidthReachesTheViewWhenTrackingStopsAndIsSaved() throws Exception {
        openHalves();
        SeekBar seekBar = activity.findViewById(R.id.seekbar_progress);
        assertEquals(20, seekBar.getProgress());
        click(R.id.brush);
        assertEquals(View.VISIBLE, seekBar.getVisibility());

        // setProgress alone doesn't change the brush: a stroke at the default 20 leaves row 70, 20
        // pixels off the line, untouched.
        seekBar.setProgress(50);
        drag(50);
        assertEquals(LEFT, left(70));
        // The stop-tracking callback applies the width and stores it. At 50 the stroke reaches 25
        // pixels either side, which covers row 70 but not row 80.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        drag(50);
        assertEquals(Color.BLACK, left(70));
        assertEquals(LEFT, left(80));
        assertEquals(50, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("setlevel", 0));

        // After setProgress(2) and closing the bar, a newly opened screen must show 5.
        seekBar.setProgress(2);
        click(R.id.brush);
        assertEquals(View.GONE, seekBar.getVisibility());
        openHalves();
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekbar_progress)).getProgress());
    }

    @Test
    public void refreshClearsTheStrokes() throws Exception {
        openHalves();
        drag(50);
        click(R.id.refresh);
        assertEquals(LEFT, left(50));
        assertEquals(RIGHT, right(50));
    }

    @Test
    public void exifRotatedPhotoIsTurnedUprightAndSizesTheLayout() throws Exception {
        // Red top half over a blue bottom half, saved as JPEG so that ExifInterface can rewrite
        // its orientation tag.
        Bitmap bitmap = Bitmap.createBitmap(width, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas top = new Canvas(bitmap);
        top.clipRect(0, 0, width, HEIGHT / 2);
        top.drawColor(Color.RED);
        String path = write(bitmap, "rotated.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        open(path);
        ViewGroup.LayoutParams params = activity.findViewById(R.id.childLayout).getLayoutParams();
        // The layout is sized from the upright picture, so a 90-degree turn swaps width and
        // height.
        assertEquals(HEIGHT, params.width);
        assertEquals(width, params.height);
        // Turned clockwise: the top (red) half of the file stands on the right.
        Bitmap upright = drawn(HEIGHT, width);
        // Only one channel is checked, against a loose bound, at row 10, since JPEG shifts colours
        // slightly.
        assertTrue(Color.red(upright.getPixel(HEIGHT * 3 / 4, 10)) > 200);
        assertTrue(Color.blue(upright.getPixel(HEIGHT / 4, 10)) > 200);
    }

    @Test
    public void missingOrUndecodableImageIsNotSupported() throws Exception {
        File text = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        // A text file fails the bounds decode, and a null path is what the selector sends when a
        // pick yields no file. Both must show the toast and finish.
        for (String path : new String[]{text.getPath(), null}) {
            open(path);
            assertEquals("Image not supported", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // Each pass builds its own activity, so the first is destroyed before the next open
            // replaces controller.
            controller.destroy();
        }
    }

    @Test
    public void saveWritesWhatTheLayoutShowsUnderPictures() throws Exception {
        openHalves();
        drag(50);
        click(R.id.save_the_image);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name));
        File[] saved = dir.listFiles();
        // Exactly one file, since Robolectric gives each test new storage folders.
        assertEquals(1, saved.length);
        Bitmap bitmap = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(width, bitmap.getWidth());
        assertEquals(HEIGHT, bitmap.getHeight());
        // The black from the stroke reached the file: the red channel is near zero where LEFT
        // would read 255.
        assertTrue(Color.red(bitmap.getPixel(width / 4, 50)) < 30);
    }

    @Test
    public void shareSendsAReadableContentUriOfTheImage() throws Exception {
        openHalves();
        click(R.id.share_the_image);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.file_provider_authority), uri.getAuthority());
        // Opening the Uri through the resolver shows that the FileProvider maps the written file
        // and that the JPEG keeps the picture's size.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertEquals(width, bitmap.getWidth());
            assertEquals(HEIGHT, bitmap.getHeight());
        }
    }

    @Test
    public void thirdCountedClickMakesAnAdDue() throws Exception {
        openHalves();
        // Two brush clicks leave no ad due; the third makes one pending.
        click(R.id.brush);
        click(R.id.brush);
        assertFalse(activity.showAdPending);
        click(R.id.brush);
        assertTrue(activity.showAdPending);
    }

    @Test
    public void destroyRecyclesAndEmptiesTheViewTree() throws Exception {
        openHalves();
        ViewGroup root = activity.findViewById(R.id.cartoon_effect_parent);
        controller.destroy();
        // Destroy must drop the converted bitmap and detach every child view.
        assertNull(activity.processedBitmap);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void conversionStillRunningWhenTheScreenIsRotatedEndsQuietly() throws Exception {
        List<Runnable> running = new ArrayList<>();
        // Tasks are queued instead of run, so the conversion is still unfinished when the activity
        // is recreated.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        openHalves();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        // The old activity's progress dialog must be gone after the recreate.
        assertFalse(progress.isShowing());
        // Finishing the stale task afterwards and draining the looper must not throw against the
        // destroyed activity.
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
