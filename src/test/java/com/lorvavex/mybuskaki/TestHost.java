package com.lorvavex.mybuskaki;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * What the tests share: the stand-in server of stubs/ (started once, on the ports the app's settings name),
 * the start of MainActivity as Android does it, and waiting for work on other threads.
 */
public final class TestHost
{
    public static final StubServer SERVER = new StubServer();
    private static boolean started;
    private static boolean providersStarted;

    private TestHost() { }

    public static synchronized StubServer server()
    {
        if (!started)
        {
            try
            {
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
        server();
        if (!providersStarted)
        {
            // once per process, as on Android
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.lorvavex.mybuskaki.mlkitinitprovider");
            providersStarted = true;
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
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
        for (int i = 0; i < 200; i++)
        {
            idle();
            if (condition.getAsBoolean()) { return true; }
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
}
