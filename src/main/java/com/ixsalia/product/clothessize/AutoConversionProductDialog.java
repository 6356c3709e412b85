/*
 * Shows a dialog pinned to the top of the screen for creating or editing a pairing of a
 * big-package product, a small-package product and a conversion quantity. Callers open it with
 * showForCreate or setData. They then pass product picks back through onBigProductSelected and
 * onSmallProductSelected. Each pick is checked on an io thread through ProductDataSourceProxy,
 * then accepted or rolled back on the main thread. Save and delete also run their data calls on
 * the io thread and report to the registered ChangeListener. The three id fields are shared state
 * that every pick, save and delete reads, and a single WaitingDialog is created on first use and
 * reused for all of them.
 */
package com.ixsalia.product.clothessize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.product.datasource.ProductDataSourceProxy;
import com.ixsalia.product.models.ProductPairModel;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * 自动转换商品单
 */
public class AutoConversionProductDialog extends Dialog implements View.OnClickListener {
    private TextView bigProductText;
    private TextView smallProductText;
    private EditText changeNumEdit;
    private TextView cancelButton;
    private TextView saveButton;
    private TextView deleteButton;
    private Context context;

    /**
     * Optional; each notification is skipped while it is null.
     */
    private ChangeListener listener;
    private Activity activity;
    private ProductDataSourceProxy conversionService;


    /**
     * onUpdate fires after a successful save, before the dialog cancels itself; onDelete fires
     * when the delete check returns true, and the dialog does not close itself on that path.
     */
    public interface ChangeListener {

        void onUpdate();

        void onDelete();
    }


