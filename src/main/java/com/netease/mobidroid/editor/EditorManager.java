/*
 * Keeps the editor-side state for one session: a ProxyManager that receives configuration and
 * version updates from the editor, and a stored digest of the last screenshot file that was
 * reported. Incoming editor data flows through the apply* methods into the ProxyManager, and
 * captureSnapshot serializes its state with the current image path. hasFileChanged and
 * writeScreenshot share the stored digest, and applyVersionChange sets a flag that forces the next
 * hasFileChanged check to report a change. close() tears down the UI on the main thread and
 * releases the ProxyManager, after which the core-backed methods do nothing or return null.
 */
package com.netease.mobidroid.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.mobidroid.DAScreenSharer;
import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.ProxyUtils;
import com.netease.mobidroid.common.FileDigest;
import com.netease.mobidroid.proxy.ProxyContext;
import com.netease.mobidroid.proxy.ProxyManager;
import com.netease.mobidroid.floatwindow.FloatWindowManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorManager {
    /**
     * Set by applyVersionChange and cleared by hasFileChanged, so one config update forces exactly
     * one "changed" result.
     */
    private boolean dirty;
    /**
     * Digest of the last image path reported as changed; updated by both hasFileChanged and
     * writeScreenshot, so calling one affects what the other returns next.
     */
    private String lastDigest = "";
    HashSet<Activity> activities;
    private ItemStack<Activity> activityStack;
    private ProxyManager core;

    public EditorManager(final Handler handler) {
        init(handler);
    }

    // True when the file's digest differs from the last one seen or a refresh was requested.
    public boolean hasFileChanged(String path) {
        // A null digest always counts as changed and is stored, so later calls with null keep
        // returning true because equalsIgnoreCase(null) is false.
        final String digest = FileDigest.compute(new File(path));
        if (dirty ||
                digest == null ||
                !digest.equalsIgnoreCase(lastDigest)
        ) {
            lastDigest = digest;
            dirty = false;
            return true;
        }
        return false;
    }

    private void init(final Handler handler) {
        final ProxyContext context = new ProxyContext();
        context.handler = handler;
        this.core = new ProxyManager(context);
    }

    public ProxyManager getCore() {
        return this.core;
    }

    /**
     * Mutates the shared ProxyContext before serializing, so the image path stays set for later
     * toJsonString calls too; returns null once close() has run.
     */
    public String captureSnapshot(String path) {
        if (this.core == null) {
            return null;
        }
        final ProxyContext context = this.core.getContext();
        context.imagePath = path;

        return this.core.toJsonString();
    }

    /**
     * Besides forwarding to onConfigReceived, marks the state dirty so the next hasFileChanged
     * call returns true even when the image digest matches.
     */
    public void applyVersionChange(JSONObject json) {
        if (this.core != null) {
            this.core.onConfigReceived(json);
            dirty = true;
        }
    }

    public void applyEdit(JSONObject json) {
        if (this.core != null) {
            this.core.onVersionChanged(json);
        }
    }

    public void applyPayload(JSONObject json) {
        if (this.core != null) {
            this.core.applyVersionChange(json);
        }
    }

    public void applyText(String text) {
        if (this.core != null) {
            this.core.sendDebugMessage(text);
        }
    }

    /**
     * disconnect() only posts work to the main thread, so the UI teardown may run after core has
     * already been released and nulled here.
     */
    public void close() {
        disconnect();
        if (core != null) {
            core.release();
            core = null;
        }
    }

    /**
     * Produces {"type": "snapshot_response","payload": {...}}, where payload is empty when no new
     * image was written. Closing the writer also closes out.
     */
    @Deprecated
    public boolean writeSnapshotResponse(final OutputStream out, final String path)
            throws IOException {
        boolean sentImage = false;
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(out);
            writer.write("{");
            writer.write("\"type\": \"snapshot_response\",");
            writer.write("\"payload\": {");

            // The writer buffers, so it must be flushed before writeScreenshot writes raw bytes to
            // out; otherwise the JSON prefix would land after the image data.
            writer.flush();

            if (writeScreenshot(out, path)) {
                sentImage = true;
            }

            writer.write("}"); // End of "payload" object
            writer.write("}"); // End of message object
            writer.flush();
        } finally {
            if (null != writer) {
                writer.close();
            }
        }

        return sentImage;
    }

    @Deprecated
    private boolean writeScreenshot(OutputStream out, String path) throws IOException {
        final String digest = FileDigest.compute(new File(path));
        if ((digest == null) ||
                !digest.equalsIgnoreCase(lastDigest)
        ) {
            lastDigest = digest;
        } else {
            return false;
        }

        Bitmap rawBitmap = null;

        try {
            rawBitmap = BitmapFactory.decodeFile(path);
            if (rawBitmap == null) {
                return false;
            }

            out.write("\"screenshot\"".getBytes());
            out.write(':');
            out.write('\"');
            out.flush();

            // NO_WRAP keeps line breaks out of the JSON string value; NO_CLOSE keeps out open when
            // imageOut is closed to write its last group and padding.
            final Base64OutputStream imageOut = new Base64OutputStream(out, Base64.NO_WRAP | Base64.NO_CLOSE);
            // Image is streamed as JPEG at quality 50 straight into the Base64 encoder, so the
            // full encoded string is never held in memory.
            rawBitmap.compress(Bitmap.CompressFormat.JPEG, 50, imageOut);
            imageOut.close();

            out.write('\"');
            out.write(',');
            out.write(String.format("\"imageWidth\":%s, \"imageHeight\":%s",
                    rawBitmap.getWidth(),
                    rawBitmap.getHeight()
            ).getBytes());
            out.flush();
        } finally {
            // Bitmap is recycled whether or not writing succeeded, including when a write throws.
            if (null != rawBitmap) {
                rawBitmap.recycle();
            }
        }
        return true;
    }

    public void disconnect() {
        // Posted to the main looper because window dismissal, toasts and the screen sharer have to
        // be touched on the UI thread, while callers may be on any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FloatWindowManager.dismiss();
                LocalBroadcastManager.getInstance(DATracker.getInstance().getContext())
                        .sendBroadcast(new Intent("com.netease.mobidroid.Constants.DA_CLOSE_ACTION"));
                Toast.makeText(DATracker.getInstance().getContext(),
                        "连接已经关闭", Toast.LENGTH_SHORT).show();
                if (DAScreenSharer.sharer != null)
                    DAScreenSharer.sharer.stop();
            }
        });
    }

    /**
     * A null payload leaves the "payload" key out entirely instead of writing JSON null.
     */
    @Deprecated
    public String buildMessage(String type, Object payload)
            throws JSONException {
        final JSONObject message = new JSONObject();
        message.put("type", type);
        if (payload != null) {
            message.put("payload", payload);
        }
        return message.toString();
    }

    @Deprecated
    public void notifyVersionChanged(JSONObject config) {
        // The broadcast is sent even when no activity is tracked; only the ProxyUtils call needs a
        // non-empty stack, and it uses the last element of the stack's list.
        LocalBroadcastManager.getInstance(DATracker.getInstance().getContext())
                .sendBroadcast(new Intent("com.netease.mobidroid.Constants.DA_ACTION_ON_VAR_VERSION_CHANGED"));
        if (activityStack.isEmpty()) {
            return;
        }
        ProxyUtils.onVersionChanged(activityStack.getList().getLast(), config);
    }

    public void stop() {
        close();
    }

    /**
     * Only stores the two collections; core is never created here, so captureSnapshot returns null
     * and every apply* call does nothing for an instance built this way.
     */
    @Deprecated
    public EditorManager(Context context, final String appId,
                         HashSet<Activity> activities,
                         ItemStack<Activity> activityStack) {
        this.activities = activities;
        this.activityStack = activityStack;
    }
}
