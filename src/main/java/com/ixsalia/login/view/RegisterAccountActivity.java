/*
 * Registration screen: register checks the form on the main thread, then builds and posts the JSON
 * request on an io thread and handles the reply back on the main thread. The button is disabled
 * while a request runs and enabled again on success, error or a failure reply, so one request runs
 * at a time. Subscriptions go into a CompositeDisposable that is cleared in onDestroy, so a late
 * reply is not delivered to a destroyed screen.
 */
package com.ixsalia.login.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.encrypt.EncryptUtil;
import com.ixsalia.util.network.HttpRequester;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 注册账号：把手机号、密码和店铺名提交到服务器，成功后回到登录页
 */
public class RegisterAccountActivity extends ActivityRoot {

    private EditText phoneInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private EditText shopNameInput;
    private TextView errorText;
    private View registerButton;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_register_account);
        TitleBar titleBar = TitleBar.create(this);
        titleBar.centerTv.setText(R.string.register_account_title);
        titleBar.rightTxt.setVisibility(View.GONE);
        titleBar.clContent.setVisibility(View.GONE);
        titleBar.leftTxt.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            finish();
        });
        phoneInput = findViewById(R.id.et_register_phone);
        passwordInput = findViewById(R.id.et_register_password);
        confirmInput = findViewById(R.id.et_register_confirm);
        shopNameInput = findViewById(R.id.et_register_shop_name);
        errorText = findViewById(R.id.tv_register_error);
        registerButton = findViewById(R.id.bt_register);
        registerButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            register();
        });
    }

    private void register() {
        String phone = phoneInput.getText().toString().trim();
        // Not trimmed, unlike phone and shop name, so spaces count as part of the password and
        // must match the confirmation exactly.
        String password = passwordInput.getText().toString();
        String shopName = shopNameInput.getText().toString().trim();
        // Any of the three empty, after trimming phone and shop name, shows one shared message and
        // sends nothing; the confirmation field is only compared below.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password) || TextUtils.isEmpty(shopName)) {
            errorText.setText(R.string.register_account_empty);
            return;
        }
        if (!password.equals(confirmInput.getText().toString())) {
            errorText.setText(R.string.register_account_password_mismatch);
            return;
        }
        // Clears a message left from an earlier attempt before the request starts.
        errorText.setText("");
        registerButton.setEnabled(false);
        // fromCallable runs the whole block, JSON building and the blocking post included, on the
        // io scheduler; a JSONException or network error thrown there reaches the error handler
        // below.
        disposables.add(Observable.fromCallable(() -> {
                    JSONObject request = new JSONObject();
                    request.put("phone", phone);
                    request.put("password", EncryptUtil.encrypt(password));
                    request.put("shop_name", shopName);
                    request.put("device_id", DeviceIdHelper.getDeviceId());
                    return HttpRequester.instance.post(request.toString(), ApiUrls.getRegisterUrl(), 1);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRegisterResult, e -> {
                    // Error path: re-enables the button and puts the exception message into the
                    // failure text.
                    registerButton.setEnabled(true);
                    errorText.setText(getString(R.string.register_account_failed, e.getMessage()));
                }));
    }

    private void onRegisterResult(NetworkResponse3 response) {
        registerButton.setEnabled(true);
        String message = response.getMessage();
        JSONObject body = null;
        try {
            // A reply that is not JSON leaves body null, and the raw message is then shown in the
            // failure text.
            body = new JSONObject(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success needs all three: a successful response, a JSON body and result true in it; e.g.
        // a body {"result":false,"message":"x"} shows x in the failure text.
        if (response.isSuccess() && body != null && body.optBoolean("result")) {
            ToastUtil.instance.showToast(this, R.string.register_account_success);
            finish();
        } else {
            errorText.setText(getString(R.string.register_account_failed,
                    body != null ? body.optString("message") : message));
        }
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