    /**
     * The content view must be set before bindViews looks up children, and bindViews must run
     * before setupProductPickers because the pickers attach to rows it finds.
     */
    public AutoConversionProductDialog(Context ct, Activity activity) {
        super(ct, R.style.pos_dialog);
        new HashMap<>();
        context = ct;
        this.activity = activity;
        setContentView(View.inflate(context, com.ixsalia.rhodolite.R.layout.dialog_automatic_conversion_product, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bindViews();
        setupProductPickers();
        new ProductPairModel(context);
        conversionService = new ProductDataSourceProxy(context);
    }


    @Override
    public void cancel() {
        // peekDecorView returns null when the window has not been built yet, so the keyboard is
        // only hidden for a window that exists, and always before the dialog is cancelled.
        View contentView = getWindow().peekDecorView();
        if (contentView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
        super.cancel();
    }

    @Override
    public void onClick(View v) {
        // Every click is tracked before dispatch; ids other than the three buttons do nothing.
        TrackViewHelper.trackViewOnClick(v);
        switch (v.getId()) {
            case com.ixsalia.meituan.R.id.btn_save:
                save();
                break;
            case R.id.btn_cancel:
                cancel();
                break;
            case R.id.btn_delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Names of the latest picks, set before the background check so a rejection toast can name the
     * product just picked; a refused pick replaces them with the text already shown.
     */
    String bigProductName, smallProductName;

    /**
     * The delete button stays disabled until the user cancels, the deletion is refused offline or
     * the deletion succeeds. This prevents a second confirmation dialog.
     */
    private void confirmDelete() {
        deleteButton.setClickable(false);
        ConfirmDialog confirmDialog = new ConfirmDialog(context, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (!NetworkUtil.isNetworkAvailable(context) && !LQKConfiguration.getInstance().isLocalMode()) {
                    ToastUtil.showToast(R.string.pos_can_not_use_normally);
                    deleteButton.setClickable(true);
                    return;
                }
                showLoading();
                // The check for bigProductId runs on the io scheduler and its result is handled on
                // the main thread, where the only action on true is calling listener.onDelete and
                // re-enabling the button.
                Observable.create((ObservableOnSubscribe<Boolean>) e ->
                        e.onNext(conversionService.isValid(bigProductId)))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
                    hideLoading();
                    if (v) {
                        if (listener != null) {
                            listener.onDelete();
                        }
                        deleteButton.setClickable(true);
                    }
                });
            }

            @Override
            public void onCancel() {
                deleteButton.setClickable(true);
            }

            @Override
            public void onDismiss() {
            }
        });
        confirmDialog.setTitleVisible(true);
        confirmDialog.setTitleText(context.getString(com.ixsalia.rhodolite.R.string.pos_dialog_title_confirm));
        confirmDialog.setMessageText(context.getString(com.ixsalia.rhodolite.R.string.pos_confirm_delete_hint_msg));
        confirmDialog.setConfirmText(context.getString(com.ixsalia.rhodolite.R.string.product_status_deleted));
        confirmDialog.setCancelText(context.getString(com.ixsalia.rhodolite.R.string.pos_dialog_cancel));
        confirmDialog.show();
    }

    /**
     * Created by the first showLoading and reused for every later wait.
     */
    private WaitingDialog loadingDialog;

    /**
     * Relies on showLoading having run first, since loadingDialog is null until then; each caller
     * in this class shows it before hiding it.
     */
    private void hideLoading() {
        loadingDialog.hide();
    }

    /**
     * Both rows open the same product list with the same extras; only the request code differs,
     * 1002 for the product row and 1001 for the barcode row.
     */
    private void setupProductPickers() {
        productRow.setOnClickListener(new ActivityStartClickListener(activity, RetailProductList.class, 1002) {
            @Override
            protected boolean shouldIntercept(Intent intent) {

                intent.putExtra("selectProduct", true);
                intent.putExtra("singleProduct", true);
                return false;
            }
        });
        barcodeRow.setOnClickListener(new ActivityStartClickListener(activity, RetailProductList.class, 1001) {
            @Override
            protected boolean shouldIntercept(Intent intent) {
                intent.putExtra("selectProduct", true);
                intent.putExtra("singleProduct", true);
                return false;
            }
        });
    }

    private View productRow;
    private View barcodeRow;

    /**
     * Only save, cancel and delete are routed through onClick; the two picker rows get their own
     * listeners in setupProductPickers.
     */
    private void bindViews() {
        changeNumEdit = (EditText) findViewById(com.ixsalia.rhodolite.R.id.et_change_num);
        saveButton = (TextView) findViewById(com.ixsalia.meituan.R.id.btn_save);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        deleteButton = (TextView) findViewById(R.id.btn_delete);
        bigProductText = (TextView) findViewById(com.ixsalia.rhodolite.R.id.tv_big_product);
        smallProductText = (TextView) findViewById(com.ixsalia.rhodolite.R.id.tv_small_product);
        productRow = findViewById(R.id.rl_product);
        barcodeRow = findViewById(com.ixsalia.rhodolite.R.id.ll_product_barcode);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Hides the keyboard and disables save so a second tap cannot start another upload; every
     * early return and every upload outcome turns it back on.
     */
    private void save() {
        ToastUtil.hideKeyboard(context, changeNumEdit);
        saveButton.setClickable(false);
        String changeNum = changeNumEdit.getText().toString().trim();
        // The parsed value only gates the request and must be greater than 1, so "1" or "0.5" is
        // refused and "12" passes; uploadFile receives the trimmed text, not this number.
        double convert_num = ToastUtil.parseDouble(changeNum);
        // Checks run big product, then small product, then quantity, and only the first failure is
        // reported.
        if (TextUtils.isEmpty(bigProductId)) {
            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_please_select_big_package_product);
            saveButton.setClickable(true);
            return;
        }
        if (TextUtils.isEmpty(smallProductId)) {
            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_please_select_small_package_product);
            saveButton.setClickable(true);
            return;
        }
        if (convert_num <= 1) {
            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_convert_num_not_null);
            saveButton.setClickable(true);
            return;
        }
        showLoading();
        // uploadFile gets the big id the dialog opened with, the current big and small ids, and
        // the quantity text.
        Observable.create((ObservableOnSubscribe<NetworkResponse3>) e ->
                e.onNext(conversionService.uploadFile(originalBigProductId, bigProductId, smallProductId, changeNum)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
            hideLoading();
            if (v.isSuccess()) {
                if (listener != null) {
                    listener.onUpdate();
                }
                // In sync mode 0 the saved big product is sent to sync, with its id parsed as a
                // long.
                if (LQKConfiguration.getInstance().getSyncMode() == 0) {
                    DbSyncUtil.Companion.syncProduct(StringUtil.parseLong(bigProductId));
                }
                ToastUtil.showToast(context, R.string.pos_product_updated);
                cancel();
            } else if (v.getCode() == -4) {
                smallProductText.setText("");
                bigProductText.setText("");
                smallProductId = "";
                bigProductId = "";
                ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_convert_opposite);
            } else if (v.getCode() == -5) {
                ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_product_updated_fail);
            } else {
                ToastUtil.showToast(v.getMessage());
            }
            // Reached after every outcome, including success, where the dialog has already been
            // cancelled.
            saveButton.setClickable(true);
        });
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(context);
        }
        loadingDialog.show();
    }


    /**
     * Full width, height wrapping its content, pinned to the top with its own animation; taps
     * outside the dialog do not cancel it.
     */
    public void showAtTop() {
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;       //设置对话框高度为包裹内容
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialog_top);//添加动画
        ToastUtil.hideKeyboard(context, changeNumEdit);
        show();
    }

    /**
     * 新建一个配对：空白的大包装、小包装和转换数量，没有删除
     */
    public void showForCreate() {
        // Null ids make save refuse until both products are picked, and the original id is null
        // because nothing was loaded.
        bigProductId = null;
        smallProductId = null;
        originalBigProductId = null;
        bigProductText.setText("");
        smallProductText.setText("");
        changeNumEdit.setText("");
        deleteButton.setVisibility(View.GONE);
        showAtTop();
    }

    /**
     * 根据点击编辑一个信息显示数据
     *
     * @param data big ID small ID; bing name,small name; num
     */
    public void setData(HashMap<String, String> data) {
        // A missing key leaves the matching id null, which save treats the same as an empty id.
        bigProductId = data.get("bigId");
        smallProductId = data.get("smallId");
        bigProductText.setText(data.get("bigName"));
        smallProductText.setText(data.get("smallName"));
        changeNumEdit.setText(data.get("num"));
        deleteButton.setVisibility(View.VISIBLE);
        // Copied once the big id is loaded, so later big-product picks do not change it.
        originalBigProductId = bigProductId;
        showAtTop();
    }

    /**
     * The id is stored immediately and put back if the check below rejects the pick; the displayed
     * name only changes if the check passes. The check asks whether the product already serves as
     * a small package elsewhere.
     */
    public void onSmallProductSelected(String productName, String productId) {
        // Example: with big id 5 set, picking small product 5 sets sameProductType, and the
        // callback restores the old small id, shows a toast and keeps the displayed name. If
        // instead the check returns true and no small name was shown, the id ends up empty.
        String previousSmallProductId = smallProductId;
        smallProductId = productId;
        this.smallProductName = productName;
        // Compared before the background call, against the big id as it stands at pick time.
        boolean sameProductType = TextUtils.equals(bigProductId, productId);
        showLoading();
        Observable.create((ObservableOnSubscribe<Boolean>) e ->
                e.onNext(conversionService.copyFile(productId, "smallProduct")))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
            hideLoading();
            // Read before anything changes, so it holds the name from the last accepted pick.
            CharSequence smallName = smallProductText.getText().toString().trim();
            if (sameProductType || v) {
                smallProductId = previousSmallProductId;
            }
            if (sameProductType) {
                ToastUtil.showToast(context, com.ixsalia.rhodolite.R.string.pos_convert_product_not_allow_same);
            }
            if (v) {
                if (TextUtils.isEmpty(smallName)) {
                    smallProductId = "";
                }
                ToastUtil.showToast(context, String.format(context.getString(com.ixsalia.rhodolite.R.string.pos_product_already_used_small_package), smallProductName));
            }
            // A refused pick keeps the name already shown; an accepted one shows the name just
            // picked.
            smallProductName = (sameProductType || v) ? smallName.toString() : smallProductName;
            smallProductText.setText(smallProductName);
        });
    }

    /**
     * Mirrors onSmallProductSelected with the roles swapped: the id is stored at once and checked
     * with the bigProduct tag. Both the id and the shown name are restored when the new id equals
     * the small id or the check returns true.
     */
    public void onBigProductSelected(String productName, String productID) {
        String previousBigProductId = bigProductId;
        this.bigProductId = productID;
        bigProductName = productName;
        boolean sameProductType = TextUtils.equals(productID, smallProductId);
        showLoading();
        Observable.create((ObservableOnSubscribe<Boolean>) e ->
                e.onNext(conversionService.copyFile(productID, "bigProduct")))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
            hideLoading();
            CharSequence bigName = bigProductText.getText().toString().trim();
            if (sameProductType || v) {
                bigProductId = previousBigProductId;
            }
            if (sameProductType) {
                ToastUtil.showToast(context, com.ixsalia.rhodolite.R.string.pos_convert_product_not_allow_same);
            }
            if (v) {
                if (TextUtils.isEmpty(bigName)) {
                    bigProductId = "";
                }
                // Uses the name stored when the pick began, so the toast names the refused product
                // rather than the one still shown.
                ToastUtil.showToast(context, String.format(context.getString(com.ixsalia.rhodolite.R.string.pos_product_already_used_big_package), bigProductName));
            }
            bigProductName = (sameProductType || v) ? bigName.toString() : bigProductName;
            bigProductText.setText(bigProductName);
        });
    }


    /**
     * Null or empty means no product is chosen; save checks both with TextUtils.isEmpty.
     */
    private String bigProductId;//大包装
    private String smallProductId;//small package product Id
    /**
     * Only setData fills it and showForCreate clears it; save sends it along with the current ids.
     */
    private String originalBigProductId;//dialog打开时 大包装id


    /**
     * Replaces any earlier listener; with none set, successful saves and deletes notify no one.
     */
    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }
}
