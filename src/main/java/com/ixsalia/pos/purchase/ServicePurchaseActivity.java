/*
 * Screen for buying a paid service, in which a subclass supplies the title, the description and
 * three endpoint URLs. It loads packages into radio buttons, posts the chosen package to create an
 * order, and shows the order's pay URL as a QR code. On request it queries the order's status, and
 * it finishes with RESULT_OK only when the server reports the order paid. Each call runs through
 * post on the RxJava io scheduler and delivers its result on the main thread. Calls depend on each
 * other in order: status checks do nothing until an order has set orderNo.
 */
package com.ixsalia.pos.purchase;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.util.qrcode.encoder.QrCodeGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 购买付费服务: 选择套餐, 生成支付二维码, 用手机扫码支付后点"我已支付"查询。
 * 只有服务器确认订单已支付才算购买成功。
 * <p>
 * 三个接口都是表单 POST (公共参数见 NetworkRequester.buildParams), 返回 {result, msg_no, message, data}:
 * 套餐列表 data {"packages": [{"id", "name", "price"}]};
 * 下单 (package_id) data {"order_no", "pay_url"};
 * 支付状态 (order_no) data {"paid": true/false}。
 */
public abstract class ServicePurchaseActivity extends ActivityRoot {

    private TextView tvDescription;
    private RadioGroup rgPackages;
    private Button btnPay;
    private ImageView ivPayQr;
    private TextView tvPayTip;
    private Button btnCheckPaid;
    private TextView tvResult;
    private ProgressBar progressBar;

    /**
     * Set by each successful createOrder and replaced by the next one, so status checks query the
     * most recent order; null until then.
     */
    private String orderNo;
    /**
     * Holds every pending request so onDestroy can dispose them, and no callback then touches
     * views of a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** 页面标题 */
    @StringRes
    protected abstract int getTitleRes();

    /** 服务说明 */
    @StringRes
    protected abstract int getDescriptionRes();

    /**
     * Each of these three URLs is passed to post, which throws when the server reports failure.
     */
    protected abstract String getPackagesUrl();

    protected abstract String getOrderUrl();

