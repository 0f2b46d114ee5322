/*
 * Home screen that gets a photo from the camera or the gallery and opens CartoonConverter with the
 * image's file path in the "image" extra. newPhoto and selectPhoto record the source in
 * pickSource. On Android M and later they go through launchImageSource, which either requests the
 * missing camera and storage permissions or opens the source. onRequestPermissionsResult then
 * resumes that same choice when all permissions are granted, or sends the user to the app's
 * settings. onActivityResult maps the request code to a path: the gallery result goes through
 * BitmapHelper.getPath, and the camera result uses cameraImageUri written by createImageFile.
 * onCreate also sets up the mobile ads SDK and counts opens to show a rating dialog, with its
 * counters kept in shared preferences.
 */
package com.valberex.sketch.effects;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageSelector extends AppCompatActivity {
    /**
     * Request code for the combined permission request, checked in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA_STORAGE = 124;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int PHOTO_FROM_CAMERA = 0;
    private static final int PHOTO_FROM_GALLERY = 1;
    /**
     * Holds a "file:" URI for the camera's output file. createImageFile sets it, and
     * onActivityResult reads it after the camera returns.
     */
    private String cameraImageUri;
    /**
     * Holds "camera" or "gallery". Every check compares only against "camera", so any other value,
     * including the initial empty one, opens the gallery.
     */
    private String pickSource = "";
    /**
     * Built on first use by showExitDialog and reused after that.
     */
    private Dialog exitDialog = null;

    /**
     * Clears each background drawable's callback depth-first. It recurses before removeAllViews
     * because the loop needs the child count that removal resets to zero.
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

    private boolean hasPermission(String permission) {
            return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * File.createTempFile inserts generated characters between the prefix and the suffix, so each
     * call makes a new file. The call also records that file in cameraImageUri. It throws
     * IOException when the file can't be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_campic_" + "fingerpencilsketch";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), "Camera")      /* directory */
        );
        cameraImageUri = "file:" + image.getAbsolutePath();
        return image;
    }


    /**
     * Returns true if the system would explain any one of the three permissions. It returns false
     * for all three after a denial that the user told the system not to ask about again.
     */
    private boolean shouldShowPermissionRationale() {

        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        return showRationale;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void launchImageSource(){
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED || readStoragePermission != PackageManager.PERMISSION_GRANTED ||writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(this);
        } else {
            if (pickSource.equals("camera")) {
                try {
                    openCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Unable to create the photo file", Toast.LENGTH_SHORT).show();
                }
            } else
                openGallery();
        }
    }

    //request for permission
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestPermissions(Activity activity) {
        // Requests only the permissions not yet granted, and does nothing when the list is empty.
        List<String> permissions = new ArrayList<>();
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(permissions.size() > 0){
            ActivityCompat.requestPermissions(activity,
                    permissions.toArray(new String[0]),
                    PERMISSIONS_REQUEST_CAMERA_STORAGE);
        }
    }

    /**
     * Runtime permission prompts apply from Android M on. Below that, permissions are granted at
     * install time.
     */
    public boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    /*************************** TRACK MAXIMUM APP USE *******************************/
    public void trackAppOpening() {
        if (isNetworkAvailable() && !isRatingDone()) {
            int count = getAppOpenCount();

            if(count>=2){
                count = -1;
                showExitDialog();
            }
            count++;

            SharedPreferences.Editor sp = getSharedPreferences("cartoon_sketch_effects_preference", Context.MODE_PRIVATE).edit();
            sp.putInt("maxAppOpening", count);
            sp.apply();
        }
    }

    public int getAppOpenCount() {
        return getSharedPreferences("cartoon_sketch_effects_preference", Context.MODE_PRIVATE).getInt("maxAppOpening", 0);
    }

    /*************************** END TRACK MAXIMUM APP USE *******************************/

    /*************************** CHECK CONNECTION STATUS *******************************/

    boolean isNetworkAvailable() {
        // Without a connectivity service the answer is false.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later, only Wi-Fi or cellular transport on the active network counts.
                // Other transports, or no active network, give false.
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities == null)
                    return false;
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // On older versions, the active network only has to exist and be connected.
                return networkInfo != null && networkInfo.isConnected();
            }
        } else {
            return false;
        }
    }
    /*************************** END CHECK CONNECTION STATUS *******************************/

    /*************************** CHECK RATING STATUS *******************************/
    public Boolean isRatingDone() {
        // Defaults to false until markRatingDone has run.
        return getSharedPreferences("cartoon_sketch_effects_preference", Context.MODE_PRIVATE).getBoolean("ratingDone", false);
    }
    /*************************** END CHECK RATING STATUS *******************************/

    public void openPlayStore() {
        // Marked before the launch is tried, so the rating prompt stops even if no app can open
        // the link.
        markRatingDone();
        try {
            Uri uri = Uri.parse("market://details?id=com.valberex.sketch.effects");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // If no app handles the market URI, startActivity throws ActivityNotFoundException,
            // which the catch shows as a toast.
            startActivity(i);

        } catch (Exception e) {
            Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
        }
    }

    public void openCamera() throws IOException {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On N and later the camera gets a FileProvider content URI, because file URIs passed to
        // other apps throw there. Older versions get a plain file URI. Only one branch runs, so
        // createImageFile makes one file per call.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N? FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), createImageFile()) : Uri.fromFile(createImageFile()));
        startActivityForResult(cameraIntent, PHOTO_FROM_CAMERA);

    }

    /**
     * PHOTO_FROM_GALLERY matches the gallery case in onActivityResult. EXTRA_LOCAL_ONLY asks for
     * images already on the device.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Wraps the pick intent in a chooser so the user can select the gallery app.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                PHOTO_FROM_GALLERY);

    }

    public void showExitDialog() {
        // The dialog and its listeners are created once, and later calls only show it again.
        if(exitDialog == null){
            exitDialog = new Dialog(this);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.exit_dialog);
            if(exitDialog.getWindow()!=null) {
                // Leaves the screen behind the dialog undimmed.
                exitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            TextView likeIt = exitDialog.findViewById(R.id.dialog_like_it);
            likeIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    // Dismisses first, then marks rating done and opens the store listing.
                    openPlayStore();
                }
            });
            TextView exit = exitDialog.findViewById(R.id.dialog_exit);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                }
            });
        }
        exitDialog.show();
    }

    public void markRatingDone() {
        SharedPreferences.Editor sp = getSharedPreferences("cartoon_sketch_effects_preference", Context.MODE_PRIVATE).edit();
        sp.putBoolean("ratingDone", true);
        sp.apply();
    }

    /**
     * Records the camera choice before any permission prompt, so onRequestPermissionsResult knows
     * to open the camera afterward.
     */
    public void newPhoto(View view) {
        pickSource = "camera";
        if (needsRuntimePermissions()) {
            launchImageSource();
        } else {
            try {
                openCamera();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to create the photo file", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            Uri selectedImage;
            String imagePath;
            Intent newIntent;

            switch (requestCode) {
                case PHOTO_FROM_GALLERY:
                    // Picture from gallery
                    if (intent == null)
                        return;
                    selectedImage = intent.getData();
                    newIntent = new Intent(ImageSelector.this, CartoonConverter.class);
                    // The content URI from the gallery is resolved to a file path by
                    // BitmapHelper.getPath.
                    imagePath = BitmapHelper.getPath(ImageSelector.this, selectedImage);

                    break;

                case PHOTO_FROM_CAMERA:
                    // Picture from camera
                    selectedImage = Uri.parse(cameraImageUri);
                    newIntent = new Intent(ImageSelector.this, CartoonConverter.class);
                    // getPath drops the "file:" scheme and leaves the absolute path written by
                    // createImageFile. cameraImageUri comes from saved state if the activity was
                    // recreated while the camera was open.
                    imagePath = selectedImage.getPath();

                    break;
                default:
                    return;
            }

            // CartoonConverter.onCreate reads this extra and closes itself if it is null.
            newIntent.putExtra("image", imagePath);
            startActivity(newIntent);
        }
    }

    RequestConfiguration requestConfiguration = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoon_sketch_main_screen);
        // The camera file and the chosen source outlive a recreation while the camera app or the
        // permission prompt is open.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getString("cameraImageUri");
            pickSource = savedInstanceState.getString("pickSource", "");
        }
        if (requestConfiguration == null) {
            // Limits ad content to the G rating before the mobile ads SDK is initialized, so all
            // requests carry the limit.
            MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .build());
            MobileAds.initialize(this);
        }
        trackAppOpening();

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putString("cameraImageUri", cameraImageUri);
        outState.putString("pickSource", pickSource);
    }

    @Override
    protected void onDestroy() {
        // Closes the rating dialog so its window doesn't outlive the activity.
        if (exitDialog != null)
            exitDialog.dismiss();
        recycleViewTree(findViewById(R.id.pencil_sketch_home_screen_parent));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode) {
            //handle permission on callback
            case PERMISSIONS_REQUEST_CAMERA_STORAGE:
                // One denied entry is enough to treat the request as failed. An empty result array
                // counts as granted.
                boolean anyDenied = false;
                for(int res : grantResults){
                    if (res == PackageManager.PERMISSION_DENIED) {
                        anyDenied = true;
                    }
                }
                if (anyDenied) {
                    Toast toast;
                    // When the system won't ask again, the app opens its own details settings. The
                    // user then sees a short toast and then a longer one with the path to enable
                    // Camera and Storage.
                    if(!shouldShowPermissionRationale()){
                        Toast.makeText(this, "Permissions required", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        toast = Toast.makeText(this, "->Permissions->Enable Camera,Storage", Toast.LENGTH_LONG);

                    }
                    else
                        toast = Toast.makeText(this, "permissions required", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // All permissions were granted, so the choice made before the prompt is
                    // resumed.
                    if (pickSource.equals("camera")) {
                        try {
                            openCamera();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Unable to create the photo file", Toast.LENGTH_SHORT).show();
                        }
                    } else
                        openGallery();
                }
                break;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    public void selectPhoto(View view) {
        // Records the gallery choice, then opens the gallery directly below M, or through the
        // permission check on M and later.
        pickSource = "gallery";
        if (needsRuntimePermissions()) {
            launchImageSource();
        } else {
            openGallery();
        }
    }
}
