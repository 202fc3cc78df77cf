/*
 * Captures each tracked activity's window as a bitmap and keeps a downscaled copy with an MD5
 * hash, which can be written out as a quoted Base64 PNG. SnapshotTask, a Callable, walks the
 * ActivitySet it was given and builds a ViewNode for each activity's root view. It snapshots each
 * view through View's hidden createSnapshot by reflection, or through the drawing cache when that
 * yields nothing. Every ViewNode points to the task's single CachedBitmap, so after a call all
 * nodes share whichever bitmap was drawn last. setActivities must be called before call().
 * ViewSnapshot creates one task, a main-thread Handler and a BitmapCache sized 255.
 */
package com.netease.mobidroid.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.netease.mobidroid.common.BitmapCache;
import com.netease.mobidroid.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ViewSnapshot {
    private static final String TAG = "SA.Snapshot";
    private static final int BITMAP_CACHE_SIZE = 255;

    private final List<PropertyDescription> viewNodes;
    private final Handler mainHandler;
    private final BitmapCache bitmapCache;
    private final SnapshotTask snapshotTask;

    public ViewSnapshot(List<PropertyDescription> viewNodes) {
        this.viewNodes = viewNodes;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.snapshotTask = new SnapshotTask();
        this.bitmapCache = new BitmapCache(BITMAP_CACHE_SIZE);
    }

    /**
     * scale stays 1 and snapshot stays null until snapshotView fills them in.
     */
    private static class ViewNode {

        public final String canonicalName;
        public final String className;
        public final View rootView;
        public float scale;
        public CachedBitmap snapshot;

        public ViewNode(String canonicalName, String className, View rootView) {
            this.canonicalName = canonicalName;
            this.className = className;
            this.rootView = rootView;
            this.snapshot = null;
            this.scale = 1.0f;
        }
    }

    /**
     * One reusable bitmap plus the hash of its PNG bytes; the hash stays "" until a hash succeeds.
     */
    private static class CachedBitmap {
        private Bitmap bitmap;
        private String hash = "";
        private final Paint paint;

        public CachedBitmap() {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            bitmap = null;
        }

        public synchronized void recreate(int newWidth, int newHeight, int newDensity, Bitmap sourceBitmap) {
            // Memory is reallocated only when the size changes; RGB_565 uses 2 bytes per pixel, so
            // 1080×1920 needs about 4.1 MB. An OutOfMemoryError leaves bitmap null, so nothing is
            // drawn and compress writes null.
            if (bitmap == null || bitmap.getWidth() != newWidth || bitmap.getHeight() != newHeight) {
                try {
                    bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
                } catch (final OutOfMemoryError e) {
                    bitmap = null;
                }
                if (null != bitmap) {
                    bitmap.setDensity(newDensity);
                }
            }

            if (bitmap != null) {
                final Canvas bitmapCanvas = new Canvas(bitmap);
                // The source is drawn unscaled at the origin, so the copy holds the part of the
                // source that fits newWidth×newHeight.
                bitmapCanvas.drawBitmap(sourceBitmap, 0, 0, paint);
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The hash covers the PNG bytes, so identical frames yield identical hashes;
                    // if hashing fails, the previous hash remains.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    byte[] digest = messageDigest.digest(imageBytes);
                    hash = toHexString(digest);
                } catch (Exception e) {
                    Logger.error(TAG, "CachedBitmap.recreate;" + "Create image_hash error=" + e);
                }
            }
        }

        /**
         * Writes either the literal null or a quoted Base64 PNG, both valid JSON values;
         * synchronized with recreate so it never encodes a half-drawn bitmap.
         */
        public synchronized void compress(Bitmap.CompressFormat format, int quality, OutputStream out) throws IOException {
            final Bitmap usableBitmap = bitmap;
            if (null == usableBitmap || 0 == usableBitmap.getWidth() || 0 == usableBitmap.getHeight()) {
                final byte[] nullBitmapEncoding = "null".getBytes();
                out.write(nullBitmapEncoding);
                return;
            }

            out.write(34); // ASCII code for the double-quote character

            // NO_WRAP keeps line breaks out of the quoted JSON string; NO_CLOSE keeps out open when
            // imageOut is closed to write its last group and padding.
            final Base64OutputStream imageOut = new Base64OutputStream(out, Base64.NO_WRAP | Base64.NO_CLOSE);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
            imageOut.close();
            out.write(34); // ASCII code for the double-quote character
        }

        public String getHash() {
            return hash;
        }

        /**
         * Writes the high nibble, then the low one: 0x3A gives "3A", and -1 gives "FF" because the
         * mask drops the sign bits; a 16-byte MD5 becomes 32 characters.
         */
        private String toHexString(byte[] buffer) {
            String s = "";
            for (int i = 0; i < buffer.length; i++) {
                s += "0123456789ABCDEF".charAt((buffer[i] >> 4) & 0x0f);
                s += "0123456789ABCDEF".charAt(buffer[i] & 0x0f);
            }
            return s;
        }
    }

    /**
     * Reused across calls: viewNodes is cleared each time, so the returned list is overwritten by
     * the next call.
     */
    private static class SnapshotTask implements Callable {
        private final int targetDensity;
        private final DisplayMetrics displayMetrics;
        private final List<ViewNode> viewNodes;
        private final CachedBitmap cachedBitmap;
        private ActivitySet<Activity> activities;

        @Override
        public Object call() throws Exception {
            return takeSnapshots();
        }

        public SnapshotTask() {
            // DENSITY_DEFAULT is 160 dpi, so scale = 160 / bitmap density; a 480-dpi capture is
            // scaled to one third.
            targetDensity = DisplayMetrics.DENSITY_DEFAULT;
            displayMetrics = new DisplayMetrics();
            viewNodes = new ArrayList<>();
            cachedBitmap = new CachedBitmap();
        }

        public void setActivities(ActivitySet<Activity> activities) {
            this.activities = activities;
        }

        public List<ViewNode> takeSnapshots() throws Exception {
            viewNodes.clear();
            for (final Activity activity : activities.getAll()) {
                final String activityName = activity.getClass().getCanonicalName();
                final View rootView = activity.getWindow().getDecorView().getRootView();
                final WindowManager windowManager = activity.getWindowManager();
                // displayMetrics is overwritten for each activity and keeps only the last one's
                // display.
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                ViewNode viewNode = new ViewNode(activityName, activityName, rootView);
                viewNodes.add(viewNode);
            }

            // Views are gathered first, then snapshotted in a second pass.
            final int viewCount = viewNodes.size();
            for (int i = 0; i < viewCount; i++) {
                ViewNode viewNode = viewNodes.get(i);
                snapshotView(viewNode);
            }
            return viewNodes;
        }

        private void snapshotView(ViewNode viewNode) {
            final View rootView = viewNode.rootView;
            Bitmap bitmap = null;
            Boolean originalCacheState = null;
            float scale = 1.0f;

            try {
                // Calls View.createSnapshot(Config, int, boolean) with a white background; each
                // failure below leaves bitmap null and falls back to the drawing cache.
                Method createSnapshotMethod = View.class.getDeclaredMethod("createSnapshot", Bitmap.Config.class, int.class, boolean.class);
                createSnapshotMethod.setAccessible(true);
                bitmap = (Bitmap) createSnapshotMethod.invoke(rootView, Bitmap.Config.RGB_565, Color.WHITE, false);
            } catch (final NoSuchMethodException e) {
                Logger.info(TAG, "Can't call createSnapshot, will use drawCache", e);
            } catch (final IllegalArgumentException e) {
                Logger.info(TAG, "Can't call createSnapshot with arguments", e);
            } catch (final InvocationTargetException e) {
                Logger.error(TAG, "Exception when calling createSnapshot", e);
            } catch (final IllegalAccessException e) {
                Logger.error(TAG, "Can't access createSnapshot, using drawCache", e);
            } catch (final ClassCastException e) {
                Logger.error(TAG, "createSnapshot didn't return a bitmap?", e);
            }

            try {
                if (null == bitmap) {
                    // The previous cache state is kept so it can be restored after the fallback.
                    originalCacheState = rootView.isDrawingCacheEnabled();
                    rootView.setDrawingCacheEnabled(true);
                    rootView.buildDrawingCache(true);
                    bitmap = rootView.getDrawingCache();
                }
            } catch (final RuntimeException e) {
                Logger.warn(TAG, "Can't take a bitmap snapshot of view " + rootView + ", skipping for now.", e);
            }

            if (null != bitmap) {
                final int bitmapDensity = bitmap.getDensity();
                // A density of 0 means none is set, so the bitmap is kept at its own size.
                if (0 == bitmapDensity) {
                    scale = 1.0f;
                } else {
                    scale = ((float) targetDensity) / ((float) bitmapDensity);
                }
                final int rawBitmapWidth = bitmap.getWidth();
                final int rawBitmapHeight = bitmap.getHeight();
                // Worked example: 1080×1920 at 480 dpi gives scale 1/3, so 1080/3 + 0.5 = 360.5 →
                // 360 and 1920/3 + 0.5 = 640.5 → 640.
                final int bitmapWidth = (int) (bitmap.getWidth() * scale + 0.5);
                final int bitmapHeight = (int) (bitmap.getHeight() * scale + 0.5);

                // Zero sizes are skipped so that createBitmap never gets a zero dimension.
                if (rawBitmapWidth > 0 && rawBitmapHeight > 0 && bitmapWidth > 0 && bitmapHeight > 0) {
                    cachedBitmap.recreate(bitmapWidth, bitmapHeight, targetDensity, bitmap);
                }
            }

            // The cache is switched off again only when the fallback turned it on.
            if (null != originalCacheState && !originalCacheState) {
                rootView.setDrawingCacheEnabled(false);
            }

            viewNode.scale = scale;
            // Assigned even when nothing was captured, in which case compress writes what the
            // shared bitmap last held, or null.
            viewNode.snapshot = cachedBitmap;
        }
    }
}
