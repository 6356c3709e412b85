/*
 * Builds the cashier settings screen. onCreateView inflates one layout and goes row by row: it
 * reads each stored setting, shows it, and attaches a click handler that writes the new choice
 * back to LQKConfiguration or the application's database helper. Some rows are shown or hidden by
 * the wx mode flag, the chain-version flag or the app edition. Some edits are announced through
 * broadcast intents such as "pos_activity_change_data_product". Choice dialogs are built on the
 * first click and kept in fields, and the two rows that open other activities get their labels
 * refreshed in onResume.
 */
package com.ixsalia.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.config.AppSettings;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.binding.BindingWechatHelp;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.paytype.DefaultPayTypeHelper;
import com.ixsalia.pos.hold.HoldSettingActivity;
import com.ixsalia.pos.settings.CostPriceModeActivity;
import com.ixsalia.pos.settings.NetworkModeActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.ui.dialog.OptionDialog;
import com.ixsalia.ui.dialog.SingleChoiceDialog;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.ToastUtil;

import java.util.List;

/**
 * The view is built once in onCreateView, and the fields declared after it hold the refreshable
 * labels, the lazily created dialogs and the fixed option arrays.
 */
public class SettingCashierFragment extends FragmentRoot {

    /**
     * These two labels are kept as fields, unlike the other rows, so that onResume can rewrite
     * their text after the user returns from the activities their rows open.
     */
    private TextView networkModeView;
    private TextView costPriceModeView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The wx mode flag is read once into a final local and the manager is closed straight
        // away. The same value then drives the pay-type row, the amount broadcast row and the
        // online-pay row, so a change made elsewhere only shows here once the view is rebuilt.
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(getActivity());
        final boolean wxModeIsOpen = preferenceManager.isWxModeOpen();
        preferenceManager.close();
        // This is inflated with a null parent and the container argument is not used, so the
        // layout_ attributes on the layout's root are not applied.
        View view = inflater.inflate(R.layout.pos_setting_cashier, null);
        //支付方式
        View mPayTypeView = view.findViewById(R.id.paytype);
        // The payment methods row only appears when wx mode is on, but its click handler is
        // attached in both cases.
        if (!wxModeIsOpen) {
            mPayTypeView.setVisibility(View.GONE);
        } else {
            mPayTypeView.setVisibility(View.VISIBLE);
        }
        mPayTypeView.setOnClickListener(new ActivityLauncherListener(getActivity(), AllPaymentActivity.class, null));
        //单据设置
        view.findViewById(R.id.hold).setOnClickListener(new ActivityLauncherListener(getActivity(), HoldSettingActivity.class, null));

        //到账语音播报
        if (wxModeIsOpen && !AppSettings.getInstance().isRestaurantVersion() && !AppSettings.getInstance().isShoppingMallVersion()) {

            // This row is shown only when wx mode is on and the app is neither the restaurant nor
            // the shopping-mall edition. Otherwise it keeps the layout's own visibility and gets
            // no click handler.
            view.findViewById(R.id.amount_broadcast_setting).setVisibility(View.VISIBLE);
            view.findViewById(R.id.amount_broadcast_setting).setOnClickListener(new ActivityLauncherListener(getActivity(), AmountBroadcastingSettingActivity.class));
        }
        // The chain version hides the commission rules row, and nothing else in this method
        // touches that row.
        if (LQKVersion.isChainVersion()) {
            view.findViewById(R.id.commissionRules).setVisibility(View.GONE);
        }
        //商品排序
        View product_sort_l = view.findViewById(R.id.product_sort_l);
        TextView product_sort = product_sort_l.findViewById(R.id.product_sort);
        // The stored sort value is used directly as an index into the pos_mainsetting_product_sort
        // array, so it must be within that array's bounds or the lookup throws.
        final int product_sort_save = LQKConfiguration.getInstance().getProductSort();

