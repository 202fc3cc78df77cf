package com.netease.mobidroid.abtest;

import android.content.Context;

import com.netease.mobidroid.AbTestCache;
import com.netease.mobidroid.DAClient;

public class AbTestTask {
    public static class AbTestRequest {
        public boolean forceRefresh;
        public String userId;
        public String appKey;
        public String deviceIdOrAppKey;
        public String channel;
    }

    public AbTestTask(AbTestCache cache, DAClient client, AbTestRequest request, AbTestListener listener) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static AbTestRequest createRequest(Context context, AbTestRequest request) {
        throw new UnsupportedOperationException("issue 8");
    }

    public void execute() {
        throw new UnsupportedOperationException("issue 8");
    }

    public Object get() throws Exception {
        throw new UnsupportedOperationException("issue 8");
    }
}
