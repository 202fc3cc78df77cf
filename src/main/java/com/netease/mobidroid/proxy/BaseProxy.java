/*
 * Shared base for the debug proxies, which build snapshot responses, convert colors, and relay
 * version and debug messages. takeSnapshot writes a type and a payload holding a Base64 JPEG of
 * the image at proxyContext.imagePath into the shared response, and subclasses then add to that
 * payload. Versions flow from applyVersionList to applyVersion, which sends a version_change
 * message through proxyContext.handler and stores common properties. When the version is not sent
 * back to the client, applyVersion also calls onVersionChanged, which after 200 ms on the main
 * thread broadcasts a variable change and applies the version to the activity.
 */
package com.netease.mobidroid.proxy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.mobidroid.DAConfig;
import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.ProxyUtils;
import com.netease.mobidroid.editor.ViewCrawler;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for DebugProxy
 */
public abstract class BaseProxy implements ProxyAction {

    /**
     * JSON field names shared by the snapshot, config and message formats of all proxies.
     */
    protected static final String KEY_PAYLOAD = "payload";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_SCREENSHOT = "screenshot";
    protected static final String KEY_IMAGE_WIDTH = "imageWidth";
    protected static final String KEY_IMAGE_HEIGHT = "imageHeight";
    protected static final String KEY_PAGE_UNIQUE_ID = "pageUniqueId";
    protected static final String KEY_VERSION = "version";
    protected static final String KEY_VIEWS = "views";
    protected static final String KEY_VIEW_ID = "viewId";
    protected static final String KEY_LAYER = "layer";
    protected static final String KEY_WIDTH = "width";
    protected static final String KEY_HEIGHT = "height";
    protected static final String KEY_LEFT = "left";
    protected static final String KEY_TOP = "top";
    protected static final String KEY_POSITION = "position";
    protected static final String KEY_TEXT = "text";
    protected static final String KEY_TEXT_COLOR = "textColor";
    protected static final String KEY_FONT_SIZE = "fontSize";
    protected static final String KEY_PROPERTY = "property";

    protected static final String KEY_VARIABLE = "variable";
    protected static final String KEY_VAR_VALUE = "varValue";

    /**
     * Type value marking a reply that carries a snapshot.
     */
    protected static final String KEY_SNAPSHOT_RESPONSE = "snapshot_response";

    protected ProxyContext proxyContext;
    /**
     * Bound to the main looper in the constructor so view work from any thread can be posted to
     * the UI thread.
     */
    protected Handler mainHandler;
    /**
     * Reused across snapshots; each takeSnapshot overwrites type and payload in place, so
     * toJsonString returns the latest state.
     */
    protected JSONObject response = new JSONObject();

