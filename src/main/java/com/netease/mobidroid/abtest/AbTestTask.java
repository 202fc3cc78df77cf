package com.netease.mobidroid.abtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mobidroid.AbTestCache;
import com.netease.mobidroid.Constants;
import com.netease.mobidroid.DAClient;
import com.netease.mobidroid.DeviceIdProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the experiments for this user from the experiment server on a worker thread and keeps
 * them in the cache; get waits for it. The listener hears on the main thread when it is done,
 * whether or not the fetch succeeded.
 */
public class AbTestTask extends FutureTask<Object> {
    /**
     * System property with the experiment server's address, for a run that replaces the server.
     */
    public static final String EXPERIMENT_PROPERTY = "analytics.experiments";

    public static class AbTestRequest {
        public boolean forceRefresh;
        public String userId;
        public String appKey;
        public String deviceIdOrAppKey;
        public String channel;
    }

    private final AbTestListener listener;

    public AbTestTask(final AbTestCache cache, final DAClient client, final AbTestRequest request, AbTestListener listener) {
        super(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                JSONObject body = new JSONObject()
                        .put(Constants.APP_KEY, request.appKey)
                        .put(Constants.USER_ID, request.userId)
                        .put(Constants.DEVICE_UDID, request.deviceIdOrAppKey)
                        .put(Constants.APP_CHANNEL, request.channel)
                        .put("forceRefresh", request.forceRefresh);
                String reply = client.post(System.getProperty(EXPERIMENT_PROPERTY, Constants.EXPERIMENT_URL), body.toString());
                JSONArray experiments = new JSONObject(reply).getJSONArray(Constants.EXPERIMENTS);
                cache.save(experiments);
                return experiments;
            }
        });
        this.listener = listener;
    }

    public static AbTestRequest createRequest(Context context, AbTestRequest request) {
        if (TextUtils.isEmpty(request.deviceIdOrAppKey)) {
            request.deviceIdOrAppKey = DeviceIdProvider.getDeviceId(context);
        }
        return request;
    }

    public void execute() {
        new Thread(this, "AbTestTask").start();
    }

    @Override
    protected void done() {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }
}
