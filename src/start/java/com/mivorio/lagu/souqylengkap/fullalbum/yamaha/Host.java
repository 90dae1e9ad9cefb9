/*
 * Hands the service intents the app starts under Robolectric to their services, so that tests and
 * the start runner see the work those intents trigger. runServices drains the recorded queue. For
 * each intent it either runs an IntentService once on the calling thread or calls onStartCommand
 * on the instance that bound returns. bound binds with auto-create and idles the main looper so
 * the connection callback runs, then takes the instance out of the app's ServiceBinder.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * Robolectric, the app's host here, binds the real services (robolectric.bindRealServices) but
 * only records the intents the app starts services with. This hands each such intent to its
 * service as the system would: a bound service gets it in onStartCommand, an IntentService
 * handles it in onHandleIntent on the calling thread, so a run is deterministic. The host records
 * bindService intents as started too; those without an action are not delivered, and the START
 * intent that the album screens bind with does nothing in AudioService.
 */
public final class Host {
    /** Delivers every service intent started so far, and those they start in turn. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idled first so that work already posted to the main thread can start its services before
        // the queue is read.
        ShadowLooper.idleMainLooper();
        // The queue is polled afresh on each pass, so intents started while earlier ones are
        // handled are delivered in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, intent).create().get();
                // onHandleIntent is protected, so it is called reflectively. getDeclaredMethod
                // only finds it when the service class itself declares it.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else if (intent.getAction() != null) {
                bound(type).onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The running instance of a bound service, created and bound if it is not running yet. */
    public static <T extends Service> T bound(Class<T> type) {
        // A one-element array, because the anonymous connection can only write through an
        // effectively final local.
        final IBinder[] binder = new IBinder[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        // If the callback has not run, binder[0] is null and this line throws
        // NullPointerException.
        return type.cast(((ServiceBinder<?>) binder[0]).serviceReference.get());
    }

    private Host() {
    }
}
