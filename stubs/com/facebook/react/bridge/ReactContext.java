// Stand-in for React Native (bridge): the context of an RN instance; its JS modules record their calls on the JS side.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.JavaScriptSide;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
    private volatile boolean destroyed = false;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The JS module of that interface: each call made on it is recorded on the JS side
     * (JavaScriptSide.calls()) as module cls.getSimpleName(), the method name and its arguments;
     * once the instance is destroyed, calls are dropped as RN drops them.
     */
    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        // A new proxy is made on every call, unlike RN, which caches one per interface, so two
        // fetched proxies are never equal here.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "JS module " + jsInterface.getSimpleName();
                    }
                }
                if (destroyed) {
                    Log.w("React", "Calling JS function after bridge has been destroyed: "
                            + jsInterface.getSimpleName() + "." + method.getName());
                } else {
                    JavaScriptSide.record(jsInterface.getSimpleName(), method.getName(), args);
                }
                return null;
            }
        };
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[] {jsInterface}, handler));
    }

    /** Posts the runnable to the UI thread (the main looper). */
    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Tears the instance down: later JS module calls are dropped. */
    public void destroy() {
        destroyed = true;
    }
}
