/*
 * Shows the user license and lets the user accept it before moving on. The license comes from an
 * HTML string resource. Tapping the agreement row toggles a check mark, and the agree button's
 * selected state mirrors that check. When AgreementNavigator handles the agree button, it records
 * acceptance and opens the next screen chosen by the jumpType extra. The title bar's left text
 * returns to LoginActivity instead.
 */
package com.ixsalia.login.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.pos.OnlinePaySubmitInfoActivity;
import com.ixsalia.pos.PosDownloaderAfterLogin;
import com.ixsalia.pos.settings.PricesOfStoresActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.TitleBar;

public class AgreementActivity extends ActivityRoot {

    private EditText agreement_content;
    private LinearLayout lyNoAgree;
    private Button btNoAgree;
    private ImageView iv_isChose;
    private String jumpType;
    /**
     * Replaced in onCreate by the intent's bindUrl extra, and forwarded only on the online-pay
     * branch.
     */
    private String bindUrl = "";
    private TitleBar titleBar;


    private void initListener() {
        // The check mark and the agree button are flipped together, so the button's selected state
        // is what AgreementNavigator reads as acceptance.
        lyNoAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (!iv_isChose.isSelected()) {
                    iv_isChose.setSelected(true);
                    btNoAgree.setSelected(true);
                } else {
                    iv_isChose.setSelected(false);
                    btNoAgree.setSelected(false);
                }
            }
        });

        // Leaving through the title bar opens LoginActivity and finishes this screen without
        // recording acceptance.
        titleBar.leftTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                Intent intent = new Intent(AgreementActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btNoAgree.setOnClickListener(new AgreementNavigator(this));
    }

    private void initView() {
        titleBar = TitleBar.create(this);
        titleBar.centerTv.setVisibility(View.GONE);
        titleBar.rightTxt.setVisibility(View.GONE);
        titleBar.clContent.setVisibility(View.GONE);
        agreement_content = findViewById(R.id.license_content);
        lyNoAgree = findViewById(R.id.ly_agree);
        btNoAgree = findViewById(R.id.bt_agree);
        iv_isChose = findViewById(R.id.iv_chose);
        // The license text is stored as HTML markup in a string resource and rendered with
        // Html.fromHtml.
        String content = getResources().getString(R.string.rs_user_notice_license_content);
        agreement_content.setText(Html.fromHtml(content));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_agreement);
        jumpType = this.getIntent().getStringExtra("jumpType");
        bindUrl = this.getIntent().getStringExtra("bindUrl");
        // initView must run before initListener, because the listeners are attached to the views
        // that initView looks up.
        initView();
        initListener();
    }


    /**
     * Agree-button handler: isChecked reports whether the button is selected, and proceed records
     * acceptance and starts the screen chosen by jumpType.
     */
    class AgreementNavigator extends com.ixsalia.cloudservice.check.ActivityClickHandler {

        private boolean selected;

        public AgreementNavigator(Activity a) {
            super(a);
        }

        @Override
        protected boolean isChecked(Intent intent) {
            selected = btNoAgree.isSelected();
            if (selected) {
                return true;
            }
            return false;
        }

        @Override
        protected void proceed(Intent intent) {
            super.proceed(intent);
            // Acceptance is recorded before the next screen is started.
            new ClothesAutoSaleSettings(activity).setUserAgreementAccepted();
            Intent nextIntent;
            // For example, "onlinePaySubmitInfoActivity" with the online-pay flag on opens
            // OnlinePaySubmitInfoActivity, and with the flag off it opens PricesOfStoresActivity;
            // both receive bindUrl. Any other value falls through to PosDownloaderAfterLogin
            // without bindUrl.
            switch (jumpType) {
                case "onlinePaySubmitInfoActivity":
                    if (LQKConfiguration.getInstance().isOnlinePaySubmitEnabled()) {
                        nextIntent = new Intent(AgreementActivity.this, OnlinePaySubmitInfoActivity.class);
                    } else {
                        nextIntent = new Intent(AgreementActivity.this, PricesOfStoresActivity.class);
                    }
                    nextIntent.putExtra("bindUrl", bindUrl);
                    break;
                case "posDownloaderAfterLogin":
                default:
                    nextIntent = new Intent(AgreementActivity.this, PosDownloaderAfterLogin.class);
                    break;
            }
            startActivity(nextIntent);
            // Finishing removes the agreement screen, so back does not return to it.
            finish();
        }
    }
}
