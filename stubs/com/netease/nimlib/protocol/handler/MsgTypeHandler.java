// Stand-in for the IM SDK's message-type handler (the maker's product, written from its callers).
package com.netease.nimlib.protocol.handler;

public interface MsgTypeHandler {
}
