// Stand-in for the IM SDK's message attachment (the maker's product, written from its callers).
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
}
