package com.netease.nimlib.mixpush.service;

import com.netease.nimlib.sdk.mixpush.MixPushService;
import com.netease.nimlib.service.AttachmentParser;

/**
 * The plug-in's MixPushService, as Plugin.getServices hands it to the SDK.
 */
public class MixPushServiceImpl implements MixPushService, AttachmentParser {
}
