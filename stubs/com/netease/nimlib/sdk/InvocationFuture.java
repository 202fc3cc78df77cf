// Stand-in for the IM SDK's pending request (the maker's product, written from its callers): the
// caller sets a callback, which gets the answer when it comes.
package com.netease.nimlib.sdk;

public class InvocationFuture<T> {

    private RequestCallback<T> callback;

    public void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
    }

    /** The answer: the result for code 200, else the failure code. */
    public void answer(T result, int code) {
        if (callback == null) {
            return;
        }
        if (code == 200) {
            callback.onSuccess(result);
        } else {
            callback.onFailed(code);
        }
    }
}
