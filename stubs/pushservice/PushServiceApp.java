// Stand-in machinery shared by the vendor push SDK stand-ins (Huawei, Xiaomi, Meizu, OPPO): the
// vendor's push service app on the device. It hands out tokens, and hands a callback with its JSON
// payload to the app's component declared for the vendor's action (a broadcast to a receiver, else an
// intent to the service), whose vendor base class calls that callback with the payload as its arguments.
package pushservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.gson.Gson;

import java.lang.reflect.Method;

public class PushServiceApp {

    private static final Gson GSON = new Gson();
    private static int tokens;

    public static synchronized String newToken(String vendor) {
        return vendor + "-token-" + (++tokens);
    }

    public static void deliver(Context context, String action, String callback, String... payload) {
        Intent intent = new Intent(action).setPackage(context.getPackageName())
                .putExtra("callback", callback).putExtra("payload", payload);
        if (!context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            context.sendBroadcast(intent);
            return;
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                if (Service.class.isAssignableFrom(Class.forName(info.serviceInfo.name))) {
                    context.startService(intent.setClassName(context, info.serviceInfo.name));
                    return;
                }
            } catch (ClassNotFoundException e) {
                // not a component of this app's code
            }
        }
    }

    /** Calls the intent's callback on the component: a Context argument is the given one, the others the payload's. */
    public static void dispatch(Object component, Context context, Intent intent) {
        String[] payload = intent.getStringArrayExtra("payload");
        for (Method method : component.getClass().getMethods()) {
            if (method.getName().equals(intent.getStringExtra("callback"))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0, next = 0; i < types.length; i++) {
                    args[i] = types[i] == Context.class ? context : GSON.fromJson(payload[next++], types[i]);
                }
                try {
                    method.invoke(component, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
