/*
 * Checks that the launcher's intro leads to the login screen with the phone, password and login
 * views shown, once its next button has been pressed until the intro finishes.
 */
package com.ixsalia.rhodolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.pos.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The program starts at its launcher and reaches the login screen through the intro. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTest {

    @Test
    public void launcherPassesIntroToLogin() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Each click moves one slide on; the click on the last slide finishes the intro and starts
        // the next screen.
        while (!intro.isFinishing()) {
            intro.findViewById(R.id.intro_next).performClick();
        }
        // follow builds whichever activity the intro started, so the class check below tests where
        // the intro led.
        LoginActivity login = Screens.follow(intro);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.actv_l_phone).isShown());
        assertTrue(((EditText) login.findViewById(R.id.l_password)).isShown());
        assertTrue(login.findViewById(R.id.l_login).isShown());
    }
}
