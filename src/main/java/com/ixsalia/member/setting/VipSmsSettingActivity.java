/*
 * Screen for the member SMS switches, the remaining count and message purchases. The presenter
 * loads the settings when the page opens and fills it through the SmsSettingView callbacks below.
 * It also receives each checkbox change and the save tap. Buying runs separately: showPackages
 * fetches the packages on an IO thread, lets the user pick one and opens the payment QR dialog
 * with it. Load progress hides the content; save progress leaves it visible.
 */
package com.ixsalia.member.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.member.setting.sms.AlipayQrCodeDialog;
import com.ixsalia.member.setting.sms.SmsPaymentInfo;
import com.ixsalia.member.setting.sms.SmsSettingPresenter;
import com.ixsalia.member.setting.sms.SmsSettingView;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.LayoutLeftTextRightCheckbox;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.util.common.NumberFormatUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 会员短信设置：通知开关（总开关、消费、充值、开卡）和剩余条数，右上角保存；"购买短信"列出服务器的短信套餐，
 * 选一个后用支付宝扫码付款（AlipayQrCodeDialog）
 */
public class VipSmsSettingActivity extends ActivityRoot implements SmsSettingView {
    private SmsSettingPresenter presenter;
    private LayoutLeftTextRightCheckbox[] options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_vip_sms_setting);
        setTitleTextView(R.string.vip_sms_title);
        // Created before the save button and the checkboxes are wired, because their listeners
        // call it.
        presenter = new SmsSettingPresenter(this, this);
        setTitleTextViewRight(getString(R.string.save), v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.saveSettings();
        });
        // Indexes 0 to 3 match options A to D in both directions. User changes go to the
        // presenter's setOptionA to setOptionD, and the presenter's calls to this page's
        // setOptionA to setOptionD land on the same index.
        options = new LayoutLeftTextRightCheckbox[]{findViewById(R.id.sms_option_a), findViewById(R.id.sms_option_b),
                findViewById(R.id.sms_option_c), findViewById(R.id.sms_option_d)};
        options[0].setOnCheckedChangeListener((b, checked) -> presenter.setOptionA(checked));
        options[1].setOnCheckedChangeListener((b, checked) -> presenter.setOptionB(checked));
        options[2].setOnCheckedChangeListener((b, checked) -> presenter.setOptionC(checked));
        options[3].setOnCheckedChangeListener((b, checked) -> presenter.setOptionD(checked));
        findViewById(R.id.sms_buy).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            showPackages();
        });
        // The load starts after all views are wired, so its callbacks find every checkbox in
        // place.
        presenter.loadSettings();
    }

    /** 读取服务器的短信套餐，选一个后打开付款码 */
    private void showPackages() {
        Observable.fromCallable(() -> {
            // The request sends the shop id, user name, password and a fixed version "1" as a JSON
            // body.
            JSONObject request = new JSONObject();
            request.put("shop_id", RootApplication.getDbHelper().getShopId());
            request.put("username", RootApplication.getDbHelper().getUserName());
            request.put("password", RootApplication.getDbHelper().getPassword());
            request.put("version", "1");
            NetworkResponse2<String> response = ShopSyncHelper.requestNetworkData(request.toString(),
                    AppPaths.instance.getNetworkBaseUrl() + "api/sms/packages");
            // A failed request becomes an exception, so it ends in the same error toast as a parse
            // failure.
            if (!response.getResponse().isSuccess()) {
                throw new IllegalStateException(response.getResponse().getMessage());
            }
            JSONArray array = new JSONObject(response.getData()).getJSONArray("packages");
            List<SmsPaymentInfo> packages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                SmsPaymentInfo info = new SmsPaymentInfo();
                // count and price are required, and a package missing either makes the whole list
                // fail. discount defaults to 0.
                info.quantity = array.getJSONObject(i).getInt("count");
                info.amount = array.getJSONObject(i).getDouble("price");
                info.discount = array.getJSONObject(i).optDouble("discount", 0);
                packages.add(info);
            }
            return packages;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).subscribe(packages -> {
            List<String> names = new ArrayList<>();
            for (SmsPaymentInfo info : packages) {
                names.add(getString(R.string.vip_sms_package, info.quantity, NumberFormatUtil.INSTANCE.formatAmount(info.amount)));
            }
            // The names are built in the same order as packages, so the chosen position indexes
            // straight into packages.
            ItemSelectDialog<String> dialog = new ItemSelectDialog<>(this, names, (d, position, item) -> {
                SmsPaymentInfo info = packages.get(position);
                // Values pass as text from String.valueOf. For example, a price of 10 reaches the
                // dialog as "10.0" and a count of 100 as "100".
                new AlipayQrCodeDialog(this, String.valueOf(info.amount), String.valueOf(info.quantity), String.valueOf(info.discount)).show();
            });
            dialog.setTitle(R.string.vip_sms_buy);
            dialog.show();
        }, e -> ToastUtil.INSTANCE.showToast(this, R.string.pos_query_server_is_error));
    }

    @Override
    public void loadSuccess() {
        findViewById(R.id.sms_content).setVisibility(View.VISIBLE);
    }

    @Override
    public void loadFail() {
        // The content is shown even after a failed load, with a toast explaining the failure.
        findViewById(R.id.sms_content).setVisibility(View.VISIBLE);
        ToastUtil.INSTANCE.showToast(this, R.string.get_settings_failed);
    }

    @Override
    public void setOptionA(boolean checked) {
        options[0].setChecked(checked);
    }

    @Override
    public void setOptionB(boolean checked) {
        options[1].setChecked(checked);
    }

    @Override
    public void setOptionC(boolean checked) {
        options[2].setChecked(checked);
    }

    @Override
    public void setOptionD(boolean checked) {
        options[3].setChecked(checked);
    }

    @Override
    public void setCount(int count) {
        ((TextView) findViewById(R.id.sms_count)).setText(getString(R.string.vip_sms_count, count));
    }

    @Override
    public boolean isAdd() {
        // The page counts as shown until the activity starts finishing.
        return !isFinishing();
    }

    @Override
    public void showProgress() {
        findViewById(R.id.sms_progress).setVisibility(View.VISIBLE);
        // Hides the content during the load. hideProgress hides only the spinner; the content
        // comes back through loadSuccess or loadFail.
        findViewById(R.id.sms_content).setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.sms_progress).setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        ToastUtil.INSTANCE.showToast(this, message);
    }

    @Override
    public void showSaveProgress() {
        // Unlike showProgress, this leaves the content visible while saving.
        findViewById(R.id.sms_progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSaveProgress() {
        findViewById(R.id.sms_progress).setVisibility(View.GONE);
    }
}
