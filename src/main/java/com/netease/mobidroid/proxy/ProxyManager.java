/*
 * Picks one proxy at construction from the DAConfig app key ("abtest", "abtest_visual" or
 * "visual"; any other value leaves none) and forwards calls to it. Each forward does nothing when
 * no proxy exists. applyJsonText differs, since it creates an ABTestVisualProxy on demand. release
 * resets the proxy, then nulls both the proxy and the context.
 */
package com.netease.mobidroid.proxy;

import com.netease.mobidroid.DAConfig;
import com.netease.mobidroid.ProxyUtils;

import org.json.JSONObject;

/**
 * Manager of DebugProxy
 */
public class ProxyManager implements ProxyAction {

    private static final String TAG = "VisualDebugProxy";
    private BaseProxy proxy;
    private ProxyContext context;

    public ProxyManager(ProxyContext context) {
        this.context = context;
        createProxy();
    }

    public ProxyContext getContext() {
        return context;
    }

    private void createProxy() {
        final String mode = DAConfig.getInstance().getAppKey();
        if ("abtest".equals(mode)) {
            proxy = new ABTestProxy(context);
        } else if ("abtest_visual".equals(mode)) {
            proxy = new ABTestVisualProxy(context);
        } else if ("visual".equals(mode)) {
            proxy = new VisualProxy(context);
        }
    }

    /**
     * The cast requires the selected proxy to be an ABTestVisualProxy, or none, in which case one
     * is created.
     */
    public void applyJsonText(String jsonText) {
        if (proxy == null) {
            proxy = new ABTestVisualProxy(context);
        }
        ((ABTestVisualProxy) proxy).applyViewJson(jsonText);
    }

    /**
     * Does nothing; toJsonString runs the proxy's own snapshot instead.
     */
    @Override
    public void takeSnapshot() {
    }

    @Override
    public String toJsonString() {
        if (proxy != null) {
            return proxy.toJsonString();
        }
        // Null when no mode selected a proxy.
        return null;
    }

    @Override
    public void handleMessage(JSONObject jsonObject) {
        if (proxy != null) {
            proxy.handleMessage(jsonObject);
        }
    }

    public void onConfigReceived(JSONObject clientData) {
        if (proxy != null) {
            proxy.onConfigReceived(clientData);
        }
    }

    public void onVersionChanged(JSONObject clientData) {
        if (proxy != null) {
            proxy.onVersionChanged(clientData);
        }
    }

    public void applyVersionChange(JSONObject clientData) {
        if (proxy != null) {
            // false makes the proxy also run onVersionChanged, not just report the version.
            proxy.applyVersion(clientData, false);
        }
    }

    public void sendDebugMessage(String msg) {
        if (proxy != null) {
            proxy.sendDebugMessage(msg);
        }
    }

    /**
     * Reset work that a proxy posts to the main thread may run after the references here are
     * cleared.
     */
    public void release() {
        if (proxy != null) {
            proxy.onReset();
        }
        proxy = null;
        context = null;
    }

    /**
     * Only acts while an activity is attached to the context.
     */
    public void startVisualDebug() {
        if (context.activity != null) {
            ProxyUtils.startVisualDebug(context.activity);
        }
    }

}
