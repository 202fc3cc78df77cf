// Stand-in for the IM SDK's message observers (the maker's product, written from its callers): the
// registered observers get each custom notification the server sends.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MsgServiceObserve {

    private final Set<Observer<CustomNotification>> observers = new CopyOnWriteArraySet<>();

    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    public void receive(CustomNotification notification) {
        for (Observer<CustomNotification> observer : observers) {
            observer.onEvent(notification);
        }
    }
}
