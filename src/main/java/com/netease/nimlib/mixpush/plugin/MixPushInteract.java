/*
 * Exposes the mix-push module to the plugin interaction layer: each method forwards straight to a
 * MixPushManager static call, and getConfigString serializes whatever config MixPushConfigStore
 * currently holds.
 */
package com.netease.nimlib.mixpush.plugin;

import com.netease.nimlib.ipc.client.IpcRequestClient;
import com.netease.nimlib.mixpush.MixPushConfigConverter;
import com.netease.nimlib.mixpush.MixPushConfigStore;
import com.netease.nimlib.mixpush.MixPushManager;
import com.netease.nimlib.plugin.interact.IMixPushInteract;

/**
 * 各厂商推送集成插件的交互接口实现
 */
public class MixPushInteract implements IMixPushInteract {

    @Override
    public void setIpcClient(IpcRequestClient ipcRequestClient) {
        MixPushManager.setIpcClient(ipcRequestClient);
    }

    @Override
    public void register() {
        MixPushManager.register();
    }

    @Override
    public void unregister() {
        MixPushManager.unregister();
    }

    @Override
    public boolean isRegistered() {
        return MixPushManager.isRegistered();
    }

    @Override
    public String getConfigString() {
        // Returns the config last set in MixPushConfigStore, such as by Plugin.initConfig.
        return MixPushConfigConverter.serialize(MixPushConfigStore.getConfig());
    }
}
