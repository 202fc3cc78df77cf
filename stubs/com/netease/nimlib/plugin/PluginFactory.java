// Stand-in for the IM SDK's plug-in interface (the maker's product, written from its callers): what
// the SDK calls on a plug-in it loads.
package com.netease.nimlib.plugin;

import android.content.Context;

import com.netease.nimlib.protocol.handler.MsgTypeHandler;
import com.netease.nimlib.protocol.key.MsgTypeKey;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.AttachmentParser;

import org.json.JSONObject;

import java.util.Map;

public interface PluginFactory {

    Map<Class<?>, Class<? extends AttachmentParser>> getServices();

    Map<Class<? extends MsgTypeKey>, MsgTypeHandler> getMsgTypeHandlers();

    void initInteract(Context context);

    void initConfig(Context context);

    void start(Context context);

    MsgAttachment parseAttachment(int type, JSONObject body);
}
