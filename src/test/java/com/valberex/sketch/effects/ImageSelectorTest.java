/*
 * Tests the home screen: its two buttons, the opening counter kept in shared preferences, the
 * rating dialog, permission handling and the hand-off to CartoonConverter with a file path. setUp
 * clears FileProvider's cached roots and reports a Wi-Fi network, which the opening counter needs.
 * Tests that need another network or a content provider set these up before starting the activity.
 * Results from outside activities come back either through ShadowActivity.receiveResult or by
 * calling the callbacks directly.
 */
package com.valberex.sketch.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectorTest {
    /**
     * The three permissions the buttons ask for, all under request code 124.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    /** A media store that knows one picture, as the gallery's provider would. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/sdcard/Pictures/picked.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * FileProvider keeps each authority's roots in a static map, which outlives a test here, while
     * Robolectric gives every test new folders.
     */
    static void forgetFileProviderRoots() throws Exception {
        // Reads the private static field by reflection. Clearing it makes the next getUriForFile
        // build its roots again from the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network reports Wi-Fi, so openings are counted in every test unless the test
        // overrides this.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    private ImageSelector start() {
        return Robolectric.buildActivity(ImageSelector.class).setup().get();
    }

    private ImageSelector startWithPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return start();
    }

    private void click(Activity activity, int button) {
        ((ViewGroup) activity.findViewById(R.id.pencil_sketch_home_screen_parent)).getChildAt(button).performClick();
    }

    private int openings() {
        // Reads the counter from the preferences file the selector writes, or 0 if it is absent.
        return app.getSharedPreferences("cartoon_sketch_effects_preference", Context.MODE_PRIVATE).getInt("maxAppOpening", 0);
    }

    @Test
    public void startShowsBothButtonsSetsRatingAndCountsTheOpening() {
        ImageSelector activity = start();
        ViewGroup root = activity.findViewById(R.id.pencil_sketch_home_screen_parent);
        assertEquals(2, root.getChildCount());
        // Starting the selector sets a global G maximum ad content rating.
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G,
                MobileAds.getRequestConfiguration().getMaxAdContentRating());
        assertEquals(1, openings());
    }

    @Test
    public void openingsAreNotCountedWithoutWifiOrCellular() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // Ethernet alone is neither Wi-Fi nor cellular, so the opening is not counted.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ethernet);
        start();
        assertEquals(0, openings());
    }

    @Test
    public void cameraPhotoStartsConverterWithItsPath() {
        // As on a device, DCIM lies under the external storage root.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Moves external storage to DCIM's parent, so the selector's camera folder lies inside
        // Robolectric's storage.
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        ActivityController<ImageSelector> controller = Robolectric.buildActivity(ImageSelector.class).setup();
        click(controller.get(), 0);
        // The activity may be made anew while the permission prompt or the camera app is open.
        controller.recreate();
        ImageSelector activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // An all-zero result array means every permission was granted. The answer goes to the
        // recreated activity, which must still carry out the camera click.
        activity.onRequestPermissionsResult(124, PERMISSIONS, new int[PERMISSIONS.length]);
        // No camera folder: the user is told, and no camera opens.
        assertEquals("Unable to create the photo file", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());

        // With DCIM/Camera present, the next click makes the file and opens the camera.
        assertTrue(new File(dcim, "Camera").mkdirs());
        click(activity, 0);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture answers on request code 0. Its output is a content Uri from the app's
        // FileProvider, not a file Uri.
        assertEquals(0, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(app.getString(R.string.file_provider_authority), output.getAuthority());

        shadow.clearNextStartedActivities();
        // A cancelled capture starts nothing.
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        // Recreated again before the result arrives: the photo path must survive into the new
        // instance to reach the converter.
        controller.recreate();
        controller.get().onActivityResult(0, Activity.RESULT_OK, null);
        Intent converter = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CartoonConverter.class.getName(), converter.getComponent().getClassName());
        File photo = new File(converter.getStringExtra("image"));
        // The file already exists, because it is created before the camera opens.
        assertTrue(photo.exists());
        assertTrue(photo.getName().startsWith("JPEG_campic_") && photo.getName().endsWith(".jpg"));
        assertEquals("Camera", photo.getParentFile().getName());
    }

    @Test
    public void galleryPickStartsConverterWithTheFilePath() {
        // Registers MediaProvider under the media.test authority, so the content Uri below
        // resolves to its row.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        ImageSelector activity = startWithPermissions();
        click(activity, 1);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // The pick intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/7")));
        assertEquals("/sdcard/Pictures/picked.jpg", shadow.getNextStartedActivity().getStringExtra("image"));

        // A file Uri skips the provider and passes on its own path.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertEquals("/sdcard/a.png", shadow.getNextStartedActivity().getStringExtra("image"));

        // No provider answers: the converter gets no path and says the image isn't supported.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/1")));
        Intent converter = shadow.getNextStartedActivity();
        assertEquals(CartoonConverter.class.getName(), converter.getComponent().getClassName());
        assertNull(converter.getStringExtra("image"));
    }

    @Test
    public void deniedPermissionsAskAgainOrOpenSettings() {
        ImageSelector activity = start();
        click(activity, 0);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        shadow.clearNextStartedActivities();
        // The same three denials are sent twice; only the rationale flag differs between the two
        // answers.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // With a rationale to show, the user is only told, and nothing starts.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(124, request.requestedPermissions, denied);
        assertEquals("permissions required", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // With no rationale after a denial, Android won't ask again, so the selector opens the
        // app's details page in system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(124, request.requestedPermissions, denied);
        assertTrue(ShadowToast.showedToast("Permissions required"));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.valberex.sketch.effects", settings.getDataString());
    }

    @Test
    public void thirdOpeningOffersRatingThatOpensTheStore() {
        // The first two openings show no dialog; each activity is destroyed before the next one
        // starts.
        for (int i = 0; i < 2; i++) {
            ActivityController<ImageSelector> controller = Robolectric.buildActivity(ImageSelector.class).setup();
            assertNull(ShadowDialog.getLatestDialog());
            controller.destroy();
        }
        ImageSelector activity = start();
        // The third opening shows the rating dialog and sets the counter back to 0.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, openings());

        // Liking the app closes the dialog, marks the rating as done and opens this package's
        // store listing.
        dialog.findViewById(R.id.dialog_like_it).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isRatingDone());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valberex.sketch.effects", store.getDataString());
    }

    @Test
    public void destroyEmptiesTheViewTree() {
        ActivityController<ImageSelector> controller = Robolectric.buildActivity(ImageSelector.class).setup();
        ViewGroup root = controller.get().findViewById(R.id.pencil_sketch_home_screen_parent);
        // Destroy must detach both buttons from the root.
        controller.destroy();
        assertEquals(0, root.getChildCount());
    }
}
