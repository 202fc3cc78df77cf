// Stand-in for the IM SDK's interface to the mix-push plug-in (the maker's product, written from its
// callers).
package com.netease.nimlib.plugin.interact;

import com.netease.nimlib.ipc.client.IpcRequestClient;

public interface IMixPushInteract {

    void setIpcClient(IpcRequestClient ipcRequestClient);

    void register();

    void unregister();

    boolean isRegistered();

    String getConfigString();
}
