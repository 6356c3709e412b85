/*
 * Holds the shop info being edited and moves it between local storage, the server and a
 * ShopInfoDisplay. load picks the source. With is_ShowingIndustry off and a network, loadShopInfo
 * starts a ShopInfoSyncTask whose handler message fills the view from server or local data;
 * otherwise local data fills it at once. Setters edit the shared shopInfo object, and the address
 * setters keep province, city and district consistent by choosing default lower levels. validate
 * checks the required fields in order and save writes shopInfo through ShopDataStore; load must
 * run first, since the other methods use the shopInfo, view and disposable it sets up.
 */
package com.ixsalia.pos.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixsalia.cloudservicefee.entity.CloudServiceCheck;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.models.AddressProvider;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.R;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.JsonUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ShopInfoPresenter {
    Context context;
    ShopInfoDisplay view;

    /**
     * Created lazily by showProgress and reused afterwards.
     */
    WaitingDialog progressDialog = null;
    /**
     * The working copy every setter edits; it stays null until load or the handler message assigns
     * it, so setters called earlier throw.
     */
    ShopDataStore.ShopInfo shopInfo;
    Handler handler;
    private CompositeDisposable cloudRequest;
    /**
     * Current address selection as provider objects; fillView sets them from the stored names and
     * the address setters replace them.
     */
    AddressProvider.Province province;
    AddressProvider.City city;
    AddressProvider.District district;
    /**
     * Chosen on the initial settings' last page: 1 before the meal, 2 after it, -1 while none is
     * chosen. It is kept for the session only and is not part of the stored shop info.
     */
    int settleApproach = -1;

    public ShopInfoPresenter(Context context) {
        this.context = context;
    }
    /**
     * Does nothing while shopInfo is null. Each address level is looked up by its stored name
     * under the level above it: a match sends the provider object to the view and allows the next
     * lookup, while a miss sends the raw string. Example: a stored province absent from the table
     * shows as plain text, and the city is then not looked up here.
     */
    private void fillView(ShopInfoDisplay view) {
        if (shopInfo != null) {
            view.setShopName(shopInfo.shopName);
            view.setShopType(shopInfo.shopType);
            view.setCrowdOriented(shopInfo.crowdOriented);
            view.setIndustrys(shopInfo.industry);
            province = AddressProvider.getInstance(context).getCountry().getProvinces().get(shopInfo.province);
            if (province != null) {
                view.setProvince(province);
                city = province.getCities().get(shopInfo.city);
            } else {
                view.setProvince(shopInfo.province);
            }

            if (city != null) {
                view.setCity(city);
                district = city.getDistricts().get(shopInfo.district);
            } else {
                view.setCity(shopInfo.city);
            }

            if (district != null) {
                view.setDistrict(district);
            } else {
                view.setDistrict(shopInfo.district);
            }

            view.setDetailedAddress(shopInfo.detailedAddress);
            view.setTel(shopInfo.tel);
            view.setRocNo(shopInfo.rocNo);
            view.setGstRegNo(shopInfo.gstRegNo);
            view.setEmail(shopInfo.email);
        }
    }

    public ShopInfoDisplay getView() {
        return view;
    }

    public void setView(ShopInfoDisplay view) {
        this.view = view;
    }

    /**
     * Rejects null or empty names without touching shopInfo; unlike the *2 setters it does not
     * update the view.
     */
    public boolean setShopName(String shopName) {
        if (TextUtils.isEmpty(shopName)) {
            return false;
        }
        shopInfo.shopName=shopName;
        return true;
    }

    /**
     * Requires province, city, district and shopInfo to be non-null. It copies the three names
     * into shopInfo and then refreshes all three levels in the view.
     */
    private void updateAddressFields() {
        shopInfo.province= province.getName();
        shopInfo.city= city.getName();
        shopInfo.district= district.getName();
        view.setProvince(province);
        view.setCity(city);
        view.setDistrict(district);
    }

    /**
     * Stores and shows only types that ShopType.isValid accepts; validate separately treats 0 as
     * no type chosen.
     */
    public boolean setShopType2(int shopType) {
        if (!ShopDataStore.ShopType.isValid(shopType)) {
            return false;
        }
        shopInfo.shopType=shopType;
        getView().setShopType(shopType);
        return true;
    }

    /**
     * Rejects values StringUtil.isNull flags, then stores the value and updates the view;
     * setCrowdOriented below stores without either step.
     */
    public boolean setCrowdOriented2(String crowdOriented) {
        if (StringUtil.isNull(crowdOriented)) {
            return false;
        }
        shopInfo.crowdOriented=crowdOriented;
        getView().setCrowdOriented(crowdOriented);
        return true;
    }

    public AddressProvider.City getCity() {
        return city;
    }

    public AddressProvider.Province getProvince() {

        return province;
    }

    public AddressProvider.District getDistrict() {
        return district;
    }

    public int getShopType() {
        return shopInfo.shopType;
    }

    /**
     * Unlike setIndustrys2, an empty selection is stored too, so a check made afterwards sees it.
     */
    public void setIndustryTypes(String industrys) {
        shopInfo.industry = industrys;
    }

    public String getIndustryTypes() {
        return shopInfo.industry;
    }

    /**
     * Unlike setCrowdOriented2, an empty selection is stored too.
     */
    public void setCrowdOriented(String crowdOriented) {
        shopInfo.crowdOriented = crowdOriented;
    }

    public String getCrowdOriented() {
        return shopInfo.crowdOriented;
    }

    public void selectSettleApproach(int settleApproach) {
        this.settleApproach = settleApproach;
    }

    public int getSettleApproach() {
        return settleApproach;
    }

    /**
     * Choosing a province resets the lower levels to the province's default city and the first
     * district in that city's map iteration, and next() assumes at least one district exists.
     * Returns false on null and leaves the current selection unchanged.
     */
    public boolean setProvince(AddressProvider.Province province) {
        if (province == null) {
            return false;
        }
        this.province = province;
        city = this.province.getDefaultCity();
        district = city.getDistricts().entrySet().iterator().next().getValue();
        updateAddressFields();
        return true;
    }

    /**
     * Keeps the province and resets the district to the first entry of the new city's map, so all
     * three levels stay consistent.
     */
    public boolean setCity(AddressProvider.City city) {
        if (city == null) {
            return false;
        }
        this.city = city;
        district = this.city.getDistricts().entrySet().iterator().next().getValue();
        updateAddressFields();
        return true;
    }

    /**
     * Changes only the district; the province and city stay as chosen.
     */
    public boolean setDistrict(AddressProvider.District district) {
        if (district == null) {
            return false;
        }
        this.district = district;
        updateAddressFields();
        return true;
    }

    /**
     * No checks: any value, including null or empty, is stored and true is returned; setRocNo,
     * setTel and setEmail behave the same way.
     */
    public boolean setGstRegNo(String gstRegNo) {

        shopInfo.gstRegNo = gstRegNo;
        return true;
    }

    public boolean setRocNo(String rocNo) {
        shopInfo.rocNo = rocNo;
        return true;
    }
    /**
     * Empty text is rejected, so clearing the field keeps the previous detailed address in
     * shopInfo.
     */
    public boolean setDetailedAddress(String str) {
        if(TextUtils.isEmpty(str)){
            return false;
        }
        shopInfo.detailedAddress = str;
        return true;
    }

    public boolean setIndustrys2(String industrys) {
        if(StringUtil.isNull(industrys)){
            return false;
        }
        shopInfo.industry= industrys;
        getView().setIndustrys(industrys);
        return true;
    }

    public boolean setTel(String tel) {
        shopInfo.tel = tel;
        return true;
    }
    public boolean setEmail(String email) {
        shopInfo.email = email;
        return true;
    }

    /**
     * Stops at the first missing field and toasts its message. The order is name, type, crowd,
     * industry, then province, city, district and detailed address unless AppSettings makes the
     * address optional. Example: a shop with a name but type 0 gets the shop-type message and
     * false, and the later fields are not checked.
     */
    public boolean validate() {
        if(TextUtils.isEmpty(shopInfo.shopName)){
            ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.shop_name_null);
            return false;
        }
        if(shopInfo.shopType==0){
            ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.shop_type_null);
            return false;
        }
        if(StringUtil.isNull(shopInfo.crowdOriented)){
            ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.crowd_oriented_null);
            return false;
        }
        if(StringUtil.isNull(shopInfo.industry)){
            ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.shop_industry_null);
            return false;
        }
        if(!AppSettings.getInstance().isAddressOptional()) {
            if (TextUtils.isEmpty(shopInfo.province)) {
                ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.shop_province_null);
                return false;
            }
            if (TextUtils.isEmpty(shopInfo.city)) {
                ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.shop_city_null);
                return false;
            }
            if (TextUtils.isEmpty(shopInfo.district)) {
                ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.shop_district_null);
                return false;
            }
            if (TextUtils.isEmpty(shopInfo.detailedAddress)) {
                ToastUtil.instance.showToast(context, com.ixsalia.rhodolite.R.string.shop_detailed_address_null);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the working copy through a fresh ShopDataStore and returns its result; save checks
     * nothing, so validate comes first.
     */
    public boolean save() {
        return new ShopDataStore(context).saveShopInfo(shopInfo);
    }

    /**
     * Creates the dialog on first use, not cancellable by touching outside it; later calls only
     * show it again if it is hidden.
     */
    void showProgress() {
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            progressDialog = new WaitingDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }
    public void load(ShopInfoDisplay view){
        setView(view);
        // A new CompositeDisposable replaces the old one on each load; loadCloudService and
        // cancelRequest both depend on it.
        cloudRequest = new CompositeDisposable();
        ShopDataStore store = new ShopDataStore(context);
        // With is_ShowingIndustry true the server is never asked; without a network the local copy
        // is used.
        if (!context.getResources().getBoolean(R.bool.is_ShowingIndustry)) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                loadShopInfo(store, view);
            } else {
                shopInfo = store.getShopInfo();
                fillView(view);
            }
        }else{
            shopInfo = store.getShopInfo();
            fillView(view);
        }
    }
    void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the stored shop info again and compares it with equals, so the answer depends on
     * ShopInfo.equals covering the edited fields.
     */
    public boolean isChanged() {
        ShopDataStore.ShopInfo storedShopInfo=new ShopDataStore(context).getShopInfo();
        return !shopInfo.equals(storedShopInfo);
    }
    /**
     * After disposal, the CompositeDisposable also disposes anything added later, so
     * loadCloudService has no effect until load creates a new one.
     */
    public void cancelRequest() {
        cloudRequest.dispose();
    }
    public void loadCloudService() {
        // Posts an empty parameter map to the cloud service check URL on an io thread and handles
        // the answer on the main thread. On success the response message is parsed as
        // CloudServiceCheck JSON for the view; on failure the message is toasted; errors are only
        // printed.
        cloudRequest.add(Observable.fromCallable((Callable<NetworkResponse3>) () -> {
            HashMap<String, Object> params = new HashMap<>();

            NetworkRequester r = new NetworkRequester();
            return r.post(r.buildParams((Map) params), ApiUrls.instance.cloudServiceCheckUrl(), 1);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<NetworkResponse3>)(response) -> {
            if (response.isSuccess()) {
                CloudServiceCheck check= JsonUtil.fromJson(response.getMessage(), CloudServiceCheck.class);
                view.setCloudService(check);
            } else {
                ToastUtil.instance.showToast(response.getMessage());
            }
        }, (Consumer<Throwable>) (Throwable::printStackTrace)));
    }

    public void loadShopInfo(final ShopDataStore store, final ShopInfoDisplay view) {
        // new Handler() binds to the calling thread's Looper, so loadShopInfo must run on a looper
        // thread, and messages are handled on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Shop info returned by the server
                    case 1:
                        try {
                            JSONObject json = new JSONObject((String) msg.obj);
                            // arg1 carries the shop id that ShopInfoSyncTask parsed to int; it is
                            // turned back into a string for parseShopInfo.
                            String shopId = String.valueOf(msg.arg1);

                            // A parse failure falls back to the locally stored shop info, and the
                            // progress dialog still closes.
                            shopInfo = store.parseShopInfo(json, shopId);
                            fillView(view);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            shopInfo = store.getShopInfo();
                            fillView(view);
                        }
                        break;
                    // Fall back to the locally stored shop info
                    case 2:
                        shopInfo = store.getShopInfo();
                        fillView(view);
                        break;
                }

                // Runs after every message, including any other what value, so the dialog closes
                // whatever came back.
                dismissProgress();
            }
        };
        // The dialog is shown after the worker starts, but the handler runs on this same thread,
        // so its dismiss cannot run until this method has returned and the show has happened.
        new ShopInfoSyncTask(context).checkShopInfo(handler);
        showProgress();
    }

}
