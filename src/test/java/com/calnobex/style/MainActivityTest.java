/*
 * Tests MainActivity, WorkManager and NotifyWorker under Robolectric against ApiStub. Before each
 * test, static AppInitializer and WorkManager instances are cleared and the startup provider
 * rerun, so WorkManager starts fresh for this test's Application. launch drives the login round
 * trip through a real LoginActivity, and checkOnce runs the worker on demand. Assertions read the
 * WebView's last loaded URL, the posted notifications and their intents, and the stored batch id.
 */
package com.calnobex.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager keeps posted notifications by id for the tests to read.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ApiStub stub;

    /**
     * The host's part, as at each process start on Android: WorkManager's provider, with no instance
     * left from an earlier test in this JVM. Then the stand-in server.
     */
    @Before
    public void start() throws Exception {
        // These must be null before the provider runs, or it would reuse instances tied to an
        // earlier test's Application instead of initializing new ones.
        for (Field f : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.calnobex.style.androidx-startup");
        stub = ApiStub.start(null);
    }

    @After
    public void stop() {
        stub.stop();
    }

    /** Launches MainActivity and answers its request with the LoginActivity it starts. */
    private static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() passes no saved state, so MainActivity starts LoginActivity for a result, and
        // this is that request.
        Intent req = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), req.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, req).setup().get();
        // A login that finished at once on a stored csess reports RESULT_OK and MainActivity loads
        // its page; one still showing its form reports RESULT_CANCELED and MainActivity finishes.
        shadowOf(main.get()).receiveResult(req, shadowOf(login).getResultCode(), null);
        return main;
    }

    private static String shown(Activity main) {
        return shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl();
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so a mismatch fails the assertion
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Runs NotifyWorker once through WorkManager; returns its state after that run. */
    private WorkInfo.State checkOnce() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        OneTimeWorkRequest req = OneTimeWorkRequest.from(NotifyWorker.class);
        wm.enqueue(req);
        LoginActivityTest.await(() -> {
            WorkInfo info = wm.getWorkInfoById(req.getId()).get();
            // An attempt count above zero with a state past RUNNING means the single run is over;
            // ENQUEUED then means WorkManager queued it again.
            return info.getRunAttemptCount() > 0 && info.getState() != WorkInfo.State.RUNNING;
        });
        return wm.getWorkInfoById(req.getId()).get().getState();
    }

    @Test
    public void launchAsksLoginThenShowsPortal() throws Exception {
        CookieManager.getInstance().setCookie(LoginActivityTest.BASE, "csess=abc");
        assertEquals(LoginActivityTest.BASE, shown(launch(null).get()));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("notify").get().size());

        CookieManager.getInstance().removeAllCookies(null);
        assertTrue(launch(null).get().isFinishing());
    }

    @Test
    public void periodicCheckPostsNewBatchesAndRelease() throws Exception {
        // Creating the activity enqueues the periodic work; its first run reaches the stub on
        // WorkManager's threads while await idles the main looper.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivityTest.await(() -> shadowOf(nm).getNotification(1002) != null);
        Notification batch = shadowOf(nm).getNotification(1001);
        assertEquals("Nouveaux modeles", text(batch, Notification.EXTRA_TITLE));
        assertEquals("Robes d'ete\nSacs -20 %\nChaussures", text(batch, Notification.EXTRA_TEXT));
        Notification update = shadowOf(nm).getNotification(1002);
        assertEquals("Mise a jour 1.1.0", text(update, Notification.EXTRA_TITLE));
        assertEquals("Corrections et nouveautes", text(update, Notification.EXTRA_TEXT));
        assertEquals(7, app.getSharedPreferences("vava", 0).getInt("last_batch", 0));

        // the next run asks since 7
        nm.cancelAll();
        assertEquals(WorkInfo.State.SUCCEEDED, checkOnce());
        // The stub returns only batches with an id above since, and none lies above 7, so the
        // batch notification is not posted again.
        assertNull(shadowOf(nm).getNotification(1001));

        // Swapping the /api/ handler gives every call a one-byte body that is not complete JSON.
        stub.server.removeContext("/api/");
        stub.server.createContext("/api/", ex -> {
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('{');
            ex.close();
        });
        // The unreadable reply leaves the work ENQUEUED, neither SUCCEEDED nor FAILED.
        assertEquals(WorkInfo.State.ENQUEUED, checkOnce());
    }

    @Test
    public void notificationTapsOpenPageOrApk() throws Exception {
        CookieManager.getInstance().setCookie(LoginActivityTest.BASE, "csess=abc");
        ActivityController<MainActivity> running = launch(null);
        LoginActivityTest.await(() -> shadowOf(nm).getNotification(1002) != null);
        // The saved intent is what the notification delivers when tapped.
        Intent page = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
        // A fresh launch loads the intent's url once login returns; a running activity gets it
        // through onNewIntent.
        assertEquals("https://shop.example/c/new", shown(launch(page).get()));
        running.newIntent(page);
        assertEquals("https://shop.example/c/new", shown(running.get()));

        Intent apk = shadowOf(shadowOf(nm).getNotification(1002).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        // Unlike the batch intent, this one carries its address as data for a viewer, not as a url
        // extra for MainActivity.
        assertEquals("https://shop.example/dl/app-1.1.0.apk", apk.getDataString());
    }
}
