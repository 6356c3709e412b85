/*
 * Builds the product settings screen and runs its actions. Its rows open the product, size,
 * auto-price, attribute, meal-set, tax and service-charge screens; it also runs a bulk download of
 * product pictures and holds a switch that prohibits sales into negative stock. onCreateView loads
 * permissions and the tax switch before setupViews, because the attribute and meal-set rows check
 * productPermission and the tax block depends on taxOpen. The picture download runs on an RxJava
 * io thread and shares the volatile cancelDownload flag with the progress dialog's buttons, and
 * onDestroy disposes it. The negative-stock checkbox mirrors PosConfiguration and is re-synced on
 * every resume, with updatingCheckBox keeping programmatic changes from being written back.
 */
package com.ixsalia.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.db.PosConfiguration;
import com.ixsalia.db.chaininventory.ProductModel;
import com.ixsalia.db.util.PictureFileUtil;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.product.MealSetActivity;
import com.ixsalia.product.ProductAttributeRule;
import com.ixsalia.product.ProductTaxRuleActivity;
import com.ixsalia.product.ServiceChargeActivity;
import com.ixsalia.product.TaxManager;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.product.retail.product.clothes.ClothesSizeEditActivity;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.vip.R;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 设置 - 商品设置
 */
public class SettingProductFragment extends FragmentRoot {

    /**
     * taxTextView, taxSuffixView and taxManager stay null when tax is off. refreshTaxView
     * checks taxManager before touching the views.
     */
    TextView taxTextView, taxSuffixView;
    /**
     * Created only in setupViews when taxOpen is true; its tax count drives refreshTaxView.
     */
    private TaxManager taxManager;
    /**
     * Set in initPermissions; the attribute and meal-set listeners read it when the row is tapped,
     * not when it is created.
     */
    ProductPermissionEntity productPermission;
    private boolean taxOpen;
    private WaitingDialog loadingDialog;
    /**
     * Volatile because the dialog callbacks set it on the main thread while the download loop
     * reads it on an io thread.
     */
    private volatile boolean cancelDownload = false;
    private ConfirmDialog pictureDownloadDialog;
    private ConfirmDialog downloadProgressDialog;
    /**
     * Held so that onDestroy can dispose a download that is still running.
     */
    private Disposable downloadDisposable;
    private View prohibitSellingView;
    private ImageCheckBox prohibitSellingCheckBox;
    /**
     * True only while syncProhibitSellingCheckBox calls setChecked, so the change listener can
     * tell that change from a user toggle and ignore it.
     */
    private boolean updatingCheckBox;

