/*
 * Test helper that stands in for the device. It runs the services the app binds or starts, keeps
 * AsyncTasks queued until settle runs them, and idles the main looper. It also makes every media
 * source report a 3000 ms duration. Tests build a Host first, call settle after each action, and
 * call shutdown afterwards to clear the app's static state.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Android's part in the tests: runs the services the app starts and binds, the app's background
 * tasks and its main looper, and reports what a device's media player would.
 */
final class Host {
    /**
     * One instance per service class, so later start intents reach the same object.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Queues AsyncTask work until runAll, so background tasks run only inside settle.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every data source reports a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Ends the services and forgets the app's static state, as a new process would. */
    void shutdown() throws Exception {
        // Destroys every bound or started service before the static state is cleared.
        for (Service service : running.values()) service.onDestroy();
        running.clear();
        // Clears the cache maps held statically for the three map file names, so the next service
        // must load them from file.
        for (String name : new String[]{"audio_cache.dat", "Audio90218_cache.dat", "Podcast15797_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        Audio90218_PlaylistManager.setLoadedPlaylist(null);
        // Resets the LocalBroadcastManager singleton by reflection, so receivers from one test
        // never hear the next.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The broadcasts of these actions that the app sends from now on. */
    static List<Intent> heard(String... actions) {
        // Broadcasts are delivered through the main looper, so entries appear only after an idle
        // or settle.
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter only matches an intent whose categories it all contains, so broadcasts carrying
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Lays a list out on a 480 x 800 screen, so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        // Exact specs force a 480 x 800 size whatever the list's own layout parameters say.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates a service that the app binds with an intent of this action. */
    <T extends Service> T bindable(Class<T> type, String action) {
        T service = Robolectric.setupService(type);
        running.put(type, service);
        Intent intent = new Intent(action, null, app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
        return service;
    }

    /**
     * Runs until nothing is left to do: the started services get their intents (an IntentService
     * handles each on a new instance, as its worker would), background tasks run, and so does the
     * main looper.
     */
    void settle() throws Exception {
        // Each round idles the looper and then delivers one started intent or runs all queued
        // tasks. After 100 rounds it gives up.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (tasks.runAll() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                // Checks again after the last idle, which may have started a service or queued a
                // task.
                if (shadowOf(app()).peekNextStartedService() == null && !tasks.hasQueuedTasks()) return;
            }
        }
        throw new IllegalStateException("the app kept starting services");
    }

    /** What an IntentService's worker does with an intent. */
    static void handle(IntentService worker, Intent intent) throws Exception {
        // getDeclaredMethod looks only at the concrete class, so the worker's own class must
        // declare onHandleIntent.
        Method handle = worker.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(worker, intent);
    }

    private void deliver(Intent intent) throws Exception {
        // The intent must name a component, since the class is loaded from it.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = running.get(type);
        // A bound or earlier started service gets the intent directly.
        if (service != null) {
            service.onStartCommand(intent, 0, 1);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // Each IntentService intent gets a new instance that is created, handles it and is
            // destroyed.
            IntentService worker = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            handle(worker, intent);
            worker.onDestroy();
        } else {
            // Any other service is created once and remembered for later intents.
            Service started = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            running.put(type, started);
            started.onStartCommand(intent, 0, 1);
        }
    }
}
