/*
 * Boots the app under Robolectric with native graphics the way the launcher would. It follows at
 * most one activity that MainActivity starts, prints the visible views' texts and saves a PNG of
 * the window. print walks the decor view depth first.
 */
package com.mivavan.enhancedcalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does (RedlineApp, then MainActivity from the launcher
 * intent), follows the screen it opens, prints what that screen shows and writes a PNG of it to
 * target/start-screen.png. Run with the README's start command; it is not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // The launch intent of the package is handed to MainActivity exactly as the launcher would
        // deliver it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The started activity replaces MainActivity only while MainActivity is not finishing;
        // otherwise the first screen is kept and the started intent is ignored.
        if (next != null && !screen.isFinishing()) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        settle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");

        View root = screen.getWindow().getDecorView();
        // Sized from the laid-out decor view, so drawing must follow setup; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory; its folder must already exist or
        // FileOutputStream throws.
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is left out together with its whole subtree, because the
        // return comes before the recursion.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses, or to nothing; an empty EditText
            // hinted Name prints as EditText: (Name).
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println(indent + "Spinner: " + ((Spinner) view).getSelectedItem());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so nested views print as one flat list.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
