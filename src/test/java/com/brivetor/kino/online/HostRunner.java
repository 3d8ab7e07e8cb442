package com.brivetor.kino.online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Backend;
import standin.PlayBilling;

/** Starts the app as its host does: the backend and billing stand-ins up, PlayerActivity from the launcher intent. */
public abstract class HostRunner {

    /**
     * Resolved against the working directory, so tests run from the project root; serve() copies
     * it and never writes into it.
     */
    static final File DATA = new File("stubs/data");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Application app;
    protected Backend backend;
    protected PlayBilling billing;
    protected PlayerActivity activity;

    @Before
    public void bindBilling() {
        app = RuntimeEnvironment.getApplication();
        billing = new PlayBilling(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // The count is static and outlives a test, so each test starts it at zero.
        InterstitialAd.shown = 0;
        // each test is a fresh start of the app: no Picasso request of an earlier test is still pending
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @After
    public void stopBackend() throws InterruptedException {
        if (backend != null)
            backend.stop();
        // what this test's streams and tasks still report is handled within it
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 30 ms give the threads about 300 ms to post before the looper is
            // drained.
            Thread.sleep(30);
            idle();
        }
    }

    /** Serves stubs/data, with each given (file, content) pair written over it. */
    protected void serve(String... files) throws IOException {
        // newFolder fails if the folder exists and Backend binds a fixed port, so serve() runs at
        // most once per test.
        File dir = temp.newFolder("data");
        for (File f : DATA.listFiles())
            copy(f, new File(dir, f.getName()));
        // Names and contents alternate; an odd count ends in an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2)
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        backend = Backend.start(dir);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles())
                copy(f, new File(to, f.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    protected PlayerActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(PlayerActivity.class, launch).setup().get();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, its clock keeping pace with the app's threads (Picasso's batch delay). */
    protected void waitFor(BooleanSupplier condition) {
        // Fifteen seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Moving the looper clock 20 ms and sleeping 20 ms keeps delayed posts coming due at
            // the pace the background threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the app and waits until its channel list shows. */
    protected PlayerActivity startWithList() {
        start();
        waitFor(() -> PlayerActivity.listView.getAdapter() != null && PlayerActivity.progressBarLL.getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    protected static String names() {
        StringBuilder names = new StringBuilder();
        for (ListItems item : PlayerActivity.list)
            names.append(names.length() > 0 ? ", " : "").append(item.getName());
        return names.toString();
    }
}
