// Stand-in for the IM SDK's RequestCallback (the maker's product, written from its callers): the
// answer to a request, a result or a failure code.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {

    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