    protected abstract String getOrderStatusUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_service_purchase);
        setTitleTextView(getTitleRes());

        tvDescription = findViewById(R.id.tv_purchase_description);
        rgPackages = findViewById(R.id.rg_purchase_packages);
        btnPay = findViewById(R.id.btn_purchase_pay);
        ivPayQr = findViewById(R.id.iv_purchase_pay_qr);
        tvPayTip = findViewById(R.id.tv_purchase_pay_tip);
        btnCheckPaid = findViewById(R.id.btn_purchase_check_paid);
        tvResult = findViewById(R.id.tv_purchase_result);
        progressBar = findViewById(R.id.pb_purchase);

        tvDescription.setText(getDescriptionRes());
        // Both click handlers report the click for tracking before doing their work.
        btnPay.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            createOrder();
        });
        btnCheckPaid.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            checkPaid();
        });
        // Packages are requested as soon as the views are bound.
        loadPackages();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops in-flight requests from delivering results to the
        // finished screen.
        disposables.dispose();
        super.onDestroy();
    }

    private void loadPackages() {
        // Pay stays disabled until a package list arrives, so no order can be created without a
        // package.
        btnPay.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(Observable.fromCallable(() -> {
            // post returns the data field as text, which is parsed again here. A missing
            // "packages" key throws, and the exception reaches the error handler below.
            JSONArray array = new JSONObject(post(getPackagesUrl(), new HashMap<>())).getJSONArray("packages");
            List<JSONObject> packages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                packages.add(array.getJSONObject(i));
            }
            return packages;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(packages -> {
                    progressBar.setVisibility(View.GONE);
                    // Clearing first keeps the list from doubling if it is built again.
                    rgPackages.removeAllViews();
                    for (JSONObject item : packages) {
                        RadioButton radio = new RadioButton(this);
                        // Buttons made in code have no id, and RadioGroup needs one to track and
                        // check a child.
                        radio.setId(View.generateViewId());
                        radio.setText(getString(R.string.purchase_package, item.optString("name"), item.optDouble("price")));
                        // The package id rides in the tag and is read back by createOrder.
                        radio.setTag(item.optString("id"));
                        rgPackages.addView(radio);
                    }
                    // The first package is preselected, so Pay works without an explicit choice.
                    if (rgPackages.getChildCount() > 0) {
                        rgPackages.check(rgPackages.getChildAt(0).getId());
                    }
                    // With an empty list Pay stays disabled, since createOrder would find no
                    // checked button.
                    btnPay.setEnabled(!packages.isEmpty());
                }, e -> {
                    // On failure Pay stays disabled and only the error text is shown.
                    progressBar.setVisibility(View.GONE);
                    tvResult.setText(getString(R.string.purchase_load_failed, String.valueOf(e.getMessage())));
                }));
    }

    private void createOrder() {
        // With nothing checked the id is -1 and the lookup yields null, which is handled next.
        RadioButton checked = rgPackages.findViewById(rgPackages.getCheckedRadioButtonId());
        if (checked == null) {
            return;
        }
        // The id and label are captured on the main thread before the background call.
        final String packageId = (String) checked.getTag();
        final CharSequence packageText = checked.getText();
        // Disabled until the order request finishes, so repeated taps cannot create several orders
        // at once.
        btnPay.setEnabled(false);
        tvResult.setText("");
        disposables.add(Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("package_id", packageId);
            return new JSONObject(post(getOrderUrl(), params));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> {
                    // Pay is enabled again so the user can create a new order, which replaces
                    // orderNo and the QR code.
                    btnPay.setEnabled(true);
                    orderNo = order.getString("order_no");
                    // The QR code encodes pay_url at the pixel size of the purchase_qr_size
                    // dimension.
                    Bitmap qrCode = QrCodeGenerator.create(order.getString("pay_url"),
                            getResources().getDimensionPixelSize(R.dimen.purchase_qr_size));
                    ivPayQr.setImageBitmap(qrCode);
                    ivPayQr.setVisibility(View.VISIBLE);
                    tvPayTip.setText(getString(R.string.purchase_pay_tip, packageText));
                    // The check button is shown only once an order exists.
                    btnCheckPaid.setVisibility(View.VISIBLE);
                }, e -> {
                    btnPay.setEnabled(true);
                    tvResult.setText(getString(R.string.purchase_order_failed, String.valueOf(e.getMessage())));
                }));
    }

    private void checkPaid() {
        if (orderNo == null) {
            return;
        }
        // Copied to a final local so the background call queries the order that was current at the
        // tap, even if a new order replaces orderNo meanwhile.
        final String currentOrder = orderNo;
        // Disabled against overlapping queries and enabled again in both the success and the error
        // handlers.
        btnCheckPaid.setEnabled(false);
        disposables.add(Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("order_no", currentOrder);
            // A missing "paid" key counts as unpaid, so only an explicit true completes the
            // purchase.
            return new JSONObject(post(getOrderStatusUrl(), params)).optBoolean("paid", false);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paid -> {
                    btnCheckPaid.setEnabled(true);
                    if (paid) {
                        tvResult.setText(R.string.purchase_paid);
                        // RESULT_OK is the only result this screen sets, and it means the server
                        // confirmed payment.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        tvResult.setText(R.string.purchase_unpaid);
                    }
                }, e -> {
                    btnCheckPaid.setEnabled(true);
                    tvResult.setText(getString(R.string.purchase_query_failed, String.valueOf(e.getMessage())));
                }));
    }

    /**
     * 表单 POST, 返回 data 的文字; 失败时抛出异常 (说明为服务器的 message)
     */
    private static String post(String url, Map<String, Object> params) {
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 response = requester.send(requester.buildParams(params), url, 1);
        // The server message becomes the exception message, which callers show through
        // String.valueOf, so a missing message appears as "null".
        if (!response.isSuccess()) {
            throw new IllegalStateException(response.getMessage());
        }
        try {
            // The body is the {result, msg_no, message, data} envelope. When data is a JSON
            // object, getString returns its JSON text, and callers parse that text again.
            return new JSONObject(response.getBody()).getString("data");
        } catch (Exception e) {
            // Parser errors are rewrapped, so callers receive the same exception type for both
            // failure kinds.
            throw new IllegalStateException(e.getMessage());
        }
    }
}
