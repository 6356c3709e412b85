/*
 * Talks to the shop info endpoints from background threads. syncShopInfo sends the locally stored
 * shop to the report URL. When the network is up and is_ShowingIndustry is off, it also uploads
 * the fields as JSON and toasts a save failure on the main thread. checkShopInfo queries the
 * server for the shop and reports through the caller's Handler, using the one Message this
 * instance holds.
 */
package com.ixsalia.pos.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.R;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.json.JsonParser;

import java.util.HashMap;

import org.json.JSONObject;

public class ShopInfoSyncTask {
	private Context context;
	/**
	 * Obtained once per instance and sent by checkShopInfo, so each check needs a new
	 * ShopInfoSyncTask, as ShopInfoPresenter creates.
	 */
	private Message message = Message.obtain();

	public ShopInfoSyncTask(Context context) {
		this.context = context;
	}

	public void syncShopInfo() {
		new Thread() {

			@Override
			public void run() {
				ShopDataStore.ShopInfo shopDatas = new ShopDataStore(context).getShopInfo();
				// Nothing is sent when no shop info is stored.
				if(shopDatas==null){
					return;
				}
				HashMap<String, String> params1 = new HashMap<String, String>();
				params1.put("id", shopDatas.id + "");
				params1.put("name", shopDatas.shopName);
				// The four address parts are joined with no separator: province A, city B,
				// district C and detail D send "ABCD", and a null part is added as the text
				// "null".
				params1.put("address", shopDatas.province + shopDatas.city + shopDatas.district + shopDatas.detailedAddress);
				// This report is posted before the network check below and regardless of its
				// outcome.
				HttpRequestUtils.post(ApiUrls.instance.getShopReportUrl(),
						context, params1);
				if (NetworkUtil.isNetworkAvailable(context)) {
					boolean isShowingIndustry = context.getResources().getBoolean(R.bool.is_ShowingIndustry);
					if (!isShowingIndustry) {
						JSONObject shopInfoJson = new JSONObject();
						IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(context);
						String shopID = preferenceManager.getShopId();
						HashMap<String, String> params = new HashMap<String, String>();
						try {
							// The server's keys differ from the field names: cursine carries the
							// industry, country the province and area the district.
							shopInfoJson.put("shop_name", shopDatas.shopName);
							shopInfoJson.put("cursine", shopDatas.industry);
							shopInfoJson.put("country", shopDatas.province);
							shopInfoJson.put("shop_type", shopDatas.shopType);
							shopInfoJson.put("crowd_oriented", shopDatas.crowdOriented);
							shopInfoJson.put("city", shopDatas.city);
							shopInfoJson.put("area", shopDatas.district);
							shopInfoJson.put("address", shopDatas.detailedAddress);
						} catch (Exception e) {
						}
						// params stays empty; the shop id and JSON body go as separate arguments.
						// An empty response or an empty parsed result both lead to the
						// save-failure toast.
						String result = NetworkUtil.request(preferenceManager,  shopID, params, ApiUrls.instance.getShopInfoUploadUrl(), shopInfoJson, context);
						if (!TextUtils.isEmpty(result)) {
							String resultData = JsonParser.parse(result, context);
							if (TextUtils.isEmpty(resultData)) {
								PrintTableUtil.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										ToastUtil.instance.showToast(context, context.getString(com.ixsalia.rhodolite.R.string.pos_toast_save_fail));
									}
								});
							}
						} else {
							PrintTableUtil.runOnMainThread(new Runnable() {

								@Override
								public void run() {
									ToastUtil.instance.showToast(context, context.getString(com.ixsalia.rhodolite.R.string.pos_toast_save_fail));
								}
							});
						}
					}
				}
			}
		}.start();
	}

	// Sends what = 1 with the server's shop info, or what = 2 when the local data should be used
	public void checkShopInfo(final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(context);
				String shopID = preferenceManager.getShopId();
				try {
					// When is_ShowingIndustry is true no request is made, and what keeps the
					// obtained message's default of 0, which the presenter's handler skips except
					// for closing the dialog.
					boolean isShowingIndustry = context.getResources().getBoolean(R.bool.is_ShowingIndustry);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("shopid", shopID);
					if (!isShowingIndustry) {
						JSONObject obj = new JSONObject();
                        String result = NetworkUtil.request(preferenceManager, shopID, params, ApiUrls.instance.getShopInfoQueryUrl(), obj, context);

						if (!TextUtils.isEmpty(result)) {
                            String resultData = JsonParser.parse(result, context);

                            if(TextUtils.isEmpty(resultData)){
								message.what = 2;
							}else{
								try {
									JSONObject json = new JSONObject(resultData);
									// getString throws when shop_name is absent, and a blank name
									// also counts as no server data; both cases give what = 2.
									if (StringUtil.isNull(json.getString("shop_name"))) {
										message.what = 2;
									} else {
										message.what = 1;
										// A shop id that is not an integer throws here; the catch
										// below then sets what back to 2.
										message.arg1 = Integer.parseInt(shopID);
										message.obj = json.toString();
									}
								} catch (Exception e) {
									message.what = 2;
								}
							}
						} else {
							message.what = 2;
						}
					}
				} catch (Exception e) {
					message.what = 2;
				}

				// Sent from this worker thread; the Handler delivers it on its own thread.
				handler.sendMessage(message);
			}
		}).start();
	}
}