        product_sort.setText(getResources().getTextArray(R.array.pos_mainsetting_product_sort)[product_sort_save]);
        // The index is stored as the label's tag, and the label is stored as the row's tag. The
        // click handler gets the label back with v.getTag() and passes it to the dialog through
        // bindTextView.
        product_sort.setTag(product_sort_save);
        product_sort_l.setTag(product_sort);
        product_sort_l.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // The dialog is created on the first click and kept in productSortDialog. Later
                // clicks only show it again, so its listener and bound label are fixed at that
                // point.
                if (productSortDialog == null) {
                    productSortDialog = new SingleChoiceDialog(getActivity(), R.array.pos_mainsetting_product_sort,
                            new OptionDialog.OnItemSelectListener<CharSequence>() {
                                @Override
                                public void onItemSelected(OptionDialog dialog,int which, CharSequence item) {
                                    // Saves the chosen index, then broadcasts
                                    // pos_activity_change_data_product to any registered receiver.
                                    LQKConfiguration.getInstance().setProductSort(which);

                                    getActivity().sendBroadcast(new Intent("pos_activity_change_data_product"));
                                }
                            });
                    productSortDialog.bindTextView((TextView) v.getTag(), -1);
                }
                productSortDialog.show();
            }
        });

        //成本价计算模式
        costPriceModeView = view.findViewById(R.id.tv_cost_price_mode);
        costPriceModeView.setText(LQKConfiguration.getInstance().getCostPriceModeText());
        view.findViewById(R.id.cost_price_mode_l).setOnClickListener(new ActivityStartClickListener(getActivity(), CostPriceModeActivity.class));

        //开启商品收银模式
        View product_cash_register_mode_l = view.findViewById(R.id.product_cash_register_mode_l);
        TextView product_cash_register_mode = product_cash_register_mode_l.findViewById(R.id.product_cash_register_mode);
        // Same pattern as product sort: the stored mode is an index into
        // pos_mainsetting_product_cash_register_mode, it is kept as the label's tag, and the label
        // is kept as the row's tag.
        int product_cash_register_mode_save = LQKConfiguration.getInstance().getCashRegisterMode();
        product_cash_register_mode.setText(getResources().getTextArray(R.array.pos_mainsetting_product_cash_register_mode)[product_cash_register_mode_save]);
        product_cash_register_mode.setTag(product_cash_register_mode_save);
        product_cash_register_mode_l.setTag(product_cash_register_mode);
        product_cash_register_mode_l.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (cashRegisterModeDialog == null) {
                    cashRegisterModeDialog = new SingleChoiceDialog(getActivity(), R.array.pos_mainsetting_product_cash_register_mode,
                            new OptionDialog.OnItemSelectListener<CharSequence>() {
                                @Override
                                public void onItemSelected(OptionDialog dialog,int which, CharSequence item) {
                                    LQKConfiguration.getInstance().setCashRegisterMode(which);
                                    // A change of cash register mode is announced with the
                                    // "setScanMode" broadcast.
                                    getActivity().sendBroadcast(new Intent("setScanMode"));
                                }
                            });
                    cashRegisterModeDialog.bindTextView((TextView) v.getTag(), -1);
                }
                cashRegisterModeDialog.show();
            }
        });

        //收银界面查看商品
        View product_query_l = view.findViewById(com.ixsalia.vip.R.id.product_query_l);
        // In the chain version the row is hidden, but it is still seeded and wired below.
        if (LQKVersion.isChainVersion()){
            //连锁版本，无商品查询
            product_query_l.setVisibility(View.GONE);
        }
        View product_query_check = product_query_l.findViewById(R.id.product_query_check);
        // The check view's selected state is seeded from configuration. onToggled saves
        // et.isSelected() and also sends it in the openRetailQueryProduct extra.
        product_query_check.setSelected(LQKConfiguration.getInstance().isRetailQueryProductOpen());
        product_query_l.setOnClickListener(new ClickEditTextListener(getActivity(), product_query_check) {

            @Override
            protected void onToggled(View v, View et) {
                LQKConfiguration.getInstance().setRetailQueryProductOpen(et.isSelected());

                Intent intent = new Intent("pos_activity_change_query_product");
                intent.putExtra("openRetailQueryProduct", et.isSelected());
                getActivity().sendBroadcast(intent);
            }
        });

        //平板界面
        View tablet_l = view.findViewById(R.id.tablet_l);
        View tablet_check = tablet_l.findViewById(R.id.tablet_check);
        tablet_check.setSelected(LQKConfiguration.getInstance().isTabletMode());
        tablet_l.setOnClickListener(new ClickEditTextListener(getActivity(), tablet_check) {

            @Override
            protected boolean checkPermission(View v, View et) {
                return false;
            }

            @Override
            protected void onToggled(View v, View et) {
                LQKConfiguration.getInstance().setTabletMode(et.isSelected());
            }

        });

        //商品录入是否自动上传条码
        View barcode_upload_l = view.findViewById(R.id.barcode_upload_l);
        if(LQKVersion.isChainVersion()){
            //连锁版本，无条码上传设置
            barcode_upload_l.setVisibility(View.GONE);
        }
        View barcode_upload_check = barcode_upload_l.findViewById(R.id.barcode_upload_check);
        // Barcode upload is stored as an int, 1 for on and 0 for off, and only a stored value of
        // exactly 1 shows as selected.
        barcode_upload_check.setSelected(LQKConfiguration.getInstance().getBarcodeUpload() == 1);
        barcode_upload_l.setOnClickListener(new ClickEditTextListener(getActivity(), barcode_upload_check) {

            @Override
            protected boolean checkPermission(View v, View et) {
                return false;
            }

            @Override
            protected void onToggled(View v, View et) {
                LQKConfiguration.getInstance().setBarcodeUpload(et.isSelected() ? 1 : 0);
            }

        });

        //统一商品分店显示
        View same_product_branch_display_l = view.findViewById(R.id.same_product_branch_display_l);
        View same_product_branch_display_check = same_product_branch_display_l.findViewById(R.id.same_product_branch_display_check);
        same_product_branch_display_check.setSelected(LQKConfiguration.getInstance().isSameProductBranchDisplay());
        same_product_branch_display_l.setOnClickListener(new ClickEditTextListener(getActivity(), same_product_branch_display_check) {
            @Override
            protected void onToggled(View v, View et) {
                LQKConfiguration.getInstance().setSameProductBranchDisplay(et.isSelected());
            }
        });
        //商品icon显示
        View show_product_img_display_l = view.findViewById(R.id.show_product_img_display_l);
        View show_product_img_display_check = show_product_img_display_l.findViewById(R.id.show_product_img_display_check);
        show_product_img_display_check.setSelected(LQKConfiguration.getInstance().isShowProductImage());
        show_product_img_display_l.setOnClickListener(new ClickEditTextListener(getActivity(), show_product_img_display_check) {
            @Override
            protected void onToggled(View v, View et) {
                // Turning image display on or off sends the same pos_activity_change_data_product
                // broadcast as a sort change.
                LQKConfiguration.getInstance().setShowProductImage(et.isSelected());

                getActivity().sendBroadcast(new Intent("pos_activity_change_data_product"));
            }
        });

        networkModeView = view.findViewById(R.id.tv_network_mode);
        // A network mode of 1 shows the online label, and any other value shows the offline label.
        networkModeView.setText(LQKConfiguration.getInstance().getNetworkMode() == 1 ? R.string.pos_online_mode : R.string.pos_offline_mode);
        // This row opens NetworkModeActivity, and onResume rewrites the label when the user comes
        // back.
        view.findViewById(R.id.network_mode_l).setOnClickListener(new ActivityStartClickListener(getActivity(), NetworkModeActivity.class));

        //小数位数
        view.findViewById(R.id.decimals_l).setOnClickListener(new ActivityStartClickListener(getActivity(), SettingDecimals.class));

        //编码设置
        view.findViewById(R.id.autoCode_l).setOnClickListener(new ActivityStartClickListener(getActivity(), SettingAutoCode.class));

        //商品一级类别显示行数
        String[] typeRowsOptions_str = typeRowsOptions;
        View type_rows_l = view.findViewById(R.id.type_rows_l);
        TextView type_rows = type_rows_l.findViewById(R.id.type_rows);

        // The stored row count is turned into a string and matched against typeRowsOptions. For
        // example, 2 matches "2" at index 1, so the label's tag becomes 1. A value with no match
        // leaves the tag unset, but the raw number is still shown as text.
        String type_rows_save = "" + LQKConfiguration.getInstance().getTypeRows();
        for (int i = 0; i < typeRowsOptions_str.length; i++) {
            if (type_rows_save.equals(typeRowsOptions_str[i])) {
                type_rows.setTag(i);
                break;
            }
        }
        type_rows.setText(type_rows_save);
        type_rows_l.setTag(type_rows);
        type_rows_l.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (productTypeRowsDialog == null) {
                    productTypeRowsDialog = new SingleChoiceDialog(getActivity(), typeRowsOptions,
                            new OptionDialog.OnItemSelectListener<CharSequence>() {
                                @Override
                                public void onItemSelected(OptionDialog dialog,int which, CharSequence item) {
                                    // ToastUtil.parseInt turns the picked option text back into a
                                    // row count before saving. The broadcast is skipped if the
                                    // fragment no longer has an activity when the choice arrives.
                                    LQKConfiguration.getInstance().setTypeRows(ToastUtil.parseInt(item.toString()));
                                    if (getActivity() != null) {
                                        getActivity().sendBroadcast(new Intent("pos_activity_change_data_producttype"));
                                    }
                                }
                            });
                    productTypeRowsDialog.bindTextView((TextView) v.getTag(), -1);
                    productTypeRowsDialog.setTitle(R.string.pos_cashier_product_type_lines);
                }
                productTypeRowsDialog.show();
            }
        });

        //收银主页界面结算顺序
        View settlement_order_l = view.findViewById(R.id.settlement_order_l);
        View settlement_order_check = settlement_order_l.findViewById(R.id.settlement_order_check);
        // The checkbox state is read from the database helper only.
        settlement_order_check.setSelected(RootApplication.getDbHelper().isSettlementOrderEnabled());

        settlement_order_l.setOnClickListener(new ClickEditTextListener(getActivity(), settlement_order_check) {
            @Override
            protected void onToggled(View v, View et) {
                // onToggled writes the new state to both LQKConfiguration and the database helper,
                // so the two copies change together.
                LQKConfiguration.getInstance().setSettlementOrder(et.isSelected());
                RootApplication.getDbHelper().setSettlementOrderEnabled(et.isSelected());
            }
        });

        //折扣方案
        View discount_setting_l = view.findViewById(R.id.discount_setting);
        discount_setting_l.setOnClickListener(new ActivityLauncherListener(getActivity(), DiscountSettingActivity.class));
        // The discount row gets a click handler but is always hidden here.
        discount_setting_l.setVisibility(View.GONE);

        //默认支付方式设置
        View defaultPayTypeView = view.findViewById(R.id.default_pay_type_setting);
        final TextView defaultPayTypeNameTextView = defaultPayTypeView.findViewById(R.id.default_pay_type_name);
        // The default pay type is looked up in the pay type list using the id from ShopSyncHelper.
        // The returned pair holds the list position in first and the display name in second.
        final long shop2CloudServerId = ShopSyncHelper.getProductId();
        final List<PayTypeEntity> payTypeEntities = DefaultPayTypeHelper.getPayTypeList();
        final Pair<Integer, String> defaultPayTypePair = DefaultPayTypeHelper.findDefaultPayType(shop2CloudServerId, payTypeEntities);
        defaultPayTypeNameTextView.setText(defaultPayTypePair.second);
        // The lambda captures the list and pair computed when the view was created, so the dialog
        // offers the pay types as they were at that moment.
        defaultPayTypeView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (null == defaultPayTypeDialog) {
                defaultPayTypeDialog = new ItemSelectDialog<>(
                        getActivity(),
                        payTypeEntities,
                        (dialog, position, payTypeEntity) -> {
                            defaultPayTypeNameTextView.setText(payTypeEntity.name);
                            // Picking an entry updates the label straight away and stores an id.
                            // For an entity whose accountID is 10013, its own ID is stored; for
                            // any other entity, its accountID is stored.
                            if (10013 == payTypeEntity.accountID) {
                                RootApplication.getDbHelper().setDefaultPayTypeId(payTypeEntity.ID);
                            } else {
                                RootApplication.getDbHelper().setDefaultPayTypeId(payTypeEntity.accountID);
                            }
                        }
                );
                // A negative position is clamped to 0, so -1 preselects the first pay type. This
                // preselection is applied only when the dialog is first built.
                defaultPayTypeDialog.setSelectedPosition(defaultPayTypePair.first < 0 ? 0 : defaultPayTypePair.first);
            }
            defaultPayTypeDialog.show();
        });

        //商品编号开关
        View product_code_l = view.findViewById(com.ixsalia.vip.R.id.product_code_l);
        View product_code_check = product_code_l.findViewById(R.id.product_code_check);
        product_code_check.setSelected(LQKConfiguration.getInstance().hasProductCode());
        product_code_l.setOnClickListener(new ClickEditTextListener(getActivity(), product_code_check) {

            @Override
            protected void onToggled(View v, View et) {
                // The flag is saved before any dialog appears. Switching on shows the confirm
                // dialog every time, and switching off shows nothing.
                LQKConfiguration.getInstance().setProductCodeOpen(et.isSelected());

                if (et.isSelected()) {
                    if (null == productCodeDialog) {
                        productCodeDialog = new ConfirmDialog(getActivity(), 3, null);
                        productCodeDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_product_code_opendialog_title));
                        productCodeDialog.setMessageText(getString(com.ixsalia.db.R.string.pos_product_code_opendialog_message));
                        productCodeDialog.setConfirmText(getString(com.ixsalia.db.R.string.pos_product_code_opendialog_ok));
                        // The dialog is a third of the screen width, for example 640 px on a
                        // display 1920 px wide.
                        productCodeDialog.setWidth(getResources().getDisplayMetrics().widthPixels / 3);
                    }
                    productCodeDialog.show();
                }
            }
        });

        //开启商品导购员
        View ll_shopping_guide = view.findViewById(R.id.ll_shopping_guide);
        View shopping_guide_check = ll_shopping_guide.findViewById(R.id.shopping_guide_check);
        shopping_guide_check.setSelected(LQKConfiguration.getInstance().isShoppingGuideOpen());

        ll_shopping_guide.setOnClickListener(new ClickEditTextListener(getActivity(), shopping_guide_check) {

            @Override
            protected void onToggled(View v, View et) {
                LQKConfiguration.getInstance().setShoppingGuideOpen(et.isSelected());
            }
        });

        /** 标准版：显示哪个菜单作为"商品名称" */
        View llProductName = view.findViewById(com.ixsalia.vip.R.id.product_name_l);
        // Outside the standard edition the row is hidden, but productNameView is still filled and
        // the row is still wired.
        if (!AppSettings.getInstance().isStandardVersion()) {
            llProductName.setVisibility(View.GONE);
        }
        productNameView = llProductName.findViewById(com.ixsalia.db.R.id.product_name);
        // The stored index picks an entry from productNames, so it must be a valid index into that
        // array.
        productNameView.setText(productNames[RootApplication.getDbHelper().getProductNameIndex()]);
        llProductName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Unlike the other choice rows, a new picker is built on every click and
                // preselected with the stored index, so it always starts from the current value.
                AccountPickerDialog productNameSelectDialog = new AccountPickerDialog(getActivity(), productNames, new AccountPickerDialog.AccountSelectListener() {
                    @Override
                    public void onSelected(int which) {
                        productNameView.setText(productNames[which]);
                        RootApplication.getDbHelper().setProductNameIndex(which);
                        // After saving the index, it sends the same
                        // pos_activity_change_data_producttype broadcast as a type-rows change.
                        getActivity().sendBroadcast(new Intent("pos_activity_change_data_producttype"));
                    }
                });
                productNameSelectDialog.setSelectedPosition(RootApplication.getDbHelper().getProductNameIndex());
                productNameSelectDialog.show();
            }
        });

        /** 单据编号 */
        View vBillNumber = view.findViewById(R.id.bill_number);
        // The has_bill_number boolean resource decides whether the row opens SettingBillNumber or
        // is hidden.
        if (getResources().getBoolean(com.ixsalia.vip.R.bool.has_bill_number)) {
            vBillNumber.setOnClickListener(new ActivityStartClickListener(getActivity(), SettingBillNumber.class));
        } else {
            vBillNumber.setVisibility(View.GONE);
        }
        /** 支付方式功能说明悬浮窗 */
        TextView tvFeatureDescriptionPaymentMethod = (TextView) view.findViewById(R.id.function_hint_paytype);
        TextView tvFeatureDescriptionHold = (TextView) view.findViewById(R.id.function_hint_hold);
        /** 忽略有分币不用愁结算费用 */
        View vIgnoreSmallChange = view.findViewById(R.id.neglect_the_small_changes_ll);
        vIgnoreSmallChange.setOnClickListener(new ActivityStartClickListener(getActivity(), NeglectSmallChangesActivity.class));
        // This row reads the wx flag from the database helper, not from the wxModeIsOpen local
        // that came from preferences.
        if (!RootApplication.getDbHelper().isWxModeOpen()) {
            vIgnoreSmallChange.setVisibility(View.GONE);
        } else {
            vIgnoreSmallChange.setVisibility(View.VISIBLE);
        }
        /** 平板，微信、支付宝参数设置 */
        View vPosOnlinePayPayment = view.findViewById(R.id.pos_onlinepay_payment_l);
        // The online-pay row is always hidden, and the listener set on the next line is replaced
        // by one of the two set below.
        vPosOnlinePayPayment.setVisibility(View.GONE);
        vPosOnlinePayPayment.setOnClickListener(new ActivityStartClickListener(getActivity(), NeglectSmallChangesActivity.class));
        this.getIxsaliaPreferenceManager().checkOnlinePayPayment();

        // With wx mode on, a click opens BindingWechatHelp; otherwise it only shows the
        // insufficient-authority toast.
        if (wxModeIsOpen) {
            view.findViewById(R.id.pos_onlinepay_payment_l).setOnClickListener(new ActivityLauncherListener(getActivity(), BindingWechatHelp.class, null));
        } else {
            view.findViewById(R.id.pos_onlinepay_payment_l).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    ToastUtil.showToast(getString(com.ixsalia.meituan.R.string.backup_insufficient_authority));
                }
            });
        }
        return view;
    }

    /**
     * Each dialog field stays null until its row is first clicked.
     */
    private OptionDialog productTypeRowsDialog;
    private OptionDialog productSortDialog;
    private SingleChoiceDialog cashRegisterModeDialog;
    private ConfirmDialog productCodeDialog;
    private ItemSelectDialog defaultPayTypeDialog;
    private TextView productNameView;
    /**
     * These are the allowed type-row counts as text. The same array feeds the lookup in
     * onCreateView and the choice dialog.
     */
    private String[] typeRowsOptions = new String[]{"1", "2"};
    /**
     * This is filled when the fragment is constructed, using the application's resources, so it
     * does not depend on the fragment being attached.
     */
    private String[] productNames = RootApplication.getInstance().getResources().getStringArray(R.array.pos_product_name_set_value);

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads both values because their rows open other activities and the stored values may
        // have changed on return. onCreateView must have run first, or these fields are null.
        networkModeView.setText(LQKConfiguration.getInstance().getNetworkMode() == 1 ? R.string.pos_online_mode : R.string.pos_offline_mode);
        costPriceModeView.setText(LQKConfiguration.getInstance().getCostPriceModeText());

    }
}