    public BaseProxy(ProxyContext context) {
        this.proxyContext = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public String toJsonString() {
        // Rebuilds the snapshot on every call, including subclass additions through the overridden
        // takeSnapshot.
        takeSnapshot();
        return response.toString();
    }

    /**
     * Decodes the saved image, compresses it as JPEG at quality 50 straight into a Base64 stream,
     * and stores the text with the pixel size. Returns null when the file cannot be decoded;
     * otherwise the bitmap is recycled and the same object is returned, even after an error.
     */
    private JSONObject addScreenshot(JSONObject jsonObject) {
        Bitmap bitmap = BitmapFactory.decodeFile(proxyContext.imagePath);
        if (bitmap == null) {
            return null;
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            Base64OutputStream base64Stream = new Base64OutputStream(outputStream, Base64.NO_WRAP);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, base64Stream);
            // Closed before reading outputStream so the last group and its padding reach it.
            base64Stream.close();

            jsonObject.put(KEY_SCREENSHOT, outputStream.toString());
            jsonObject.put(KEY_IMAGE_WIDTH, bitmap.getWidth());
            jsonObject.put(KEY_IMAGE_HEIGHT, bitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
        return jsonObject;
    }

    /**
     * With no activity the previous response is left as it was. When addScreenshot returns null,
     * putting null removes the payload key from the response.
     */
    public void takeSnapshot() {
        if (proxyContext.activity == null) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();

            response.put(KEY_TYPE, KEY_SNAPSHOT_RESPONSE);

            // add screenshot
            payload = addScreenshot(payload);
            response.put(KEY_PAYLOAD, payload);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Example: 0x80FF0000 becomes rgba(255,0,0,128), with channels in decimal and alpha last.
     */
    protected String colorToRgba(int color) {
        final int a = Color.alpha(color);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        return "rgba(" + r + "," + g + "," + b + "," + a + ")";
    }

    /**
     * Parses base-16 text; values above 7FFFFFFF throw NumberFormatException.
     */
    private int parseHex(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Formats as eight uppercase hex digits, e.g. 0xFF0000FF gives FF0000FF.
     */
    private String formatHex(int value) {
        return String.format("%08X", (0xFFFFFFFF & value));
    }

    /**
     * Reverses colorToRgba by stripping the wrappers, splitting on commas and taking the fourth
     * value as alpha, e.g. rgba(255,0,0,128) gives 0x80FF0000. A missing field or a space before a
     * number makes parsing throw; the error is printed and 0 is returned.
     */
    protected int rgbaToColor(String rgba) {
        int color = 0;
        try {
            rgba = rgba.replace("rgba(", "");
            rgba = rgba.replace(")", "");
            String[] split = rgba.split(",");
            color = Color.argb(Integer.valueOf(split[3]),
                               Integer.valueOf(split[0]),
                               Integer.valueOf(split[1]),
                               Integer.valueOf(split[2]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Produces {type, payload} JSON text; a null payload leaves the key out.
     */
    protected String buildMessage(String type, Object payload) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_TYPE, type);
            if (payload != null) {
                jsonObject.put(KEY_PAYLOAD, payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void sendMessage(String msg) {
        // With no handler, the message is dropped.
        if (proxyContext.handler != null) {
            // Sent as MSG_MESSAGE with the string as obj; with no handler the message is dropped.
            proxyContext.handler.obtainMessage(ViewCrawler.MSG_MESSAGE, msg)
                .sendToTarget();
        }
    }

    /**
     * Stores the whole versionList as experiments but reports only its first entry, with
     * backToClient true, so onVersionChanged is not called here. A missing or empty list throws
     * and is printed.
     */
    protected void applyVersionList(JSONObject jsonObject) {
        try {
            JSONArray array = jsonObject.getJSONArray("versionList");
            DAConfig.getInstance().setExperiments(array);
            applyVersion(array.getJSONObject(0), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is sent before the properties are stored; backToClient false also calls
     * onVersionChanged, which stores them again and schedules the UI update.
     */
    protected void applyVersion(final JSONObject clientData, boolean backToClient) {
        sendMessage(buildMessage("version_change", clientData));

        DAConfig.getInstance().setCommonProperties(clientData);

        if (!backToClient) {
            onVersionChanged(clientData);
        }
    }

    /**
     * on version changed, notify the client you should update your UI
     */
    protected void onVersionChanged(final JSONObject clientData) {
        DAConfig.getInstance().setCommonProperties(clientData);
        
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyVariableChanged(clientData);
            }
        }, 200);
    }

    /**
     * Sends a local broadcast through the tracker's context, then applies the version to the
     * activity if one is attached.
     */
    private void notifyVariableChanged(JSONObject clientData) {
        LocalBroadcastManager
            .getInstance(DATracker.getInstance().getContext())
            .sendBroadcast(new Intent("com.netease.mobidroid.Constants.DA_ACTION_ON_VAR_VERSION_CHANGED"));
        if (proxyContext.activity != null) {
            ProxyUtils.applyVersion(proxyContext.activity, clientData);
        }
    }

    /**
     * msg must be JSON object text; otherwise the parse error is printed and nothing is sent.
     */
    protected void sendDebugMessage(String msg) {
        try {
            sendMessage(buildMessage("debug", new JSONObject(msg)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleMessage(JSONObject jsonObject) {
    }

    /**
     * on config received
     */
    protected void onConfigReceived(JSONObject clientData) {
    }

    /**
     * destroy, clean up
     */
    protected void onReset() {
        // Clearing the app key means a ProxyManager built afterwards selects no proxy.
        DAConfig.getInstance().setAppKey(null);
    }
}
