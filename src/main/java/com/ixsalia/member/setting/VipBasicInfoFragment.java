/*
 * Lets the user view and edit member card settings: the card name, discount or member-price mode,
 * the discount value, on-credit with its limit, and read-card-only. onCreate reads these from
 * LQKConfiguration into one VipBasicInfo and clones it into a saved and an edited copy. FormViews
 * fills the widgets from the configuration, and its listeners write user changes into the edited
 * copy. That copy is shared with the presenter. save validates it and calls the presenter, and
 * markSaved re-snapshots on success. When the preference setting mode is 1, several controls are
 * disabled, hidden or reverted.
 */
package com.ixsalia.member.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ProductModel;
import com.ixsalia.db.discount.DiscountConverter;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.container.LayoutLeftTextRightCheckbox;
import com.ixsalia.ui.container.LayoutLeftTextRightEditText;
import com.ixsalia.ui.container.LayoutLeftTextRightEditTextWithUnit;
import com.ixsalia.ui.container.LayoutLeftTextRightTextWithDialog;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.filter.DecimalInputFilter;
import com.ixsalia.vip.R;

public class VipBasicInfoFragment extends FragmentRoot implements SaveableView{

    /**
     * Snapshot of the last persisted values. isChanged compares it against editedInfo, and it is
     * refreshed only by markSaved(true).
     */
    private VipBasicInfo savedInfo;
    /**
     * Working copy mutated by the FormViews listeners. The same instance is handed to the
     * presenter in onCreate, so it is never reassigned after that; only its fields change.
     */
    private VipBasicInfo editedInfo;
    VipBasicInfoPresenter presenter;
    /**
     * Created in onViewCreated, so save(TitleBar) must not run before the view exists, because it
     * dereferences views.
     */
    private FormViews views;

