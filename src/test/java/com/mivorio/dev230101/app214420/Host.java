/*
 * Runs the app's services for Robolectric tests: each service class gets one instance, built on
 * first use and reused for binds and starts, until an IntentService stops itself and is destroyed.
 * The constructor resets static app state, sets up media playback, the AsyncTask executor and the
 * media store, and makes both bound services reachable. start, run and idle then move started
 * intents to their services and wait, in that order, for the workers and then the main looper. The
 * running map is the shared state: tests read services from it, service() adds entries and the
 * stop checks remove them.
 */
package com.mivorio.dev230101.app214420;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a device does for the app that Robolectric leaves to its caller: media that MediaPlayer
 * can play, the services that the app binds and starts, and their background work.
 */
final class Host {
    static final String P = "com.mivorio.dev230101.app214420.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the service's class name; once a stopped IntentService is destroyed its entry goes,
     * so the next start builds a fresh instance.
     */
    final Map<String, Service> running = new HashMap<>();
    /**
     * The intents the app binds with; start() compares against them to drop binds from the started
     * list.
     */
    private final Intent soundboardBind = new Intent(P + "soundboard.action.START", null, app, SoundboardService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    /**
     * Grows with every delivered start, so each onStartCommand gets a new startId across start()
     * calls.
     */
    private int startId;

    Host() {
        reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Android points java.io.tmpdir at the app's cache folder when it starts the app.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // AsyncTasks run as they are executed, so that a test sees their results in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric's own media provider keeps its rows in SQLite, which has no Linux Arm build here.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // Both bound services are built here, before any test acts, so binds and later starts
        // reach the same instances.
        bindable(soundboardBind);
        bindable(cacheBind);
    }

    /** The app starts anew in each test, as in a new process: its static state goes. */
    static void reset() {
        try {
            // Nulling the singleton makes the next getInstance build a new manager, dropping
            // receivers an earlier test registered.
            clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
            clear(AudioCacheService.class, "cacheMaps");
            ((java.util.List<?>) field(AudioService.class, "running").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio20783_PlaylistManager.setCurrentPlaylist(null);
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        // Sets a static field to null; the instance argument is ignored for static fields.
        field(type, name).set(null, null);
    }

    /** Binds of this intent reach the service the host runs for its class. */
    private void bindable(Intent intent) {
        Service service = service(intent);
        // The binder comes from the service's own onBind, so a bind reaches the same instance
        // start() delivers to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    Service service(Intent intent) {
        ComponentName component = intent.getComponent();
        // Looked up by the component's class name; a missing class is a test error, raised as
        // AssertionError.
        Service service = running.get(component.getClassName());
        if (service == null) {
            try {
                // The first intent for a class builds and creates its service and is handed to
                // buildService as that service's intent.
                service = Robolectric.buildService((Class<Service>) Class.forName(component.getClassName()), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(component.getClassName(), service);
        }
        return service;
    }

    /** Hands each intent started so far to its service, as the platform does. */
    void start() {
        // Drains the started-service queue, including intents started while earlier ones are being
        // delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists the binds among the started intents.
            if (!intent.filterEquals(soundboardBind) && !intent.filterEquals(cacheBind)) {
                Service service = service(intent);
                // Read before the call, so only a service that stops itself during this
                // onStartCommand is ended here; one that had already stopped is left to idle().
                boolean stopped = shadowOf(service).isStoppedBySelf();
                service.onStartCommand(intent, 0, ++startId);
                // One that stops itself in onStartCommand ends at once, with what its worker has queued.
                if (!stopped && shadowOf(service).isStoppedBySelf() && service instanceof IntentService) {
                    running.values().remove(service);
                    service.onDestroy();
                }
            }
        }
    }

    /** Starts what the app started and waits for the work and the broadcasts, until nothing more is started. */
    void run() {
        do {
            start();
            idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Waits for the services' workers, ends those that are done, then runs the main looper. */
    void idle() {
        idleWorkers();
        // destroy always returns true, so removeIf drops every IntentService that stopped itself,
        // right after its onDestroy runs.
        running.values().removeIf(s -> s instanceof IntentService && shadowOf(s).isStoppedBySelf() && destroy(s));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every background looper has run what it holds. */
    static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers on live threads other than the main one are idled; the main looper is
            // left to the caller.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static boolean destroy(Service service) {
        service.onDestroy();
        return true;
    }

    /** The device's media store, kept in memory: a row is a file with its values. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * A row's id is its list position plus one.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns id 1, the second id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Id 1 reads row 0; a display name of "bell.ogg" gives "audio/ogg".
            String name = rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            return "audio/" + name.substring(name.lastIndexOf('.') + 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Row 1's content lives in the cache file "media1", opened with the mode the caller
            // asks for.
            File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only insert, getType and openFile are served; every other call throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
