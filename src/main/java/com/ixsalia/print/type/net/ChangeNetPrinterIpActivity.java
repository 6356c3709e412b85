/*
 * Lets the user change a network printer's IP address by entering its current and new IPs and
 * handing them to a ChangeIpPresenter. The activity acts as that presenter's ChangeIpView. In
 * onCreate it inflates the views, then creates and initialises the presenter, then fills the views
 * and attaches listeners. Text watchers on both fields keep two validity flags that enable or
 * disable the modify button. Button clicks check the input and the network before calling the
 * presenter, and the presenter reports progress and results back through the view methods. Some
 * callbacks post to the UI thread themselves, while the rest change views directly and so must be
 * called on it.
 */
package com.ixsalia.print.type.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ProgressBarCircularIndeterminate;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.keybord.KeyboardController;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.vip.R;

/**
 * Screen controller and presenter-facing view for the IP change flow; it owns the view holder, the
 * presenter and the two validity flags.
 */
public class ChangeNetPrinterIpActivity extends ActivityRoot implements ChangeIpView {
    // views
    ChangeNetPrinterIpViews content;
    TitleBar titleBar;
    KeyboardController keyboardController;
    // variables
    boolean oldIpValid = false;
    boolean newIpValid = false;

    ChangeIpPresenter presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature is requested before ChangeNetPrinterIpViews.inflate, because
        // that call sets the content view.
        super.onCreate(savedInstanceState);
        // 设置自定义title
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        //设置内容
        content = ChangeNetPrinterIpViews.inflate(this);
        titleBar = TitleBar.create(this);

        // init runs before setListeners, so any text the presenter puts into the fields during
        // init does not reach the text watchers yet.
        presenter = new ChangeIpPresenter(this, this);
        presenter.init();

        setUpViews();
        setListeners();

