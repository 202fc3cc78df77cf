/*
 * Runs a loop on the main thread that schedules itself again after each pass. startScreenShare
 * creates the single sharer, notifies the grant listener and runs the first pass at once. Each
 * later pass comes one second after the previous one, until stop removes the pending pass and
 * clears the static instance.
 */
package com.netease.mobidroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.netease.mobidroid.common.Logger;
import com.netease.mobidroid.editor.CrawlerService;
import com.netease.mobidroid.floatwindow.FloatWindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shares the screen with the editor: every second the resumed screen is drawn into a file whose
 * path goes to the crawler, which sends a snapshot of it when the file changed.
 */
public class DAScreenSharer implements Runnable {
    private static final String TAG = "DA.ScreenSharer";
    private static final long INTERVAL_MS = 1000;
    /**
     * Non-null while a loop runs, so a second startScreenShare returns early instead of starting a
     * second loop.
     */
    public static DAScreenSharer sharer;

    /**
     * Bound to the main looper, so every pass after the first runs on the UI thread, where drawing
     * views is allowed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File file;

    private DAScreenSharer(Context context) {
        file = new File(context.getCacheDir(), "da_screen.jpg");
    }

    public static void startScreenShare(Context context) {
        if (sharer != null) {
            return;
        }
        sharer = new DAScreenSharer(context);
        if (DAConfig.getInstance().getScreenShotGrantListener() != null) {
            DAConfig.getInstance().getScreenShotGrantListener().onGrant();
        }
        sharer.run();
    }

    @Override
    public void run() {
        Activity activity = FloatWindowManager.getResumedActivity();
        CrawlerService crawler = DATracker.getInstance().getVTrack();
        View root = activity == null ? null : activity.getWindow().getDecorView().getRootView();
        // The capture is skipped when there is no crawler, no resumed screen, or a root view with
        // zero width or height. The pass still schedules the next one.
        if (crawler != null && root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            // RGB_565 uses two bytes per pixel, so a 1080x1920 root needs a bitmap of about 4 MB.
            // That bitmap is recycled right after each capture.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.RGB_565);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                crawler.sendScreenChange(file.getPath());
            } catch (IOException e) {
                Logger.warn(TAG, "Can't write the screenshot", e);
            }
            bitmap.recycle();
        }
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
        sharer = null;
    }
}
