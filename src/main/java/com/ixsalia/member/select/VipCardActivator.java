/*
 * Activates a member card on the server without blocking the UI and reports the outcome as a
 * toast. submitVipActivate shows a waiting dialog, runs activateCard on an I/O thread, then on the
 * main thread stores a submitted flag in preferences, hides the dialog and shows the text
 * activateCard left in the shared message field. activateCard builds the request from the card ID
 * and stored shop credentials and turns the reply's "result" value into a boolean and a message.
 */
package com.ixsalia.member.select;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.vip.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class VipCardActivator {
    private WaitingDialog progressDialog;
    private Context context;
    /**
     * Written by activateCard on the worker thread and read afterwards by the main-thread success
     * consumer as the toast text.
     */
    public String message;
   public VipCardActivator(Context context){
        this.context=context;
    }
    /**
     * Performs a synchronous HTTP post, so it runs on the I/O scheduler. Returns true only when
     * "result" is "TRUE". With "FALSE", the server's own message is passed through; for example,
     * {"result":"FALSE","message":"x"} gives false and "x". Any other or missing result, or an
     * empty response, gives the generic failure text.
     */
    private boolean activateCard(VipEntity vipEntity) {
        // Without a network connection no request is sent.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            message = context.getString(R.string.please_check_network);
            return false;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + vipEntity.ID);
        params.put("shop_id", RootApplication.getDbHelper().getShopId());
        params.put("user_name", RootApplication.getDbHelper().getUserName());
        params.put("password", RootApplication.getDbHelper().getPassword());
        params.put("auth_type", "0");
        params.put("version", "1");
        final String response = HttpRequestUtils.post(ServerConfig.instance.getVipActivateUrl(),RootApplication.getInstance().getApplicationContext(), params);
        if (!TextUtils.isEmpty(response)) {
            TrackLogger.INSTANCE.trackInfoLog("会员激活", response + "\r\n" + vipEntity.toString());
            final HashMap<String, Object> result = JsonParser.parseToMap(response);
            // String.valueOf makes the comparison independent of the type the parser produced; the
            // match is case-sensitive.
            if (result.containsKey("result")
                    && "TRUE".equals(String.valueOf(result.get("result")))) {

                message = context.getString(R.string.pos_member_card_activate_success);

                return true;
            } else if (result.containsKey("result")
                    && "FALSE".equals(String.valueOf(result.get("result")))) {

                message = String.valueOf(result.get("message"));

                return false;
            } else {

                message = context.getString(R.string.pos_member_card_activate_fail);
                return false;
            }
        } else {
            // Reached for a null or empty response; null is logged as an empty string.
            TrackLogger.INSTANCE.trackInfoLog("会员激活失败", (response==null? "" : response)  + "\r\n" + vipEntity.toString()+"");
            message = context.getString(R.string.pos_member_card_activate_fail);
            return false;
        }
    }

    /**
     * 提交激活并上传信息
     */
    public void submitVipActivate(VipEntity vipEntity) {
        showProgressDialog(true);
        Observable.fromCallable((Callable<Boolean>)()-> {
            showProgressDialog(true);
            TrackLogger.INSTANCE.trackSyncLogUnconditional("submitVipActivate", "submitVipActivate start");
            return activateCard(vipEntity);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>)result->{
            TrackLogger.INSTANCE.trackSyncLogUnconditional("submitVipActivate", "submitVipActivate end");
            IxsaliaPreferenceManager appPreferenceManager = new IxsaliaPreferenceManager(context);
            appPreferenceManager.setVipActivateSubmitted(true);
            appPreferenceManager.close();
            showProgressDialog(false);
            ToastUtil.INSTANCE.showToast(message);
        },(Consumer<Throwable>)throwable->{
            throwable.printStackTrace();
            showProgressDialog(false);
            ToastUtil.INSTANCE.showToast(context.getString(R.string.pos_member_card_activate_fail));
        }
        );

    }

    /**
     * Creates one non-cancelable dialog on first use and reuses it; showing twice does not stack,
     * and hiding before creation does nothing.
     */
    protected void showProgressDialog(boolean show) {
        if (show) {
            if (null == progressDialog) {
                progressDialog = new WaitingDialog(context);
                progressDialog.setCancelable(false);
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        } else {
            Dialog dialog = progressDialog;
            if (null != dialog)
                dialog.cancel();
        }
    }
}