    /**
     * Loads the picture list, drops it when there is no network, then downloads each picture's
     * sizes in order and shows a done/total count in the progress dialog. An empty list and a
     * missing network both end the Maybe with no value, so doOnComplete shows the no-image toast
     * in either case. Errors go to an empty handler, so a failure simply ends the chain and
     * doFinally still closes the dialogs.
     */
    private void downloadProductPictures() {
        // Cleared first so that a cancel left over from an earlier run does not stop this run at
        // its first picture.
        cancelDownload = false;
        downloadDisposable = Maybe.create((MaybeOnSubscribe<List<ProductPicture>>) emitter -> {
            RetailProductBusinessModel businessModel = new RetailProductBusinessModel(getActivity());
            List<ProductPicture> productPictures = businessModel.getProductPictures();
            businessModel.close();
            // Completing instead of emitting skips the filter and the map and leads straight to
            // the doOnComplete toast.
            if (productPictures.isEmpty()) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(productPictures);
            }
        }).filter((Predicate<List<ProductPicture>>) ProductPictures -> {
            // A false result empties the Maybe, which also ends in onComplete and the same toast,
            // with nothing downloaded.
            return NetworkUtil.isNetworkAvailable(getActivity());
        }).map((Function<List<ProductPicture>, Boolean>) ProductPictures -> {
            for (int i = 0; i < ProductPictures.size(); i++) {
               // The flag is checked once per picture, so a cancel takes effect only after the
               // picture in progress has finished all its sizes.
               if (!cancelDownload) {
                   ProductPicture productPicture = ProductPictures.get(i);
                   Map<Integer, String> productPictures = ProductHelper.INSTANCE.getPictureFilePaths(""+productPicture.getProductId(), productPicture.getIndex());

                   // Each of the three size keys, 160, 320 and 800, is downloaded only when the
                   // path map gives it a non-empty file path; a missing size is skipped and the
                   // other sizes still run.
                   if (!TextUtils.isEmpty(productPictures.get(160))) {
                       File file = new File(productPictures.get(160));
                       PictureFileUtil.downloadToFile(file , productPicture.getP160());
                   }
                   if (!TextUtils.isEmpty(productPictures.get(320))) {
                       File file = new File(productPictures.get(320));
                       PictureFileUtil.downloadToFile(file , productPicture.getP320());
                   }
                   if (!TextUtils.isEmpty(productPictures.get(800))) {
                       File file = new File(productPictures.get(800));
                       PictureFileUtil.downloadToFile(file , productPicture.getP800());
                   }
                   // Progress shows the count done: with 10 pictures it reads "1/10" after
                   // the first and "10/10" after the last.
                   final int index = i + 1;
                   // getActivity can return null once the fragment is detached, and the progress
                   // update is then skipped; while attached, the dialog text is changed on the UI
                   // thread.
                   Activity activity = getActivity();
                   if (activity != null) {
                       activity.runOnUiThread(() -> {
                           if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                               downloadProgressDialog.setMessage(index + "/" + ProductPictures.size());
                           }
                       });
                   }
               } else {
                   // After a cancel the flag is reset only if the progress dialog was still
                   // showing; the loop stops either way.
                   if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                       downloadProgressDialog.dismiss();
                       cancelDownload = false;
                   }
                   break;
               }
            }
            // The subscriber ignores this value; it only lets the chain emit once the loop has
            // ended.
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (pictureDownloadDialog != null && pictureDownloadDialog.isShowing()) {
                        pictureDownloadDialog.dismiss();
                    }
                    if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                        downloadProgressDialog.dismiss();
                    }
                })
                .doOnComplete(() -> {
                    ToastUtil.INSTANCE.showToast(getActivity(), getString(R.string.dual_screen_no_image_tip));
                }).subscribe(result -> { }, throwable -> { });
    }

    private void initPermissions() {
        // Reloaded first so that later reads, such as the negative-stock setting, see the current
        // stored values.
        PosConfiguration.getInstance().reload();
        //是否显示税收设置
        taxOpen = getResources().getBoolean(com.ixsalia.db.R.bool.is_taxOpen);

        PermissionChecker permissionChecker = new PermissionChecker(getActivity());
        Boolean[] permission = permissionChecker.getPermissions();
        permissionChecker.close();
        // Only entries 9, 10 and 11 of the permission array are used, so getPermissions must
        // return at least twelve entries.
        productPermission = new ProductPermissionEntity(permission[9], permission[10], permission[11]);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.ixsalia.rhodolite.R.layout.pos_setting_product, null);
        // Must run before setupViews, which reads taxOpen and gives productPermission to the row
        // listeners.
        initPermissions();

        setupViews(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as backing out of the screen, leaves this screen
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 1 is the one the tax row passes to startActivityForResult, so returning
            // from the tax rules screen with OK recounts the taxes.
            case 1:
                refreshTaxView();
                break;
        }
    }

    private void refreshTaxView() {
        if (null != taxManager) {
            // A count of zero or less hides both the number and its suffix. With 3 taxes, for
            // example, the number reads "3" and the suffix is shown.
            if (taxManager.getTaxCount() <= 0) {
                taxTextView.setVisibility(View.GONE);
                taxSuffixView.setVisibility(View.GONE);
            } else {
                taxTextView.setVisibility(View.VISIBLE);
                taxSuffixView.setVisibility(View.VISIBLE);
                taxTextView.setText(String.valueOf(taxManager.getTaxCount()));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Disposing stops the download chain so it no longer touches the dialogs after the
        // fragment is gone.
        if (downloadDisposable != null) {
            downloadDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setupViews(View view) {
        // Each button of the progress dialog only raises cancelDownload; the running loop sees the
        // flag before the next picture and closes the dialog itself.
        downloadProgressDialog = new ConfirmDialog(getActivity(), 3, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onPositive() {
                cancelDownload = true;
            }

            @Override
            public void onNegative() {
                cancelDownload = true;
            }

            @Override
            public void onNeutral() { cancelDownload = true; }
        });
        downloadProgressDialog.setTitle(getString(com.ixsalia.rhodolite.R.string.umeng_common_action_info_exist));
        downloadProgressDialog.setMessage("");
        downloadProgressDialog.getConfirmButton().setText(com.ixsalia.rhodolite.R.string.cancle_button_string);

        pictureDownloadDialog = new ConfirmDialog(getContext(), 2, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onPositive() {
                // Starts a download only when the progress dialog is not already showing, so a
                // second confirmation cannot start a parallel download.
                if (pictureDownloadDialog != null) {
                    if (downloadProgressDialog != null && !downloadProgressDialog.isShowing()) {
                        downloadProgressDialog.show();
                        downloadProductPictures();
                    }
                    pictureDownloadDialog.dismiss();
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        pictureDownloadDialog.setTitle(getString(R.string.product_pic_download));
        pictureDownloadDialog.setMessage("");
        pictureDownloadDialog.setCancelable(false);

        loadingDialog = new WaitingDialog(getActivity());
        loadingDialog.setCancelable(false);
        //加载商品总数
        int productSum = getProductSum(getActivity());
        View productLayout = view.findViewById(com.ixsalia.rhodolite.R.id.product_l);
        TextView tvProductSum = productLayout.findViewById(com.ixsalia.rhodolite.R.id.tv_product_sum);
        // A count of 12 is shown as 12 followed by the unit string; zero is shown as empty text
        // rather than "0".
        tvProductSum.setText(productSum > 0?(productSum + getString(com.ixsalia.db.R.string.pos_barcode_unit)):"");
        productLayout.findViewById(com.ixsalia.db.R.id.product).setOnClickListener(new ActivityLauncherListener(getActivity(), RetailProductList.class, "1200"));
        productLayout.findViewById(com.ixsalia.rhodolite.R.id.clothes_size).setOnClickListener(new ActivityLauncherListener(getActivity(), ClothesSizeEditActivity.class, ""));
        productLayout.findViewById(com.ixsalia.rhodolite.R.id.clothes_auto_sale_price).setOnClickListener(new ActivityLauncherListener(getActivity(), ClothesAutoSalePriceSettingActivity.class, ""));
        // The attribute row, like the meal-set row below, goes on to the base launch check only
        // when productPermission allows product operations. Otherwise it shows the no-permission
        // toast and returns false.
        productLayout.findViewById(com.ixsalia.rhodolite.R.id.attribute).setOnClickListener(new ActivityLauncherListener(getActivity(), ProductAttributeRule.class) {
            @Override
            protected boolean canLaunch(Intent targetIntent) {
                if (productPermission.isHasOperationProductPermission()) {
                    return super.canLaunch(targetIntent);
                }
                com.ixsalia.util.ToastUtil.showToast(com.ixsalia.db.R.string.pos_no_permission);
                return false;
            }
        });
        productLayout.findViewById(com.ixsalia.rhodolite.R.id.clothes_product_pic_download).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // The dialog is shown only while the activity is not finishing, and is not shown again
            // if it is already visible.
            if (pictureDownloadDialog != null && !getActivity().isFinishing()) {
                if (!pictureDownloadDialog.isShowing()) {
                    pictureDownloadDialog.show();
                }
            }
        });
        productLayout.findViewById(com.ixsalia.rhodolite.R.id.mealset).setOnClickListener(new ActivityLauncherListener(getActivity(), MealSetActivity.class) {
            @Override
            protected boolean canLaunch(Intent targetIntent) {
                if (productPermission.isHasOperationProductPermission()) {
                    return super.canLaunch(targetIntent);
                }
                com.ixsalia.util.ToastUtil.showToast(com.ixsalia.db.R.string.pos_no_permission);
                return false;
            }
        });

        //税收设置
        View taxLayout = view.findViewById(com.ixsalia.rhodolite.R.id.tax_l);
        // When tax is off, taxTextView, taxSuffixView and taxManager stay null, and refreshTaxView
        // relies on that.
        if (taxOpen) {
            taxLayout.setVisibility(View.VISIBLE);
            View taxSetting = taxLayout.findViewById(com.ixsalia.rhodolite.R.id.tax);
            taxSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    Intent intent = new Intent(getActivity(), ProductTaxRuleActivity.class);
                    startActivityForResult(intent, 1);
                }
            });
            taxTextView = (TextView) taxSetting.findViewById(com.ixsalia.rhodolite.R.id.tv_tax);
            taxSuffixView = (TextView) taxSetting.findViewById(com.ixsalia.rhodolite.R.id.tv_tax_suffix);
            taxManager = new TaxManager(getActivity());
            // Called here so the tax count is shown as soon as the screen opens, not only after
            // returning from the tax rules screen.
            refreshTaxView();
        } else {
            taxLayout.setVisibility(View.GONE);
        }
        if (getActivity().getResources().getBoolean(R.bool.is_service_charge_open)) {
            View pos_product_service_charge = view.findViewById(com.ixsalia.rhodolite.R.id.pos_product_service_charge_l);
            pos_product_service_charge.setVisibility(View.VISIBLE);
            pos_product_service_charge.setOnClickListener(new ActivityLauncherListener(getActivity(), ServiceChargeActivity.class, null));
        }

        prohibitSellingView = view.findViewById(com.ixsalia.rhodolite.R.id.ll_prohibit_selling_to_negative_inventory);
        prohibitSellingCheckBox = view.findViewById(com.ixsalia.rhodolite.R.id.cb_prohibit_selling_to_negative_inventory);
        // Both calls come after the two views are found; each one returns early if its view is
        // null.
        updateProhibitSellingVisibility();
        syncProhibitSellingCheckBox();

        prohibitSellingCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> {
            // Skips changes made by syncProhibitSellingCheckBox, so a sync never writes the config
            // or shows the warning.
            if (updatingCheckBox) {
                return;
            }
            // A change that already matches the stored value is ignored, so the config is written
            // only when a user really toggles the box.
            if (isChecked == PosConfiguration.getInstance().isProhibitSellingToNegativeInventory()) {
                return;
            }
            PosConfiguration.getInstance().setProhibitSellingToNegativeInventory(isChecked);
            // Turning the option on shows the negative-stock warning toast; turning it off shows
            // nothing.
            if (isChecked) {
                showNegativeStockWarning();
            }
        });
    }

    private int getProductSum(Context context) {
        int productSum = 0;
        ProductModel productModel = new ProductModel(context);
        Cursor cursor = productModel.countActiveProducts();
        // With no cursor or no row the sum stays 0, which setupViews then shows as empty text.
        if (cursor != null && cursor.moveToNext()) {
            productSum = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();
        }
        productModel.close();
        System.out.println("getProductSum="+productSum);
        return productSum;
    }

    private void showNegativeStockWarning() {
        com.ixsalia.util.ToastUtil.showToast(getString(com.ixsalia.rhodolite.R.string.negative_stock_warning));
    }

    private void syncProhibitSellingCheckBox() {
        if (prohibitSellingCheckBox == null) {
            return;
        }
        boolean checked = PosConfiguration.getInstance().isProhibitSellingToNegativeInventory();
        // Returning when the box already matches avoids calling setChecked, and so avoids any
        // listener call.
        if (prohibitSellingCheckBox.isChecked() == checked) {
            return;
        }
        // The flag is raised around setChecked so the listener sees it and returns before it
        // touches PosConfiguration.
        updatingCheckBox = true;
        prohibitSellingCheckBox.setChecked(checked);
        updatingCheckBox = false;
    }

    private void updateProhibitSellingVisibility() {
        if (prohibitSellingView == null) {
            return;
        }
        // The option shows only when the stock feature is on and the stock mode is 1; if either
        // check fails, the row is hidden.
        boolean showOption = RootApplication.getDbHelper().isStockFeatureEnabled()
                && PosConfiguration.getInstance().getStockMode() == 1;
        prohibitSellingView.setVisibility(showOption ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run again on each resume so the row and the checkbox follow the current stored stock
        // settings whenever the screen comes back.
        updateProhibitSellingVisibility();
        syncProhibitSellingCheckBox();
    }
}