    public static VipBasicInfoFragment newInstance() {
        VipBasicInfoFragment fragment = new VipBasicInfoFragment();
        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isChanged() {
        // Returns false while either copy is null, for example before onCreate. Otherwise it
        // relies on VipBasicInfo.equals, so a field left out of equals would not count as a
        // change.
        return savedInfo!=null && editedInfo!=null && !savedInfo.equals(editedInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LQKConfiguration configuration = LQKConfiguration.getInstance();
        // A negative stored discount is treated as unset. It is seeded from the rank 0 entry of
        // MemberRankDiscountManager, or 100.00 when no such rank exists, so later reads below see
        // a real value.
        if (configuration.getVipDiscount() < 0) {
            final MemberRankDiscount defaultLevel = MemberRankDiscountManager.getInstance().findByRank(0);
            if (defaultLevel != null) {
                final double defaultDiscount = defaultLevel.getRankDiscount();
                configuration.setVipDiscount(defaultDiscount);
            }else {
                configuration.setVipDiscount(100.00);
            }

        }
        // Reads every field from the configuration after the discount fix-up above, so the
        // discount passed here is never the unset negative value.
        final VipBasicInfo basicInfo = new VipBasicInfo(configuration.getVipCardName(getActivity()), configuration.isVipDiscountMode(), configuration.getVipDiscount(), configuration.isVipOnCredit(), configuration.isOnlyReadCard(), configuration.getVipCreditLimit());
        try {
            // Two separate clones keep the saved and edited copies from sharing state. If they
            // shared one object, every edit would also change savedInfo and isChanged would stay
            // false.
            savedInfo = basicInfo.clone();
            editedInfo = basicInfo.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The presenter receives editedInfo itself, not a copy, so what it saves is whatever the
        // listeners last wrote.
        presenter = new VipBasicInfoPresenter(getActivity(),this,editedInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vip_basic_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built from getView() after super.onViewCreated, so the inflated layout's children can be
        // looked up.
        views = new FormViews(getView());
    }

    @Override
    public void save() {
        save(null);
    }

    @Override
    public void showSaveProgress() {

    }

    @Override
    public void hideSaveProgress() {

    }

    @Override
    public void showError(String message) {
        if (getActivity()!=null && !isDetached()){
            ToastUtil.INSTANCE.showToast(getActivity(), message);
        }
    }

    @Override
    public void markSaved(boolean success) {
        if (success){
            try {
                // Re-cloning after a successful save makes isChanged return false until the next
                // edit. On failure savedInfo keeps the old values, so the form still counts as
                // changed.
                savedInfo = editedInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void save(TitleBar bar) {
        if (getActivity()!=null)
            EditTextHelper.hideKeyboard(getActivity());
        // Clearing focus on both text fields lets any pending input reach their watchers before
        // isChanged and the range check read editedInfo.
        views.cardNameLayout.getEditText().clearFocus();
        views.discountLayout.getEditText().clearFocus();

        // With nothing changed, no validation runs and the presenter is not called.
        if (!isChanged()) return;

        // The range check applies only when the edited info is in discount mode. Switching to
        // member price skips it.
        if (!isValidDiscount(editedInfo.getDiscount()) && editedInfo.isDiscountMode()) {
            // The range check is evaluated before the mode test. In discount mode a value of 100.5
            // fails here and aborts the save.
            CommonUtil.showToast(R.string.member_discount_range);
            return;
        }

        // Only reached when something changed and, in discount mode, the discount passed the range
        // check.
        presenter.save(false);
    }

    private boolean isValidDiscount(double discountData) {
        // Accepts the closed range 0 to 100 using Double.compare. For example, 0 and 100 pass,
        // while 100.01 fails. Because Double.compare orders -0.0 below 0, -0.0 also fails, and so
        // does NaN, which compares above 100.
        return Double.compare(discountData, 0) >= 0 && Double.compare(discountData, 100) <= 0;
    }

    /**
     * Inner class holding the form widgets. It reads and writes the enclosing fragment's
     * editedInfo directly.
     */
    class FormViews {
        View rootView;
        LayoutLeftTextRightEditText cardNameLayout;
        LayoutLeftTextRightTextWithDialog discountTypeLayout;
        LayoutLeftTextRightEditTextWithUnit discountLayout;
        LayoutLeftTextRightCheckbox vipOnCreditLayout;
        LayoutLeftTextRightCheckbox onlyReadCardLayout;
        LayoutLeftTextRightEditText limitLayout;

        public FormViews(View rootView) {
            this.rootView = rootView;

            // Order matters. initViews assigns the fields that bindValues uses, and bindListeners
            // runs last, so the initial setText and setChecked calls in bindValues do not reach
            // listeners that would write into editedInfo.
            initViews();
            bindValues();
            bindListeners();
        }

        private void initViews() {
            cardNameLayout = rootView.findViewById(R.id.layout_vip_card_name);
            limitLayout = rootView.findViewById(R.id.layoutLimit);
            cardNameLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_up_click);

            discountTypeLayout = rootView.findViewById(R.id.layoutDiscountType);
            // Position 0 selects discount mode, and any other position selects member price. The
            // switch relies on that array order.
            discountTypeLayout.setItems(
                    new String[]{getString(R.string.pos_vip_dicount_title), getString(R.string.pos_vip_price)}

                    , new LayoutLeftTextRightTextWithDialog.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int position, String content) {
                            switch (position) {
                                case 0:
                                    setDiscountVisible(true);
                                    discountTypeLayout.setContentText(getString(R.string.pos_vip_dicount_title));
                                    editedInfo.setDiscountMode(true);
                                    break;
                                default:
                                    setDiscountVisible(false);
                                    discountTypeLayout.setContentText(getString(R.string.pos_vip_price));
                                    editedInfo.setDiscountMode(false);
                                    // Selecting member price calls applyMemberPriceMode on a
                                    // ProductModel right away, before save runs, and closes the
                                    // model afterwards. Switching back to discount mode makes no
                                    // matching call.
                                    final ProductModel productModel = new ProductModel(getActivity());
                                    productModel.applyMemberPriceMode();
                                    productModel.close();
                                    break;

                            }
                        }
                    });
            // In setting mode 1 the card name and limit fields are disabled, and tapping them or
            // the discount type row only shows a toast.
            if (RootApplication.getPreferenceManager().getVipSettingMode() == 1) {
                //会员设置锁定时，下面功能限制编辑。
                cardNameLayout.setOnClickListener(v -> {
                    TrackViewHelper.trackViewOnClick(v);
                    CommonUtil.showToast(R.string.vip_setting_can_not_edit);
                    views.cardNameLayout.getEditText().clearFocus();
                });
                cardNameLayout.getEditText().setEnabled(false);
                limitLayout.getEditText().setOnClickListener(v -> {
                    TrackViewHelper.trackViewOnClick(v);
                    CommonUtil.showToast(R.string.vip_setting_can_not_edit);
                    limitLayout.getEditText().clearFocus();
                });
                limitLayout.getEditText().setEnabled(false);

                discountTypeLayout.setOnClickListener(v -> {
                    TrackViewHelper.trackViewOnClick(v);
                    CommonUtil.showToast(R.string.vip_setting_can_not_edit);
                });
            }
            discountLayout = rootView.findViewById(R.id.layout_discount);
            // Allows only digits and a decimal point from the soft keyboard. The input filter on
            // the next line further limits length and decimals using the configured decimal count.
            discountLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            CommonUtil.setNumberInputFilter(discountLayout.getEditText(), 20, LQKConfiguration.getInstance().getDecimals());
            //会员设置锁定时，原折扣无法编辑。
            discountLayout.setVisibility(RootApplication.getPreferenceManager().getVipSettingMode() == 1 ? View.GONE : View.VISIBLE);
            vipOnCreditLayout = rootView.findViewById(R.id.layoutVipOnCredit);
            onlyReadCardLayout = rootView.findViewById(R.id.only_read_card_layout);
        }

        private void bindListeners() {
            // An empty card name shows a toast and leaves editedInfo holding the previous name, so
            // clearing the field never saves an empty name.
            cardNameLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(s.toString())) {
                        ToastUtil.INSTANCE.showToast(getActivity(), R.string.member_card_name_not_null);
                        return;
                    }
                    editedInfo.setCardName( s.toString());
                }
            });

            discountLayout.getEditText().addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // As with the card name, clearing the field keeps the previous discount in
                    // editedInfo rather than storing zero.
                    if (TextUtils.isEmpty(s.toString())) {
                        ToastUtil.INSTANCE.showToast(getActivity(), R.string.member_discount_not_null);
                        return;
                    }
                    // The typed text is parsed as a double and passed through
                    // DiscountConverter.convert before storing. bindValues shows the stored value
                    // through the same convert call.
                    editedInfo.setDiscount(DiscountConverter.convert(Double.parseDouble(s.toString())));
                }
            });

            vipOnCreditLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                    //会员设置锁定时，开关不可修改，恢复原状态。
                    if (RootApplication.getPreferenceManager().getVipSettingMode() == 1) {
                        CommonUtil.showToast(R.string.vip_setting_can_not_edit);
                        if (editedInfo.isVipOnCredit()!=isChecked)
                            vipOnCreditLayout.setChecked(getFragment().editedInfo.isVipOnCredit());
                    }else {
                        // The limit row is shown only while on-credit is checked, mirroring what
                        // setVipOnCredit does at bind time.
                        editedInfo.setVipOnCredit(isChecked);
                        setLimitVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                }
            });

            onlyReadCardLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                    //会员设置锁定时，开关不可修改，恢复原状态。
                    if (RootApplication.getPreferenceManager().getVipSettingMode() == 1){
                        CommonUtil.showToast(R.string.vip_setting_can_not_edit);
                        // Same revert rule as the on-credit switch. editedInfo.onlyReadCard stays
                        // unchanged in mode 1.
                        if (editedInfo.isOnlyReadCard()!=isChecked)
                            onlyReadCardLayout.setChecked(getFragment().editedInfo.isOnlyReadCard());
                    }else {
                        editedInfo.setOnlyReadCard(isChecked);
                    }
                }
            });

            limitLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty limit field is stored as -1 instead of being left unchanged, unlike
                    // the card name and discount fields.
                    if (TextUtils.isEmpty(s)) {
                        editedInfo.setCreditLimit(-1);
                    } else {
                        editedInfo.setCreditLimit(CommonUtil.parseDouble(s.toString()));
                    }
                }
            });
        }

        private void bindValues() {
            // Values come from LQKConfiguration, not from editedInfo. They match because onCreate
            // built editedInfo from the same configuration before the view was created.
            setVipOnCredit(LQKConfiguration.getInstance().isVipOnCredit());
            setCreditLimitText(LQKConfiguration.getInstance().getVipCreditLimit());
            setOnlyReadCard(LQKConfiguration.getInstance().isOnlyReadCard());
            final boolean isCommonDiscount = LQKConfiguration.getInstance().isVipDiscountMode();
            discountTypeLayout.setContentTextResource(isCommonDiscount?R.string.pos_vip_dicount_title:R.string.pos_vip_price);
            if (isCommonDiscount) {
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.GONE);
            }

            // Shows the stored discount after DiscountConverter.convert, formatted by
            // CommonUtil.formatNumber.
            discountLayout.setContentText(CommonUtil.formatNumber(DiscountConverter.convert(LQKConfiguration.getInstance().getVipDiscount())));
            // The card name can be 20 characters long when AppSettings reports full-featured, and
            // 10 characters otherwise.
            cardNameLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppSettings.getInstance().isFullFeatured() ? 20 : 10)});
            cardNameLayout.setContentText(LQKConfiguration.getInstance().getVipCardName(getActivity()));
            limitLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Replaces any earlier filters on the limit field with the ones from
            // DecimalInputFilter.create(99).
            limitLayout.getEditText().setFilters(DecimalInputFilter.create(99));
            vipOnCreditLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_up_click);
            onlyReadCardLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_down_click);

            // Runs after the discount visibility set above, so in mode 1 the discount row stays
            // hidden regardless of the mode.
            if (RootApplication.getPreferenceManager().getVipSettingMode() == 1) {
                //会员设置锁定时，原折扣不显示，部分开关隐藏。
                discountLayout.setVisibility(View.GONE);
                if (!AppSettings.getInstance().isFullFeatured()) {
                    ((ViewGroup.MarginLayoutParams) onlyReadCardLayout.getLayoutParams()).topMargin = 0;
                    onlyReadCardLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_only_click);
                    onlyReadCardLayout.requestLayout();

                    vipOnCreditLayout.setVisibility(View.GONE);
                    setLimitVisibility(View.GONE);

                }
                discountTypeLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_down_click);
            } else {
                // In member-price mode the discount row is hidden, so the type row takes the
                // bottom-rounded background. In discount mode it keeps its layout default.
                if (!isCommonDiscount)
                    discountTypeLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_down_click);
            }
        }

        private void setOnlyReadCard(boolean onlyReadCard) {
            onlyReadCardLayout.setChecked(onlyReadCard);
        }

        private void setVipOnCredit(Boolean vipOnCredit) {
            vipOnCreditLayout.setChecked(vipOnCredit);
            setLimitVisibility(vipOnCredit?View.VISIBLE:View.GONE);
        }

        private void setCreditLimitText(double creditLimit) {
            // String concatenation of a double always includes a decimal part. For example, the -1
            // that an empty field stores is shown as "-1.0", and 500 is shown as "500.0".
            limitLayout.getEditText().setText(creditLimit + "");
        }

        private void setLimitVisibility(int visibility) {
            limitLayout.setVisibility(visibility);
        }

        /**
         * Keeps the type row's background in step with the discount row's visibility. The row uses
         * a middle-style background while the discount row sits beneath it, and a bottom-rounded
         * one when the discount row is gone.
         */
        public void setDiscountVisible(boolean visible) {
            if (visible) {
                discountLayout.setVisibility(View.VISIBLE);
                discountTypeLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_unupdown_click);
            } else {
                discountLayout.setVisibility(View.GONE);
                discountTypeLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_down_click);
            }
        }

        /**
         * Lets the anonymous listeners above reach the enclosing fragment's editedInfo explicitly.
         */
        final VipBasicInfoFragment getFragment() {
            return VipBasicInfoFragment.this;
        }
    }
}
