/*
 * Runs off the main thread over the frame file names gathered from the Consts tables, decoding
 * each asset, scaling it to cover the screen and cropping the centre to exactly the screen size,
 * then writing it to the app's private files. Percent progress, an error text and the result reach
 * the connected activity through ScaleAndCropTaskInterface. connect must come before execute, and
 * the activity must implement that interface.
 */
package pl.oblevia.angrytalkingmonkey.scaleandcrop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

import pl.oblevia.angrytalkingmonkey.conf.Consts;

/**
 * Prepares every frame image the app draws: reads it from the assets, scales it to cover the
 * screen, crops the middle and writes it under the same name to the app's files.
 */
public class ScaleAndCropTask extends AsyncTask<Void, Integer, Boolean> {

    private static final int OVERLAY_ROW = 19;

    private Activity activity;
    private String errorMessage;

    /**
     * The activity gives the assets, the files and the screen size, and gets the callbacks.
     */
    public void connect(Activity activity) {
        this.activity = activity;
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final Set<String> names = frameFileNames();
        int done = 0;
        for (String name : names) {
            // A cancelled task stops between files; AsyncTask then calls onCancelled, not
            // onPostExecute.
            if (isCancelled())
                return false;
            try {
                scaleAndCrop(name, metrics.widthPixels, metrics.heightPixels);
            } catch (IOException e) {
                // The first failing file ends the whole run.
                errorMessage = name + ": " + e.getMessage();
                return false;
            }
            // Integer percent: the Consts tables give 51 distinct names, so the first file reports
            // 1 and the last 100.
            publishProgress(100 * ++done / names.size());
        }
        return true;
    }

    private static Set<String> frameFileNames() {
        // A sorted set drops shared names such as 1.jpg to 3.jpg, used by both idle rows, so each
        // file is written once.
        final Set<String> names = new TreeSet<String>();
        for (int row = 0; row < Consts.appAnimationFrames.length; row++)
            for (int frame : Consts.appAnimationFrames[row])
                names.add(frame + (row == OVERLAY_ROW ? ".png" : ".jpg"));
        for (int[] row : Consts.wallpaperAnimationFrames)
            for (int frame : row)
                names.add(frame + ".jpg");
        names.add("fuck.png");
        return names;
    }

    private void scaleAndCrop(String name, int width, int height) throws IOException {
        final Bitmap source;
        final InputStream in = activity.getAssets().open(name);
        try {
            source = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // decodeStream gives null for data it cannot decode; an IOException routes that into the
        // same error report.
        if (source == null)
            throw new IOException("not an image");

        // The larger ratio makes both sides at least the screen's. A 480x800 asset on a 720x1280
        // screen gives max(1.5, 1.6) = 1.6, scales to 768x1280 and crops from x 24, y 0.
        final float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        // Math.max stops a side rounded just below the screen size from pushing the crop past the
        // bitmap's edge.
        final Bitmap scaled = Bitmap.createScaledBitmap(source,
                Math.max(width, Math.round(source.getWidth() * scale)),
                Math.max(height, Math.round(source.getHeight() * scale)), true);
        final Bitmap cropped = Bitmap.createBitmap(scaled,
                (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);

        final OutputStream out = activity.openFileOutput(name, Activity.MODE_PRIVATE);
        try {
            cropped.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        ((ScaleAndCropTaskInterface) activity).scaleAndCropProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        final ScaleAndCropTaskInterface listener = (ScaleAndCropTaskInterface) activity;
        // The error comes before the finished callback, which then carries false.
        if (errorMessage != null)
            listener.scaleAndCropError(errorMessage);
        listener.scaleAndCropFinished(result);
    }
}
