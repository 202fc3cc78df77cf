package com.netease.huke.start;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.server.ImServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Script lines for the IM server and what Android does to the app's services: @Nim.accept account
 * token, @Nim.refuse account, @Nim.send content (a custom notification), @Nim.status NET_BROKEN,
 * @Nim.refuseStartService (the app's next startService is refused, as for an app in the background).
 */
public class NimLines {

    public static void accept(String rest) {
        String[] parts = rest.split(" ");
        ImServer.accept(parts[0], parts[1]);
    }

    public static void refuse(String account) {
        ImServer.refuse(account);
    }

    public static void send(String content) {
        ImServer.send(content);
    }

    public static void status(String name) {
        ImServer.status(StatusCode.valueOf(name));
    }

    public static void refuseStartService(String rest) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Field field = ContextWrapper.class.getDeclaredField("mBase");
        field.setAccessible(true);
        final Context base = (Context) field.get(app);
        field.set(app, new ContextWrapper(base) {
            @Override
            public ComponentName startService(Intent service) {
                try {
                    field.set(app, base);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        });
    }
}
