/*
 * Plugs the mix-push module into the SDK's plugin framework: it maps the MixPushService interface
 * to MixPushServiceImpl, registers MixPushInteract as the IMixPushInteract implementation, copies
 * mixPushConfig from the SDK options into MixPushConfigStore, and starts MixPushManager. It
 * contributes no message-type handlers and parses no attachments.
 */
package com.netease.nimlib.mixpush.plugin;

import android.content.Context;

import com.netease.nimlib.SDKContext;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.MixPushConfigStore;
import com.netease.nimlib.mixpush.MixPushManager;
import com.netease.nimlib.mixpush.service.MixPushServiceImpl;
import com.netease.nimlib.plugin.PluginAnnotation;
import com.netease.nimlib.plugin.PluginFactory;
import com.netease.nimlib.plugin.interact.IMixPushInteract;
import com.netease.nimlib.plugin.interact.PluginInteractManager;
import com.netease.nimlib.protocol.handler.MsgTypeHandler;
import com.netease.nimlib.protocol.key.MsgTypeKey;
import com.netease.nimlib.sdk.mixpush.MixPushService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.AttachmentParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@PluginAnnotation
public class Plugin implements PluginFactory {
    @Override
    public Map<Class<?>, Class<? extends AttachmentParser>> getServices() {
        // Capacity 1 because exactly one service mapping is added.
        Map<Class<?>, Class<? extends AttachmentParser>> map = new HashMap<>(1);
        map.put(MixPushService.class, MixPushServiceImpl.class);
        return map;
    }

    @Override
    public Map<Class<? extends MsgTypeKey>, MsgTypeHandler> getMsgTypeHandlers() {
        // A new empty map on each call, since this module handles no message types.
        return new HashMap<>();
    }

    @Override
    public void initInteract(Context context) {
        PluginInteractManager.getInstance().add(IMixPushInteract.class, MixPushInteract.class);
        NimLogger.plugin("PluginInteractManager add MixPushInteract");
    }

    @Override
    public void initConfig(Context context) {
        // MixPushInteract.getConfigString serializes the config stored here.
        MixPushConfigStore.setConfig(SDKContext.getOptions().mixPushConfig);
    }

    @Override
    public void start(Context context) {
        MixPushManager.start();
    }

    /**
     * Returns null for every type, so this plugin claims no attachments.
     */
    @Override
    public MsgAttachment parseAttachment(int type, JSONObject body) {
        // do nothing
        return null;
    }
}
