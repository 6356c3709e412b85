/*
 * Shows first-run intro slides before login, or goes straight to login once the intro is marked
 * finished.
 */
package com.ixsalia.pos.intro;

import android.content.Intent;
import android.os.Bundle;

import com.ixsalia.config.AppSettings;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.intro.IntroFragment2;
import com.ixsalia.intro.IntroFragment3;
import com.ixsalia.intro.appintro.AppIntro2;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;

public class IntroActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        if (AppSettings.getInstance().isIntroFinished()) {
            onDonePressed();
            return;
        }

        // Mobile builds get a single slide. Its QR image and label appear only when the
        // show_all_mobile_version resource is true; otherwise 0 and an empty label are passed.
        if(AppSettings.getInstance().isMobileIntro()) {
            boolean show_all_mobile_version = getResources().getBoolean(com.ixsalia.db.R.bool.show_all_mobile_version);
            addSlide(IntroFragment3.newInstance("", "",
                    com.ixsalia.vip.R.drawable.intro_2,
                    show_all_mobile_version ? com.ixsalia.db.R.drawable.pos_mobile_website: 0,
                    show_all_mobile_version ? getString(com.ixsalia.vip.R.string.intro_qrcode_label): ""));
        } else {
            // Other builds show two image slides unless the version setting disables the intro.
            if (!LQKVersion.isIntroDisabled()) {
                addSlide(IntroFragment2.newInstance("", "", R.drawable.intro_1));
                addSlide(IntroFragment2.newInstance("", "", com.ixsalia.vip.R.drawable.intro_2));
            }
        }
    }

    @Override
    public void onDonePressed() {
        // finish() removes the intro from the back stack, so pressing Back from login does not
        // return here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not once in init, so the binding follows this activity each
        // time it comes back to the front.
        ToastUtil.bindContext(this);

    }
}
