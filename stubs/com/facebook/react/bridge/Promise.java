// Stand-in for React Native's Promise: hands a result or a rejection back to the JavaScript caller.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);
}
