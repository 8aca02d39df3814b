/*
 * Holds static state that every test in the process shares: one StubServer started lazily, a flag
 * that registers the ML Kit init provider once, and the service controllers built by
 * waitForServices. Tests drive asynchronous work by idling the main looper inside a poll loop.
 * waitForServices also delivers started-service intents, which Robolectric only records, and it
 * drops its records whenever the application instance changes.
 */
package com.lorvavex.mybuskaki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * What the tests share: the stand-in server of stubs/ (started once, on the ports the app's settings name),
 * the start of MainActivity as Android does it, and waiting for work on other threads.
 */
public final class TestHost
{
    /**
     * Static, so one server and its ports serve every test class run in this JVM.
     */
    public static final StubServer SERVER = new StubServer();
    private static boolean started;
    private static boolean providersStarted;
    /**
     * Controllers are keyed by service class name, so repeated intents for one service reach the
     * same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static final List<Intent> SERVICE_INTENTS = new ArrayList<>();
    private static Application servicesApplication;

    private TestHost() { }

    public static synchronized StubServer server()
    {
        // started is set even after a BindException, so the ports are tried only once per process.
        if (!started)
        {
            try
            {
                // Serves the app's raw bus_info resource, read from the source tree relative to
                // the working directory.
                SERVER.start(8765, 8123, new File("src/main/res/raw/bus_info"));
            }
            catch (java.net.BindException e)
            {
                // another test run on this machine holds the ports: its server, with the same data, answers
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            started = true;
        }
        return SERVER;
    }

    /** Starts the launcher activity after the content providers, as Android does. */
    public static ActivityController<MainActivity> startMainActivity()
    {
        return startMainActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts the launcher activity with the given launch intent. */
    public static ActivityController<MainActivity> startMainActivity(Intent intent)
    {
        server();
        if (!providersStarted)
        {
            // once per process, as on Android
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.lorvavex.mybuskaki.mlkitinitprovider");
            providersStarted = true;
        }
        // setup drives create, start, resume and visible. The idle that follows runs the messages
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition)
    {
        // 200 rounds with a 50 ms sleep make up the ten-second limit. The condition is checked
        // right after each idle, so a true first check returns without sleeping at all. An
        // interrupt ends the wait with false.
        for (int i = 0; i < 200; i++)
        {
            idle();
            if (condition.getAsBoolean()) { return true; }
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /**
     * Like waitFor, while handing each service intent the app sends to one instance of that service, as Android
     * does (Robolectric only records them). The instances and intents are kept for the current test's application.
     */
    public static boolean waitForServices(BooleanSupplier condition)
    {
        return waitFor(() ->
        {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric gives each test a new Application, so a different instance marks a new
            // test and the earlier services and intents are dropped.
            if (app != servicesApplication)
            {
                SERVICES.clear();
                SERVICE_INTENTS.clear();
                servicesApplication = app;
            }
            // Drains every intent recorded since the last poll, so intents sent during one idle
            // are delivered before the condition is checked.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                SERVICE_INTENTS.add(intent);
                // Each service is created once, on its first intent. Every intent then runs
                // onStartCommand with flags 0 and a start id equal to the running count of intents
                // across all services, e.g. 1, 2, 3 within one test.
                SERVICES.computeIfAbsent(intent.getComponent().getClassName(), name ->
                {
                    try { return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create(); }
                    catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
                }).withIntent(intent).startCommand(0, SERVICE_INTENTS.size());
            }
            return condition.getAsBoolean();
        });
    }

    /** The instance of the service that waitForServices started for the current test, or null. */
    public static <T extends Service> T service(Class<T> type)
    {
        // Returns null when the records belong to an earlier test's application, so a previous
        // test's service is never returned here.
        ServiceController<? extends Service> controller =
                RuntimeEnvironment.getApplication() == servicesApplication ? SERVICES.get(type.getName()) : null;
        return controller == null ? null : type.cast(controller.get());
    }

    /** The service intents that waitForServices handed on for the current test. */
    public static List<Intent> serviceIntents()
    {
        // Returns the live list rather than a copy. It is cleared on the first poll of the next
        // test.
        return SERVICE_INTENTS;
    }

    /** The text of the view with the id inside the view, or null when either is missing. */
    public static String text(View view, int id)
    {
        TextView text = view == null ? null : view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** Clicks the view as a user does, then lets the main looper run. */
    public static void click(View view)
    {
        view.performClick();
        idle();
    }
}