        // Computes oldIpValid from whatever the field holds now, such as text set during
        // presenter.init, since the watcher was not attached when that text arrived; newIpValid
        // keeps its false default.
        onOldIpChanged(content.oldIpEdit.getText().toString());
        updateButton();
    }

    /**
     * should be called only in {@link #onCreate(Bundle)}
     */
    private void setUpViews() {
        titleBar.titleText.setText(getString(R.string.change_ip_title));
        // Both title-bar buttons are hidden, so this screen offers no title-bar actions.
        titleBar.leftButton.setVisibility(View.GONE);
        titleBar.rightButton.setVisibility(View.GONE);

        EditTextHelper.attach(getWindow(), content.oldIpEdit);
        EditTextHelper.attach(getWindow(), content.newIpEdit);
        keyboardController = KeyboardController.create(getWindow());

        content.oldIpLabel.setText(getString(R.string.change_ip_old_ip_label));
        content.newIpLabel.setText(getString(R.string.change_ip_new_ip_label));
        content.modifyButton.setText(getString(R.string.change_ip_modify_button));
        content.connectButton.setText(getString(R.string.change_ip_connect_button));
        content.autoButton.setText(getString(R.string.change_ip_auto_button));
        content.stepsView.setText(getString(R.string.change_ip_steps));
        content.newIpEdit.setHint(getString(R.string.change_ip_new_ip_hint));
        content.newIpButton.setText(getString(R.string.change_ip_new_ip_hint));

        // move cursor to end
        content.oldIpEdit.setSelection(content.oldIpEdit.getText().length());

    }

    /**
     * should be called only in {@link #onCreate(Bundle)}
     */
    private void setListeners() {
        // Although the button is enabled only when both flags are true, the click checks both
        // fields again with isIpFormatValid, showing a wrong-format message and stopping at the
        // first bad field.
        content.modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                String oldIp = content.oldIpEdit.getText().toString();
                String newIp = content.newIpEdit.getText().toString();
                if (TextUtils.isEmpty(oldIp) || !NetworkUtil.isIpFormatValid(oldIp)) {
                    setErrorInfo(getString(R.string.change_ip_wrong_format));
                    return;
                }
                if (TextUtils.isEmpty(newIp) || !NetworkUtil.isIpFormatValid(newIp)) {
                    setErrorInfo(getString(R.string.change_ip_wrong_format));
                    return;
                }
                // With no network the user is sent to the Wi-Fi settings screen instead of
                // starting the modification.
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    notifyNoNetwork();
                } else {
                    presenter.modifyIp(oldIp, newIp);
                }
            }
        });

        // The connect button is hidden, but its listener is still attached; on click it checks the
        // old-IP format and passes that address to presenter.connect.
        content.connectButton.setVisibility(View.GONE);
        content.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                String ip = content.oldIpEdit.getText().toString();
                if (TextUtils.isEmpty(ip) || !NetworkUtil.isIpFormatValid(ip)) {
                    setErrorInfo(getString(R.string.change_ip_wrong_format));
                    return;
                }
                presenter.connect(ip);
            }
        });

        // The auto button is hidden too; its click behaves the same as newIpButton's, opening
        // Wi-Fi settings when offline and asking the presenter for a generated IP otherwise.
        content.autoButton.setVisibility(View.GONE);
        content.autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    notifyNoNetwork();
                } else {
                    presenter.generateNewIp();
                }
            }
        });

        content.oldIpEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onOldIpChanged(s.toString());
            }
        });

        content.newIpEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onNewIpChanged(s.toString());
            }
        });

        // Asks the presenter to generate a new IP, and the result arrives later through
        // setNewAddress.
        content.newIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    notifyNoNetwork();
                } else {
                    presenter.generateNewIp();
                }
            }
        });
    }

    private void onOldIpChanged(String s) {
        oldIpValid = NetworkUtil.isValidIp(s);
        updateButton();
    }

    private void onNewIpChanged(String s) {
        newIpValid = NetworkUtil.isValidIp(s);
        updateButton();
    }

    /**
     * Enables modify only when both fields hold valid IPs; for example, a valid old IP with an
     * empty new field leaves it disabled.
     */
    private void updateButton() {
        if (oldIpValid && newIpValid) {
            content.modifyButton.setEnabled(true);
        } else {
            content.modifyButton.setEnabled(false);
        }
    }

    // --- implement ChangeIpView
    public void notifyInvalidOldAddress() {

    }

    public void notifyInvalidNewAddress() {

    }

    /**
     * Opens the system Wi-Fi settings; every click handler that checks the network calls this when
     * none is available.
     */
    public void notifyNoNetwork() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    public void showModifyProgress() {
        content.modifyProgress.setVisibility(View.VISIBLE);
        // Replaces the label with a single space so the text does not show while the modify
        // spinner is visible; hideModifyProgress puts the label back.
        content.modifyButton.setText(" ");
    }

    @Override
    public void hideModifyProgress() {
        content.modifyProgress.setVisibility(View.GONE);
        content.modifyButton.setText(getString(R.string.change_ip_modify_button));
    }

    @Override
    public void setNewAddress(final String ip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                content.newIpEdit.setText(ip);
            }
        });
    }

    @Override
    public void setOldAddress(String ip) {
        content.oldIpEdit.setText(ip);
    }

    public void notifyModifyStart() {
        showModifyProgress();
    }

    @Override
    public void notifyModifySuccess() {
        hideModifyProgress();
        setErrorInfo(getString(R.string.change_ip_modify_success));
    }

    @Override
    public void notifyModifyFailed() {
        hideModifyProgress();
        setErrorInfo(getString(R.string.change_ip_modify_failed));
    }

    @Override
    public void setErrorInfo(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                content.errorInfoView.setText(error);
            }
        });
    }

    @Override
    public void showGenerateProgress() {
        // Shows the generation spinner, blanks the button label and makes the button unclickable
        // so a second request cannot start while one is running.
        content.newIpProgress.setVisibility(View.VISIBLE);
        content.newIpButton.setText(" ");
        content.newIpButton.setClickable(false);
    }

    @Override
    public void hideGenerateProgress() {
        // On the UI thread, restores the button's label and clickability and then hides the
        // button, so it is no longer shown after the first generation finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                content.newIpProgress.setVisibility(View.GONE);
                content.newIpButton.setText(getString(R.string.change_ip_new_ip_hint));
                content.newIpButton.setClickable(true);
                content.newIpButton.setVisibility(View.GONE);
            }
        });
    }

    // --- inner classes

    private static class ChangeNetPrinterIpViews {
        public EditText oldIpEdit;
        public EditText newIpEdit;
        public Button connectButton;
        public Button autoButton;
        public Button modifyButton;
        public TextView newIpLabel;
        public TextView oldIpLabel;
        public Button newIpButton;
        public ProgressBarCircularIndeterminate newIpProgress;
        public ProgressBarCircularIndeterminate modifyProgress;
        public TextView errorInfoView;
        public TextView stepsView;

        /**
         * Looks up each widget by id in the inflated root and hides both spinners so they appear
         * only while work is in progress.
         */
        public ChangeNetPrinterIpViews(View rootView) {
            oldIpLabel = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.tv_old_ip_label);
            newIpLabel = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.tv_new_ip_label);

            oldIpEdit = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.et_old_ip);
            newIpEdit = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.et_new_ip);

            newIpButton = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.btn_new_ip);
            newIpProgress = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.pb_new_ip);

            connectButton = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.btn_connect);
            autoButton = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.btn_gen);
            modifyButton = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.btn_modify);
            modifyProgress = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.pb_modify);
            errorInfoView = ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.tv_error_info);
            stepsView = ViewFinder.findView(rootView, R.id.tv_info);
            ViewGroup keyboardLayout = ViewFinder.findView(rootView, com.ixsalia.db.R.id.layout_keyboard);

            newIpProgress.setVisibility(View.GONE);
            modifyProgress.setVisibility(View.GONE);
        }

        public static ChangeNetPrinterIpViews inflate(Activity activity) {
            // Inflates with a null parent and makes the result the activity's content view, so the
            // custom title feature must be requested before this call.
            View root = LayoutInflater.from(activity).inflate(com.ixsalia.rhodolite.R.layout.activity_change_ip, null);
            activity.setContentView(root);
            return new ChangeNetPrinterIpViews(root);
        }
    }
}
