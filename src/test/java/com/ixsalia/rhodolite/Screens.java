/*
 * Lets tests move from one activity to the next and keep pictures of the screens. follow takes the
 * intent the given activity last started, builds that class with the same intent and brings it to
 * resumed. It then runs the main looper's pending work. shot draws a window's root view into a
 * bitmap and writes it as a PNG under target/screens.
 */
package com.ixsalia.rhodolite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Test helper: follows started activities and saves screenshots under target/screens/. */
public final class Screens {
    /**
     * Static helpers only; never instantiated.
     */
    private Screens() {
    }

    /** Starts the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        // Reading the next started activity also removes it from the shadow's queue, so a second
        // follow from the same activity sees the one started after it, or fails.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        // The cast is unchecked: if the caller's T differs from the started class, the
        // ClassCastException appears where the result is assigned.
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        // Passing the started intent keeps its extras for the new activity; setup runs create,
        // start, post-create, resume and visible in that order.
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Draws the activity's window into target/screens/NAME.png and returns the file. */
    public static File shot(Activity activity, String name) throws Exception {
        return shot(activity.getWindow().getDecorView(), name);
    }

    /** Draws the dialog's window into target/screens/NAME.png and returns the file. */
    public static File shot(Dialog dialog, String name) throws Exception {
        return shot(dialog.getWindow().getDecorView(), name);
    }

    private static File shot(View root, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        // A view that has not been laid out has size 0, which createBitmap rejects, so 1280 by 800
        // is used then.
        int width = root.getWidth() > 0 ? root.getWidth() : 1280;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // A later shot with the same name overwrites the earlier picture.
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
