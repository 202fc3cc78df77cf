// Stand-in for the IM SDK's entry point (the maker's product, written from its callers): init with
// the app's options, and the services the app calls. Each init is a fresh SDK, as in a new process:
// it loads the mix-push plug-in where the app has it (initInteract, initConfig, start), which reports
// its push tokens back through the SDK's IPC client. The app registers its mix-push click handler here.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.SDKContext;
import com.netease.nimlib.ipc.client.IpcRequestClient;
import com.netease.nimlib.plugin.PluginFactory;
import com.netease.nimlib.plugin.interact.IMixPushInteract;
import com.netease.nimlib.plugin.interact.PluginInteractManager;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.mixpush.MixPushMessageHandler;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;

import java.util.Map;

public class NIMSDK {

    private static AuthService authService = new AuthService();
    private static AuthServiceObserver authServiceObserver = new AuthServiceObserver();
    private static MsgServiceObserve msgServiceObserve = new MsgServiceObserve();
    private static IpcRequestClient ipcClient = new IpcRequestClient();
    private static MixPushMessageHandler mixPushMessageHandler;

    public static void init(Context context, SDKOptions options) {
        SDKContext.init(context.getApplicationContext(), options);
        authService = new AuthService();
        authServiceObserver = new AuthServiceObserver();
        msgServiceObserve = new MsgServiceObserve();
        ipcClient = new IpcRequestClient();
        PluginFactory plugin;
        try {
            plugin = (PluginFactory) Class.forName("com.netease.nimlib.mixpush.plugin.Plugin").newInstance();
        } catch (ReflectiveOperationException e) {
            return;
        }
        plugin.initInteract(SDKContext.getContext());
        plugin.initConfig(SDKContext.getContext());
        PluginInteractManager.getInstance().get(IMixPushInteract.class).setIpcClient(ipcClient);
        plugin.start(SDKContext.getContext());
    }

    public static AuthService getAuthService() {
        return authService;
    }

    public static AuthServiceObserver getAuthServiceObserve() {
        return authServiceObserver;
    }

    public static MsgServiceObserve getMsgServiceObserve() {
        return msgServiceObserve;
    }

    /** The push tokens the mix-push plug-in reported, by push type. */
    public static Map<Integer, String> getPushTokens() {
        return ipcClient.pushTokens;
    }

    public static void registerMixPushMessageHandler(MixPushMessageHandler handler) {
        mixPushMessageHandler = handler;
    }

    public static MixPushMessageHandler getMixPushMessageHandler() {
        return mixPushMessageHandler;
    }
}
