// Stand-in for the IM SDK's registry of plug-in interfaces (the maker's product, written from its
// callers): a plug-in adds its implementation class, and the SDK gets an instance of it.
package com.netease.nimlib.plugin.interact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginInteractManager {

    private static final PluginInteractManager INSTANCE = new PluginInteractManager();

    private final Map<Class<?>, Class<?>> classes = new ConcurrentHashMap<>();

    public static PluginInteractManager getInstance() {
        return INSTANCE;
    }

    public <T> void add(Class<T> type, Class<? extends T> implementation) {
        classes.put(type, implementation);
    }

    public <T> T get(Class<T> type) {
        try {
            return type.cast(classes.get(type).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
