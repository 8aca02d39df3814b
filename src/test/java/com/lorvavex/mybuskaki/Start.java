/*
 * Starts MainActivity once on a fixed 360x640dp xxhdpi screen, with native graphics mode so
 * drawing produces real pixels. It then walks the decor view tree to print visible texts and
 * renders the decor view into a PNG.
 */
package com.lorvavex.mybuskaki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine (README): starts the stand-in server of stubs/, lets Robolectric create App and
 * the launcher activity as Android would, prints the texts the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start
{
    @Test
    public void start() throws Exception
    {
        ActivityController<MainActivity> controller = TestHost.startMainActivity();
        TestHost.waitFor(() -> false); // lets the start-up requests answer
        View root = controller.get().getWindow().getDecorView();
        System.out.println("== screen texts");
        printTexts(root);
        // The bitmap takes its size from the decor view after layout. A zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
        // Stops the shared server directly. TestHost.server() keeps its started flag, so it does
        // not start the server again in this process.
        TestHost.SERVER.stop();
    }

    private static void printTexts(View view)
    {
        // A hidden view is skipped along with its whole subtree, since isShown is false for every
        // descendant of a hidden view.
        if (!view.isShown()) { return; }
        // pages of the pagers beside the current one are laid out too, off the screen
        if (!view.getGlobalVisibleRect(new Rect())) { return; }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) { printTexts(group.getChildAt(i)); }
        }
    }
}
