/*
 * Shows and edits a shop's profile: name, shop type, an address picked through province, city and
 * district dialogs, a detailed address, industry categories and target age groups, plus phone,
 * email, ROC and GST numbers in the overseas or Malaysia editions. The activity is the view for
 * ShopInfoPresenter. onCreate binds the view container, fills the option lists and asks the
 * presenter to load, and the presenter then pushes values back through the ShopInfoDisplay
 * setters. Edits flow the other way through text watchers, picker callbacks and the save path,
 * which hands each field to a presenter setter, validates, saves and finishes. Leaving with
 * unsaved changes goes through a confirm dialog, and each resume refreshes the cloud-service
 * block.
 */
package com.ixsalia.pos.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.cloudservicefee.CloudServiceFeeActivity;
import com.ixsalia.cloudservicefee.CloudServiceSmsActivity;
import com.ixsalia.cloudservicefee.entity.CloudServiceCheck;
import com.ixsalia.config.AppSettings;
import com.ixsalia.models.AddressProvider;
import com.ixsalia.pos.labels.BusinessLabels;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.container.InputContainer;
import com.ixsalia.ui.container.LayoutLeftTextRightEditTextWithUnit;
import com.ixsalia.ui.container.LayoutLeftTextRightTextWithArrow;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.DateUtil;
import com.ixsalia.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopInfoActivity extends ActivityRoot implements ShopInfoDisplay {
    TextView tvTitle;
    ViewGroup layoutTitleBack;
    Button btnSave;
    /**
     * Rooted at android.R.id.content, so after bind its sub-blocks are looked up inside the whole
     * content area; cloudAuth and shopExpire stay null until bind runs in onCreate.
     */
    ShopInfoContainer container = new ShopInfoContainer(android.R.id.content);
    boolean isDialog;
    //店铺行业分类的数据
    HashMap<String, Integer> hashMap = new HashMap<>();
    /**
     * Comma-joined industry codes, rebuilt by getStringBuffer in the same key-sorted order as the
     * label list; getsbValue returns it as the industry value.
     */
    StringBuffer sbValue;
    ShopInfoPresenter presenter;
    public ConfirmDialog wifiDialog = null;

    /**
     * Keeps the LinkedHashMap iteration order, so picker position i matches the i-th city; the
     * click handler maps a chosen name back to a City by using it as the map key.
     */
    private String[] getCitiesName(LinkedHashMap<String, AddressProvider.City> cities) {
        ArrayList<String> cityNames = new ArrayList<>();
        for (AddressProvider.City city : cities.values()) {
            cityNames.add(city.getName());
        }
        return cityNames.toArray(new String[0]);
    }

    /**
     * Same pattern as getCitiesName for districts: names come out in insertion order and later
     * serve as lookup keys into the same map.
     */
    private String[] getDistrictsName(LinkedHashMap<String, AddressProvider.District> districts) {
        ArrayList<String> districtNames = new ArrayList<>();
        for (AddressProvider.District district : districts.values()) {
            districtNames.add(district.getName());
        }
        return districtNames.toArray(new String[0]);
    }

    /**
     * Same pattern for provinces; onProvinceClick turns the chosen name back into a Province with
     * it.
     */
    private String[] getProvincesName(LinkedHashMap<String, AddressProvider.Province> provinces) {
        ArrayList<String> provinceNames = new ArrayList<>();
        for (AddressProvider.Province province : provinces.values()) {
            provinceNames.add(province.getName());
        }
        return provinceNames.toArray(new String[0]);
    }

    /**
     * Sorts the label-to-code entries by label and builds two parallel comma lists: the returned
     * buffer holds labels and sbValue holds codes in matching order. For example {"B"=160044,
     * "A"=160043} returns "A,B" and leaves sbValue as "160043,160044". An empty map yields two
     * empty buffers.
     */
    @NonNull
    private StringBuffer getStringBuffer() {

        //遍历存入的键值对
        List<Map.Entry<String, Integer>> setEntry = new ArrayList<>(hashMap.entrySet());
        //导入List进行排序，比较键的升序
        Collections.sort(setEntry, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> entry, Map.Entry<String, Integer> t1) {
                // Ascending String order on the labels gives a stable sequence regardless of
                // HashMap order, so the saved code list comes out the same for the same selection.
                return entry.getKey().toString().compareTo(t1.getKey());
            }
        });
        StringBuffer valueBuffer = new StringBuffer();
        // Replaced on every call rather than cleared, so any older reference to the previous
        // buffer keeps its old text.
        sbValue = new StringBuffer();
        //遍历设置码号值
        for (int i = 0; i < setEntry.size(); i++) {
            //获取排序后对应存入的值
            Map.Entry<String, Integer> setTmpEntry = setEntry.get(i);
            // A separator goes before every entry except the first, so neither list has a leading
            // or trailing comma.
            if (i != 0) { //除了第一个数据前面有逗号
                valueBuffer.append(",");
                sbValue.append(",");
            }
            //拼接输出值
            valueBuffer.append(setTmpEntry.getKey());
            sbValue.append(setTmpEntry.getValue());
        }
        return valueBuffer;
    }

    private void initBusinessCategory() {

        // The label array and the code array are parallel: the label at index i is shown for the
        // code at index i, so adding or reordering an option means editing both arrays together.
        // The codes are passed through to BusinessLabels as given.
        container.businessCategory.categoryLayout.setOptions(this,
                new String[]{
                        BusinessLabels.getIndustryTypeLabel(this, 160050) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160051) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160052) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160053) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160043) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160054) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160044) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160045) ,
                        BusinessLabels.getIndustryTypeLabel(this, 160006)
                },
                new int[]{
                        160050 ,
                        160051 ,
                        160052 ,
                        160053 ,
                        160043 ,
                        160054 ,
                        160044 ,
                        160045 ,
                        160006
                }
                );
    }
    private void initCrowd() {

        // Three age-group options whose values are 1, 2 and 3; each label is looked up with the
        // same number it stores.
        container.businessCategory.crowdLayout.setOptions(this,
                new String[]{BusinessLabels.getAgeGroupLabel(this,1), BusinessLabels.getAgeGroupLabel(this,2), BusinessLabels.getAgeGroupLabel(this,3)},
                new int[]{1, 2, 3});
    }

    /**
     * Runs after container.bind, since every block it fills lives in the bound container, and
     * before presenter.load so the options exist when loaded selections are applied.
     */
    private void initShopData() {
        initShopType();
        //行业分类
        initBusinessCategory();

        initCrowd();

    }

    private void initShopType() {
        // The retail build reads a different string array from the non-retail one. The click
        // handler turns the clicked view id into a shop type by adding 1, the inverse of
        // setShopType, which checks shopType - 1: clicking id 0 stores type 1.
        container.basicInfo.shopTypeField.setOptions(this,
                getResources().getStringArray(LQKVersion.isRetail() ? R.array.shop_type_array_retail : R.array.shop_type_array),
                (v) -> {
                    TrackViewHelper.trackViewOnClick(v);
                    presenter.setShopType2(v.getId()+1);
                }
        );
    }

    private void initViewStyle() {
        // Overseas and Malaysia editions hide the province/city/district selector and show tel,
        // email, ROC and GST. The backgrounds are reassigned so the remaining rows still read as
        // grouped rounded blocks: top, middle and bottom for detailed address, tel and email, and
        // top and bottom for ROC and GST.
        if (AppSettings.getInstance().isOverseasEdition() || AppSettings.getInstance().isMalaysiaEdition()){
            container.basicInfo.addressSelector.getView().setVisibility(View.GONE);
            container.basicInfo.detailedAddressField.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_up_click);
            container.tel.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_unupdown_click);
            container.email.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_down_click);

            container.rocNo.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_up_click);
            container.gstRegNo.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_down_click);
        }else{
            // Other editions hide the four extra fields. Their labels and input type are still set
            // below either way.
            container.email.getView().setVisibility(View.GONE);
            container.tel.getView().setVisibility(View.GONE);
            container.gstRegNo.getView().setVisibility(View.GONE);
            container.rocNo.getView().setVisibility(View.GONE);
        }

        container.tel.label.getView().setText("Tel");
        // A phone input type only changes the keyboard offered; it does not restrict what text can
        // end up in the field.
        container.tel.input.getView().setInputType(InputType.TYPE_CLASS_PHONE);
        container.email.label.getView().setText("Email");
        container.rocNo.label.getView().setText("ROC No.");
        container.gstRegNo.label.getView().setText("GST Reg No.");
        // The expiry row's unit view is restyled into a red renew button; setListeners sizes it
        // and setCloudService attaches its click target.
        container.shopExpire.getUnitView().setTextColor(getResources().getColor(com.ixsalia.db.R.color.red_color_10500));
        container.shopExpire.getUnitView().setText(R.string.shop_renew);
        container.shopExpire.getUnitView().setBackgroundResource(R.drawable.button_bg_member_charge);
    }

    /**
     * Each presenter setter returns false to reject its value, and the first failure shows a toast
     * and stops, so later fields are not pushed. The order is name, detailed address, industries,
     * then crowd, so the user sees the first problem in that order.
     */
    private void onButtonSaveClick() {
        if (!presenter.setShopName(container.basicInfo.shopNameField.input.getView().getText().toString())) {
            ToastUtil.INSTANCE.showToast(this, R.string.shop_name_null);
            return;
        }
        if (!presenter.setDetailedAddress(container.basicInfo.detailedAddressField.input.getView().getText().toString())) {
            ToastUtil.INSTANCE.showToast(this, R.string.shop_detailed_address_null);
            return;
        }
        if (!presenter.setIndustrys2(container.businessCategory.categoryLayout.getSelectedValues())) {
            ToastUtil.INSTANCE.showToast(this, R.string.shop_industry_null);
            return;
        }
        if (!presenter.setCrowdOriented2(container.businessCategory.crowdLayout.getSelectedValues())) {
            ToastUtil.INSTANCE.showToast(this, R.string.crowd_oriented_null);
            return;
        }
        // Tel, email, ROC and GST are pushed without a return check and only in the editions that
        // show them; in other editions the presenter keeps whatever it already holds.
        if (AppSettings.getInstance().isOverseasEdition() || AppSettings.getInstance().isMalaysiaEdition()){
            presenter.setTel(container.tel.input.getView().getText().toString());
            presenter.setEmail(container.email.input.getView().getText().toString());

            presenter.setRocNo(container.rocNo.input.getView().getText().toString());
            presenter.setGstRegNo(container.gstRegNo.input.getView().getText().toString());
        }
        // No toast is shown here, so any message for a failed validate has to come from the
        // presenter itself.
        if (!presenter.validate()) {
            return;
        }

        // The network is only required when is_ShowingIndustry is false; when the flag is true,
        // saving proceeds offline.
        if(!NetworkUtil.isNetworkAvailable(this)&& !getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)){
            ToastUtil.INSTANCE.showToast(this,com.ixsalia.db.R.string.please_check_network);
            return;
        }
        // On success the shop info is also synced through ShopInfoSyncTask before the activity
        // closes. On failure the screen stays open with the user's input intact.
        if (!presenter.save()) {
            ToastUtil.INSTANCE.showToast(this, R.string.pos_toast_save_fail);
        } else {
            new ShopInfoSyncTask(this).syncShopInfo();
            ToastUtil.INSTANCE.showToast(this, R.string.pos_toast_save_suc);
            finish();
        }
    }

    /**
     * Needs a province first; with none chosen the tap does nothing. The picked City is shown in
     * the UI and also stored in the presenter, so onDistrictClick can read it next.
     */
    private void onCityClick() {
        AddressProvider.Province province = presenter.getProvince();
        if (province == null) return;
        final String[] cityNames = getCitiesName(province.getCities());
        new AccountPickerDialog<>(this,
                cityNames,
                new AccountPickerDialog.AccountSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // The position indexes the same array the dialog was built from, and the
                        // name is then used as the key back into the province's city map.
                        String city_name = cityNames[position];
                        AddressProvider.City city = province.getCities().get(city_name);
                        setCity(city);
                        if (presenter != null) {
                            presenter.setCity(city);
                        }
                    }

                    @Override
                    public void onDialogClosed(boolean clickConfirm) {
                        DialogHelper.onDialogClosed(this,clickConfirm);
                    }
                }
        ).show();
    }

    /**
     * Third step of the address cascade: it reads the city the presenter holds and silently
     * ignores the tap if none is set.
     */
    private void onDistrictClick() {
        AddressProvider.City city = presenter.getCity();
        if (city == null) return;
        final String[] districtNames = getDistrictsName(city.getDistricts());
        new AccountPickerDialog<>(this,
                districtNames,
                new AccountPickerDialog.AccountSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        String district_name = districtNames[position];
                        AddressProvider.District district = city.getDistricts().get(district_name);
                        setDistrict(district);
                        if (presenter != null) {
                            presenter.setDistrict(district);
                        }
                    }

                    @Override
                    public void onDialogClosed(boolean clickConfirm) {
                        DialogHelper.onDialogClosed(this,clickConfirm);
                    }
                }
        ).show();
    }

    private void onLayoutShopIndustryClick() {

        // isDialog is set before either picker opens; the build flavour decides which industry
        // list is offered.
        isDialog = true;
        if (LQKVersion.isRetail()) {
            showRetailIndustryTypeDialog();
        } else {
            showClothingIndustryTypeDialog();
        }
    }

    /**
     * Both branches store the shop type as picker position + 1. Retail offers types 1 and 2, and
     * other builds offer 1 to 3.
     */
    private void onLayoutShopTypeClick() {
        if (LQKVersion.isRetail()) {
            new AccountPickerDialog<>(this,
                    new String[]{
                            BusinessLabels.getShopTypeLabel(this,1),
                            BusinessLabels.getShopTypeLabel(this,2)
                    },
                    new AccountPickerDialog.AccountSelectListener() {
                        @Override
                        public void onItemSelected(int position) {
                            switch (position) {
                                case 0:
                                    // Any exception from the presenter is printed and swallowed,
                                    // so the dialog callback returns normally.
                                    try {
                                        presenter.setShopType2(1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 1:
                                    try {
                                        presenter.setShopType2(2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onDialogClosed(boolean clickConfirm) {
                            DialogHelper.onDialogClosed(this,clickConfirm);
                        }
                    }
            ).show();
        } else {

            new AccountPickerDialog<>(this,
                    new String[]{
                            BusinessLabels.getShopTypeLabel(this,1),
                            BusinessLabels.getShopTypeLabel(this,2),
                            BusinessLabels.getShopTypeLabel(this,3)
                    }, new AccountPickerDialog.AccountSelectListener() {
                @Override
                public void onItemSelected(int position) {

                    // Positions outside the cases fall through the switch and change nothing.
                    switch (position) {
                        case 0:
                            presenter.setShopType2(1);
                            break;
                        case 1:
                            presenter.setShopType2(2);
                            break;
                        case 2:
                            presenter.setShopType2(3);
                            break;
                    }
                }

                @Override
                public void onDialogClosed(boolean clickConfirm) {
                    DialogHelper.onDialogClosed(this,clickConfirm);
                }
            }).show();
        }
    }

    /**
     * First step of the address cascade; the list comes from the country held by AddressProvider.
     * Choosing a province updates the UI and the presenter, and the city and district pickers then
     * depend on it.
     */
    private void onProvinceClick() {
        final AddressProvider.Country country = AddressProvider.getInstance(this).getCountry();
        final String[] provinceNames = getProvincesName(country.getProvinces());
        new AccountPickerDialog<>(this, provinceNames, new AccountPickerDialog.AccountSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        String province_name = provinceNames[position];
                        AddressProvider.Province province = country.getProvinces().get(province_name);
                        setProvince(province);
                        if (presenter != null) {
                            presenter.setProvince(province);
                        }
                    }

                    @Override
                    public void onDialogClosed(boolean clickConfirm) {
                        DialogHelper.onDialogClosed(this,clickConfirm);
                    }
                }
        ).show();
    }

    /**
     * Same validation and push sequence as onButtonSaveClick, but with no network check and no
     * sync task. The exit dialog calls it after doing its own network check.
     */
    private void save() {
        if (!presenter.setShopName(container.basicInfo.shopNameField.input.getView().getText().toString())) {
            ToastUtil.INSTANCE.showToast(this, R.string.shop_name_null);
            return;
        }
        if (!presenter.setDetailedAddress(container.basicInfo.detailedAddressField.input.getView().getText().toString())) {
            ToastUtil.INSTANCE.showToast(this, R.string.shop_detailed_address_null);
            return;
        }
        if (!presenter.setIndustrys2(container.businessCategory.categoryLayout.getSelectedValues())) {
            ToastUtil.INSTANCE.showToast(this, R.string.shop_industry_null);
            return;
        }
        if (!presenter.setCrowdOriented2(container.businessCategory.crowdLayout.getSelectedValues())) {
            ToastUtil.INSTANCE.showToast(this, R.string.crowd_oriented_null);
            return;
        }
        if (AppSettings.getInstance().isOverseasEdition() || AppSettings.getInstance().isMalaysiaEdition()){
            presenter.setTel(container.tel.input.getView().getText().toString());
            presenter.setEmail(container.email.input.getView().getText().toString());
            presenter.setRocNo(container.rocNo.input.getView().getText().toString());
            presenter.setGstRegNo(container.gstRegNo.input.getView().getText().toString());
        }
        // Stops silently on a failed validate, as in onButtonSaveClick; the exit dialog has
        // already closed by then.
        if (!presenter.validate()) {
            return;
        }

        // A failed save leaves the activity open; a successful one closes it.
        if (!presenter.save()) {
            ToastUtil.INSTANCE.showToast(this, R.string.pos_toast_save_fail);
        } else {
            ToastUtil.INSTANCE.showToast(this, R.string.pos_toast_save_suc);
            finish();
        }
    }

    /**
     * Runs last in onCreate because it needs the title-bar views found there and cloudAuth and
     * shopExpire, which only exist after container.bind.
     */
    private void setListeners() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                onButtonSaveClick();
            }
        });
        layoutTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Routed through onBackPressed so the title-bar back button gets the same
                // unsaved-changes check as the hardware back key.
                onBackPressed();
            }
        });

        container.basicInfo.addressSelector.provinceField.getView().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onProvinceClick();
        });
        container.basicInfo.addressSelector.cityField.getView().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onCityClick();

        });
        container.basicInfo.addressSelector.districtField.getView().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onDistrictClick();
        });

        // The watchers push each edit to the presenter as it happens, so the presenter's copy
        // tracks the fields without waiting for save.
        container.basicInfo.detailedAddressField.input.getView().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The boolean result is ignored here; an empty address is only reported when
                // saving.
                presenter.setDetailedAddress(s.toString());
            }
        });
        container.tel.input.getView().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                presenter.setTel(s.toString());
            }
        });
        container.email.input.getView().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                presenter.setEmail(s.toString());
            }
        });
        container.rocNo.input.getView().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                presenter.setRocNo(s.toString());
            }
        });
        container.gstRegNo.input.getView().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                presenter.setGstRegNo(s.toString());
            }
        });

        // Starts the SMS authorisation screen with the phone number from the local database.
        // setCloudService disables this row once a phone is on record.
        container.cloudAuth.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            final String phoneStr = RootApplication.getDbHelper().getUserPhone();
            CloudServiceSmsActivity.Companion.start(this, phoneStr,false);
        });

        // The cast assumes the unit view sits in a LinearLayout; other parent params would throw
        // ClassCastException. Sizes are given in dp and converted to pixels: 60 by 35 with 15 on
        // each side.
        TextView contentView = container.shopExpire.getUnitView();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        lp.width = DensityUtil.dpToPx(RootApplication.getInstance(), 60.f);
        lp.height = DensityUtil.dpToPx(RootApplication.getInstance(), 35.f);
        lp.leftMargin = DensityUtil.dpToPx(RootApplication.getInstance(), 15.f);
        lp.rightMargin = DensityUtil.dpToPx(RootApplication.getInstance(), 15.f);
        lp.gravity = Gravity.CENTER;
        contentView.setLayoutParams(lp);
    }


    /**
     * Non-retail industry picker. Position i maps to the i-th code in the label array, and each
     * pick toggles that code through getsbValue before the result goes to the presenter.
     */
    private void showClothingIndustryTypeDialog() {
        new AccountPickerDialog<>(this,
                new String[]{
                        BusinessLabels.getIndustryTypeLabel(this,160041),
                        BusinessLabels.getIndustryTypeLabel(this,160043),
                        BusinessLabels.getIndustryTypeLabel(this,160044),
                        BusinessLabels.getIndustryTypeLabel(this,160045),
                        BusinessLabels.getIndustryTypeLabel(this,160046),
                        BusinessLabels.getIndustryTypeLabel(this,160047),
                        BusinessLabels.getIndustryTypeLabel(this,160048),
                        BusinessLabels.getIndustryTypeLabel(this,160049),
                        BusinessLabels.getIndustryTypeLabel(this,160006)},
                new AccountPickerDialog.AccountSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // The case numbers must stay in step with the label array above; a
                        // reordered label without a matching case would store the wrong code.
                        switch (position) {
                            case 0:
                                presenter.setIndustrys2(getsbValue(160041));
                                break;
                            case 1:
                                presenter.setIndustrys2(getsbValue(160043));
                                break;
                            case 2:
                                presenter.setIndustrys2(getsbValue(160044));
                                break;
                            case 3:
                                presenter.setIndustrys2(getsbValue(160045));
                                break;
                            case 4:
                                presenter.setIndustrys2(getsbValue(160046));
                                break;
                            case 5:
                                presenter.setIndustrys2(getsbValue(160047));
                                break;
                            case 6:
                                presenter.setIndustrys2(getsbValue(160048));
                                break;
                            case 7:
                                presenter.setIndustrys2(getsbValue(160049));
                                break;
                            case 8:
                                presenter.setIndustrys2(getsbValue(160006));
                                break;
                        }
                    }

                    @Override
                    public void onDialogClosed(boolean clickConfirm) {
                        DialogHelper.onDialogClosed(this,clickConfirm);
                    }
                },true,! getActivity().getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry),hashMap
        ).show();
    }

    /**
     * Cancel leaves without saving. Confirm checks the network under the same is_ShowingIndustry
     * rule as the save button and then saves, and the activity closes only if the save succeeds.
     * Closing the dialog keeps the user on the screen.
     */
    private void showExitingDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onConfirm() {
                // If the network check fails the activity stays open with its edits, and the user
                // can try again.
                if(!NetworkUtil.isNetworkAvailable(ShopInfoActivity.this)&&!getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)){
                    ToastUtil.INSTANCE.showToast(ShopInfoActivity.this,com.ixsalia.db.R.string.please_check_network);
                    return;
                }

                save();
            }

            @Override
            public void onClose() {
            }
        });
        confirmDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
        confirmDialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
        confirmDialog.setConfirmText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure));
        confirmDialog.setCancelText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel));
        confirmDialog.show();
    }


    /**
     * Retail variant of the industry picker with eleven options; again the switch positions must
     * match the label array order.
     */
    private void showRetailIndustryTypeDialog() {
        new AccountPickerDialog<>(this,
                new String[]{
                        BusinessLabels.getIndustryTypeLabel(this,160033),
                        BusinessLabels.getIndustryTypeLabel(this,160034),
                        BusinessLabels.getIndustryTypeLabel(this,160035),
                        BusinessLabels.getIndustryTypeLabel(this,160036),
                        BusinessLabels.getIndustryTypeLabel(this,160037),
                        BusinessLabels.getIndustryTypeLabel(this,160038),
                        BusinessLabels.getIndustryTypeLabel(this,160039),
                        BusinessLabels.getIndustryTypeLabel(this,160040),
                        BusinessLabels.getIndustryTypeLabel(this,160041),
                        BusinessLabels.getIndustryTypeLabel(this,160042),
                        BusinessLabels.getIndustryTypeLabel(this,160006)},
                new AccountPickerDialog.AccountSelectListener() {

                    @Override
                    public void onItemSelected(int position) {
                        switch (position) {
                            case 0:
                                presenter.setIndustrys2(getsbValue(160033));
                                break;
                            case 1:
                                presenter.setIndustrys2(getsbValue(160034));
                                break;
                            case 2:
                                presenter.setIndustrys2(getsbValue(160035));
                                break;
                            case 3:
                                presenter.setIndustrys2(getsbValue(160036));
                                break;
                            case 4:
                                presenter.setIndustrys2(getsbValue(160037));
                                break;
                            case 5:
                                presenter.setIndustrys2(getsbValue(160038));
                                break;
                            case 6:
                                presenter.setIndustrys2(getsbValue(160039));
                                break;
                            case 7:
                                presenter.setIndustrys2(getsbValue(160040));
                                break;
                            case 8:
                                presenter.setIndustrys2(getsbValue(160041));
                                break;
                            case 9:
                                presenter.setIndustrys2(getsbValue(160042));
                                break;
                            case 10:
                                presenter.setIndustrys2(getsbValue(160006));
                                break;

                        }
                    }

                    @Override
                    public void onDialogClosed(boolean clickConfirm) {
                        DialogHelper.onDialogClosed(this,clickConfirm);
                    }
                },true,! getActivity().getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry),hashMap
        ).show();
    }

    /**
     * Toggles one industry in hashMap and returns the value for the presenter. When
     * is_ShowingIndustry is true the map is replaced first, so only the latest pick survives.
     * While sbValue is empty the label is added and returned as-is. Otherwise the label is removed
     * if present or added if absent, and the sorted code list is rebuilt.
     */
    public String getsbValue(final int industryType) {
        if(getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)){
            hashMap = new HashMap<>();
        }
        if (StringUtil.isEmpty(sbValue.toString())) {

            hashMap.put(BusinessLabels.getIndustryTypeLabel(this,industryType), industryType);
            return BusinessLabels.getIndustryTypeLabel(this,industryType);
        } else {
            if (hashMap.containsKey(BusinessLabels.getIndustryTypeLabel(this,industryType))) {
                //如果现有的数据包含里面这个数据，就删除这个数据（删除掉这个数值）
                hashMap.remove(BusinessLabels.getIndustryTypeLabel(this,industryType));
            } else {
                //没有就把这个数值添加进来
                hashMap.put(BusinessLabels.getIndustryTypeLabel(this,industryType), industryType);
            }
        }
        // The label buffer returned by getStringBuffer is discarded; only its side effect of
        // rebuilding sbValue is used.
        getStringBuffer();
        return sbValue.toString();
    }

    @Override
    public void onBackPressed() {
        // Only a changed presenter state triggers the save prompt; otherwise the activity closes
        // normally.
        if(presenter.isChanged()){
            showExitingDialog();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title bar to be used.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shop_info);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.db.R.layout.ui_titlebar);
        // Binding first fills cloudAuth and shopExpire, which initViewStyle and setListeners use.
        container.bind(findViewById(container.getViewId()));
        presenter = new ShopInfoPresenter(this);
        initShopData();
        // Loads after the option lists are built, so the selections the presenter sends back have
        // matching options to select.
        presenter.load(this);

        tvTitle = (TextView) findViewById(com.ixsalia.db.R.id.ui_titlebar_txt);
        layoutTitleBack = (ViewGroup) findViewById(com.ixsalia.db.R.id.ui_titlebar_back_btn);
        btnSave = (Button) findViewById(com.ixsalia.db.R.id.ui_titlebar_help_btn);
        tvTitle.setText(getString(com.ixsalia.db.R.string.shop_info_label));
        btnSave.setText(getString(com.ixsalia.db.R.string.save));
        initViewStyle();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs when the activity is destroyed, so a presenter request still in flight does not
        // outlive the screen.
        presenter.cancelRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at start, so the cloud-service state is reloaded after
        // returning from the SMS or fee screens.
        presenter.loadCloudService();
    }


    @Override
    public void setCity(AddressProvider.City city) {
        container.basicInfo.setCity(city.getName());
    }

    @Override
    public void setCity(String city) {
        container.basicInfo.setCity(city);
    }

    @Override
    public void setDetailedAddress(String detailedAddress) {
        container.basicInfo.setDetailedAddress(detailedAddress);
    }

    @Override
    public void setCloudService(CloudServiceCheck cloudServiceCheck) {
        // Status 3 hides both cloud rows; any other status shows them.
        if(cloudServiceCheck.getStatus() == 3){
            container.cloudAuth.setVisibility(View.GONE);
            container.shopExpire.setVisibility(View.GONE);
        }else{
            container.cloudAuth.setVisibility(View.VISIBLE);
            container.shopExpire.setVisibility(View.VISIBLE);

            // The expiry field is display-only, shown in red text that the user cannot focus or
            // edit.
            container.shopExpire.getEditText().setEnabled(false);
            container.shopExpire.getEditText().setFocusable(false);
            // An empty phone means not authorised. The row stays clickable only then, so an
            // authorised account cannot reopen the SMS screen from here.
            container.cloudAuth.setRightText(getString(TextUtils.isEmpty(cloudServiceCheck.getPhone()) ? R.string.pos_cloud_service_not_authed : R.string.pos_cloud_service_authed));
            container.cloudAuth.setEnabled(TextUtils.isEmpty(cloudServiceCheck.getPhone()));
            container.shopExpire.getEditText().setTextColor(getResources().getColor(com.ixsalia.db.R.color.red_color_10500));
            // A time of 0 or less leaves the field untouched, so it keeps whatever it showed
            // before. A positive time is read as epoch milliseconds and formatted with the app's
            // day-format string.
            if (cloudServiceCheck.getExpireTime() > 0) {
                container.shopExpire.setValue(DateUtil.format(new Date(cloudServiceCheck.getExpireTime()), new ThreadLocal<SimpleDateFormat>() {
                    @Override
                    protected SimpleDateFormat initialValue() {
                        return new SimpleDateFormat(RootApplication.getInstance().getString(com.ixsalia.db.R.string.china_date_format_day));
                    }
                }));
            }
            // The renew button passes the current CloudServiceCheck to the fee screen; each
            // refresh replaces the listener with one holding the latest object.
            container.shopExpire.getUnitView().setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                CloudServiceFeeActivity.Companion.start(this,cloudServiceCheck);
            });
        }

    }

    @Override
    public void setCrowdOriented(String crowdOriented) {
        container.businessCategory.crowdLayout.setSelectedValues(crowdOriented);
    }

    @Override
    public void setDistrict(AddressProvider.District district) {
        container.basicInfo.setDistrict(district.getName());
    }

    @Override
    public void setDistrict(String district) {
        container.basicInfo.setDistrict(district);
    }

    @Override
    public void setEmail(String email) {
        container.email.input.getView().setText(email);
    }
    @Override
    public void setRocNo(String rocNo) {
        container.rocNo.input.getView().setText(rocNo);
    }
    @Override
    public void setGstRegNo(String gstRegNo){container.gstRegNo.input.getView().setText(gstRegNo);}

    @Override
    public void setIndustrys(String industrys) {
        container.businessCategory.categoryLayout.setSelectedValues(industrys);
    }

    @Override
    public void setProvince(AddressProvider.Province province) {
        container.basicInfo.setProvince(province.getName());
    }

    @Override
    public void setProvince(String province) {
        container.basicInfo.setProvince(province);
    }

    @Override
    public void setShopName(String shopName) {
        container.basicInfo.shopNameField.input.getView().setText(shopName);
    }

    @Override
    public void setShopType(int shopType) {
        // Radio ids are zero-based and shop types start at 1, so type 2 checks id 1, matching the
        // +1 in initShopType.
        container.basicInfo.shopTypeField.radioGroup.getView().check(shopType - 1);
    }

    @Override
    public void setTel(String tel) {
        container.tel.input.getView().setText(tel);
    }

    /**
     * The holder for the page's views. The InputContainer and panel fields are created with their
     * layout ids up front, and cloudAuth and shopExpire are looked up directly in bind.
     */
    public static class ShopInfoContainer extends ViewContainer<ViewGroup> {
        public ShopCategoryBlock businessCategory = new ShopCategoryBlock(R.id.layout_business_category);
        public InputContainer tel = new InputContainer(R.id.layout_tel);
        public InputContainer email = new InputContainer(R.id.layout_email);
        public InputContainer rocNo = new InputContainer(R.id.layout_roc_no);
        public InputContainer gstRegNo = new InputContainer(R.id.layout_gst_reg_no);
        LayoutLeftTextRightTextWithArrow cloudAuth;
        public ShopInfoPanel basicInfo = new ShopInfoPanel(R.id.layout_basic_info);
        LayoutLeftTextRightEditTextWithUnit shopExpire;

        public ShopInfoContainer(int id) {
            super(id);
        }

        @Override
        public void bind(View container) {
            // Runs the base binding first because root, used on the next lines, is only available
            // after it.
            super.bind(container);
            cloudAuth = root.findViewById(R.id.basic_shop_auth);
            shopExpire = root.findViewById(R.id.basic_shop_expire);
        }
    }
}
