// Stand-in for the EasyImage library, which no registry serves.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the EasyImage library, which no registry serves: a gallery/camera chooser whose
 * result comes back as a file in the cache dir.
 */
public class EasyImage {

    public static final int REQ_PICK = 7459;

    private static final String TAG = "EasyImage";
    private static final String PREFS = "easyimage";
    private static final String CAMERA_FILE = "camera_file";

    public interface Callbacks {
        void onImagePicked(File imageFile);
    }

    /**
     * type is ignored here, whereas EasyImage hands it back in its callbacks.
     */
    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        File cameraFile = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // Kept in prefs so the path survives the activity being recreated while the camera runs.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CAMERA_FILE, cameraFile.getAbsolutePath()).commit();

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, REQ_PICK);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_PICK || resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            String path = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CAMERA_FILE, null);
            File cameraFile = path != null ? new File(path) : null;
            if (cameraFile != null && cameraFile.length() > 0) {
                callbacks.onImagePicked(cameraFile);
            }
            return;
        }
        File picked = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis());
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(picked);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // Failures are only logged and no callback runs, whereas EasyImage reports errors
            // through its callbacks.
            Log.e(TAG, "Could not copy picked image", e);
            return;
        }
        callbacks.onImagePicked(picked);
    }
}
