package com.ixsalia.rhodolite;

import android.app.Activity;

import com.ixsalia.pos.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a user would: the launcher (IntroActivity), through the intro, to the
 * login screen. Prints each visible activity and saves its screenshot under target/screens/.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        show(intro, "1-intro");
        // The user pages through the slides; the last press is "done".
        while (!intro.isFinishing()) {
            intro.findViewById(R.id.intro_next).performClick();
        }
        Activity login = Screens.follow(intro);
        show(login, "2-login");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("visible: " + activity.getClass().getName() + "  screenshot: " + Screens.shot(activity, name));
    }
}
