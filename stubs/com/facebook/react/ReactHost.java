// Stand-in for the React Native host, the JavaScript side of the bridge: it takes the app's packages,
// calls a module's @ReactMethod by the module's name as JavaScript would, and keeps, in order, what
// comes back: promise results and rejections, callbacks, errors, emitted events and headless tasks.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactHost {

    private static ReactHost current;

    private final ReactApplicationContext context;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<String> records = new ArrayList<>();

    public ReactHost(Context application, List<ReactPackage> packages) {
        context = new ReactApplicationContext(application);
        context.addEventListener((eventName, data) -> record("event " + eventName + " " + json(data)));
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
                module.initialize();
            }
        }
        current = this;
    }

    public static ReactHost current() {
        return current;
    }

    public ReactApplicationContext getContext() {
        return context;
    }

    public NativeModule getModule(String name) {
        return modules.get(name);
    }

    /**
     * Calls module.method with the arguments JavaScript passes (strings, numbers, booleans, maps);
     * the host supplies each Promise and Callback parameter itself. getConstants, which JavaScript
     * reads as the module's properties, is kept as "constants".
     */
    public void call(String moduleName, String methodName, Object... args) {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            record("error no module " + moduleName);
            return;
        }
        String name = moduleName + "." + methodName;
        Method method = find(module, methodName);
        if (method == null) {
            if ("getConstants".equals(methodName)) {
                record("constants " + moduleName + " " + json(((com.facebook.react.bridge.ReactContextBaseJavaModule) module).getConstants()));
            } else {
                record("error no method " + name);
            }
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                // Each call gets its own promise, and every resolve or reject on it is kept, so a
                // second settlement is recorded as well; React Native's own promise settles once
                // and ignores later calls.
                values[i] = promise(name);
            } else if (types[i] == Callback.class) {
                final String callback = name + "#" + i;
                // Every invocation of this callback is kept; React Native's callback throws when
                // native code invokes it a second time.
                values[i] = (Callback) results -> record("callback " + callback + " " + json(results));
            } else {
                values[i] = convert(next < args.length ? args[next] : null, types[i]);
                next++;
            }
        }
        try {
            method.setAccessible(true);
            method.invoke(module, values);
        } catch (InvocationTargetException e) {
            record("error " + name + " " + e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method find(NativeModule module, String methodName) {
        for (Class<?> type = module.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                    return method;
                }
            }
        }
        return null;
    }

    private Promise promise(final String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                record("promise " + name + " resolve " + json(value));
            }

            @Override
            public void reject(String code, String message) {
                record("promise " + name + " reject " + code + " " + message);
            }

            @Override
            public void reject(Throwable throwable) {
                record("promise " + name + " reject " + throwable);
            }
        };
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == boolean.class) {
            return value;
        }
        if (type == ReadableMap.class) {
            return value == null || value == JSONObject.NULL ? null : Arguments.toJs(value instanceof Map ? new JSONObject((Map<?, ?>) value) : value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    void startTask(HeadlessJsTaskConfig config) {
        record("headless task " + config.getTaskKey() + " " + json(config.getData()));
    }

    public synchronized void record(String line) {
        records.add(line);
    }

    /** Hands back what the host kept since the last call, and forgets it. */
    public synchronized List<String> drain() {
        List<String> result = new ArrayList<>(records);
        records.clear();
        return result;
    }

    @SuppressWarnings("unchecked")
    public static String json(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Object[]) {
            StringBuilder builder = new StringBuilder("[");
            for (Object item : (Object[]) value) {
                builder.append(builder.length() > 1 ? "," : "").append(json(item));
            }
            return builder.append(']').toString();
        }
        if (value instanceof Map) {
            return Arguments.makeNativeMap(new LinkedHashMap<>((Map<String, Object>) value)).toString();
        }
        return String.valueOf(value);
    }
}
