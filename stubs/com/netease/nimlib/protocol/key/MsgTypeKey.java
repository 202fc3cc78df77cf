// Stand-in for the IM SDK's message-type key (the maker's product, written from its callers).
package com.netease.nimlib.protocol.key;

public interface MsgTypeKey {
}
