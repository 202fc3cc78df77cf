// Stand-in for the IM SDK's auth observers (the maker's product, written from its callers): the
// registered observers get each change of the online state.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AuthServiceObserver {

    private final Set<Observer<StatusCode>> observers = new CopyOnWriteArraySet<>();

    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    public void change(StatusCode code) {
        for (Observer<StatusCode> observer : observers) {
            observer.onEvent(code);
        }
    }
}
