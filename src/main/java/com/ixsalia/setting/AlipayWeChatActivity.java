/*
 * Edits which collection method (QR code, barcode or accounting) applies to either Alipay or
 * WeChat, chosen per launch by the SETTING_ALIPAY extra. onCreate reads that extra and two
 * resource switches, then initView binds the views and calls setAlipay or setWeChat. Those fill
 * account details from preferences and show the stored method through setAlipayType or
 * setWecharType. The pending choice lives as an Integer tag on the payType TextView. isChanged and
 * save compare that tag with LQKConfiguration, and save writes it back. A picker activity returns
 * new codes through onActivityResult, and leaving with a pending change raises a save-or-discard
 * dialog.
 */
package com.ixsalia.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsalia.binding.BindingWechatHelp;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.pos.BindingAlipayHelp;
import com.ixsalia.pos.PayTypeSelectSpecific;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.StringUtil;

public class AlipayWeChatActivity extends ActivityRoot{
	/**
	 * Views from activity_alipay_we_chat, bound in initView and filled by setAlipay or setWeChat.
	 */
	private View pay_type_l,account_l;
	private TextView payType, account, account_merchantName, account_username,account_bankcard,tv_payType;
	private View v_payType_icon;
    
    /**
     * True when this launch edits Alipay; an absent extra means WeChat.
     */
    private boolean isAliPay;
    /**
     * Resource switches that decide which branch isChanged and save take.
     */
    private boolean hasAlipay;
    private boolean hasWechart;
    
    private Context mContext;
    /**
     * Request codes that tell onActivityResult which picker returned, so the result goes to the
     * matching type setter.
     */
    private final int selectAlipayType = 1;
	private final int selectWecharType = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewSetCustomTitle(R.layout.activity_alipay_we_chat);
		setTitleTextView(R.string.pos_paytype_title);
		mContext = this;
		
		//读取设置项，分别表示此次启动是设置支付宝还是微信的收款信息
		isAliPay = getIntent().getBooleanExtra("SETTING_ALIPAY", false);//默认设定为微信
		// Both switches are read before initView, since nothing later reloads them.
		hasAlipay = getResources().getBoolean(com.ixsalia.db.R.bool.pos_switch_alipay);
		hasWechart = getResources().getBoolean(com.ixsalia.db.R.bool.pos_switch_wechar);

		// The submit button saves only on a real change. It then calls ActivityRoot's finish
		// directly so the overridden finish below does not run its change check again.
		setTitleTextViewRight(com.ixsalia.db.R.string.auth_submitButton, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackViewHelper.trackViewOnClick(v);
				if (isChanged()) {
					save();
				}
				AlipayWeChatActivity.super.finish();
			}
		});

		// Must run after isAliPay is read, because it picks the Alipay or WeChat branch from it.
		initView();
	}

	/**
	 * Every close path that reaches this finish is checked for unsaved changes. The dialog
	 * callbacks call super.finish to avoid re-entering this check, and cancel leaves the screen
	 * open.
	 */
	@Override
	public void finish() {
		if(isChanged()){
			ConfirmDialog dialog = new ConfirmDialog(this, 1, new ConfirmDialog.ConfirmCallback() {
				@Override
				public void onDiscard() {
					AlipayWeChatActivity.super.finish();
				}
				@Override
				public void onSave() {
					save();
					AlipayWeChatActivity.super.finish();
				}
				@Override
				public void onCancel() {
				}
			});
			dialog.setTitle(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
			dialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
			dialog.setConfirmText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure));
			dialog.setCancelText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel));
			dialog.show();
		}else {
			super.finish();
		}
	}
	/**
	 * Once this returns, the payType tag is always set, because both branches end by calling a
	 * type setter. isChanged, save and the picker listeners unbox that tag and depend on this.
	 */
	private void initView(){
		account_l = findViewById(R.id.alipay_account_l);
		account = (TextView)account_l.findViewById(R.id.tv_account);
		account_merchantName = (TextView)account_l.findViewById(R.id.tv_account_merchantName);
		account_username = (TextView)account_l.findViewById(R.id.tv_account_username);
		account_bankcard = (TextView)account_l.findViewById(R.id.tv_account_bankcard);
		payType = (TextView)findViewById(R.id.alipay_type);
		v_payType_icon = findViewById(R.id.v_payType_icon);
		pay_type_l = findViewById(R.id.alipay_type_l);
		tv_payType = (TextView)findViewById(R.id.tv_payType);

		if (isAliPay) {
			setAlipay();
		} else {
			setWeChat();
		}
	}
	
	/**
	 * The Alipay comparison needs both hasAlipay and isAliPay; otherwise, if hasWechart is set,
	 * the WeChat status is compared. For example, a tag of 1 against a stored Alipay status of 0
	 * returns true. With both switches off it returns false.
	 */
	private boolean isChanged(){
		if(hasAlipay && isAliPay){
			//判断与之前保存的支付方式是否相同
			int payType = LQKConfiguration.getInstance().getAlipayAuthStatus();
			if( ((Integer)this.payType.getTag()) != payType ){
				return  true;
			}
			
		}else if(hasWechart){
			int payType = LQKConfiguration.getInstance().getWechatAuthStatus();
			if( ((Integer)this.payType.getTag()) != payType ){
				return  true;
			}
		}
		
		return false;
	}
	
	/**
	 * Mirrors isChanged branch for branch. It writes the tag only when it differs from the stored
	 * status, using setAlipayPayType or setWechatPayType.
	 */
	private void save(){
		boolean isChanged = false;
		if(hasAlipay && isAliPay){
			int payType = (Integer)this.payType.getTag();
			//判断与之前保存的支付方式是否相同
			if( payType != LQKConfiguration.getInstance().getAlipayAuthStatus() ){
				isChanged = true;
				LQKConfiguration.getInstance().setAlipayPayType(payType);
			}
		}else if(hasWechart){
			int payType = (Integer)this.payType.getTag();
			//判断与之前保存的支付方式是否相同
			if( payType != LQKConfiguration.getInstance().getWechatAuthStatus() ){
				isChanged = true;
				LQKConfiguration.getInstance().setWechatPayType(payType);
			}
		}
		
		// The broadcast fires only after an actual write, so receivers reload payment types only
		// when something changed.
		if(isChanged) sendBroadcast(new Intent("pos_activity_change_data_paytype"));
	}
	
	/**
	 * Any null preference value leaves its TextView as the layout set it, except the account
	 * field, which shows the not-bound text. The name is masked with "*" and the card with "****"
	 * through StringUtil.
	 */
	private void setAlipay(){
		v_payType_icon.setBackground(getResources().getDrawable(R.drawable.pos_paytype_icon_alipay));
		tv_payType.setText(getResources().getString(com.ixsalia.vip.R.string.pos_paytype_alipay));
		account_l.setOnClickListener(new ActivityStartClickListener(this, BindingAlipayHelp.class));
		String account_text = getIxsaliaPreferenceManager().getAlipayAccount(), 
				merchantName = getIxsaliaPreferenceManager().getMerchantName(),
				username = getIxsaliaPreferenceManager().getUsername(),
				bankCard = getIxsaliaPreferenceManager().getBankCard();
		if (account_text==null) {
			account.setText(com.ixsalia.wallet.R.string.pos_paytype_binding_no);
		}else {
			account.setText(account_text);
		}
		if (merchantName!=null) {
			account_merchantName.setText(merchantName);
		}
		if (username!=null) {
			account_username.setText(StringUtil.maskName(username, "*"));
		}
		if(bankCard!=null){
			account_bankcard.setText(StringUtil.maskSensitive(bankCard,"****"));
		}
		// The picker receives the current code and isAlipay=true, and its answer comes back under
		// selectAlipayType.
		pay_type_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackViewHelper.trackViewOnClick(v);
				Intent intent = new Intent(mContext, PayTypeSelectSpecific.class);
				intent.putExtra("code", ((Integer)payType.getTag()).intValue());
				intent.putExtra("isAlipay", true);
				startActivityForResult(intent, selectAlipayType);
			}
		});
		setItemTitleView(R.id.alipay_title_view, getResources().getColor(R.color.alipay_color_blue));
		
		//获取支付宝支付方式，并显示在界面上
		setAlipayType(LQKConfiguration.getInstance().getAlipayAuthStatus());
    }
    /**
     * Codes 0, 1 and 2 map to QR code, barcode and accounting labels. Any other code shows an
     * empty label but is still stored as the tag, so comparisons use the raw number.
     */
    private void setAlipayType(int payType){
    	String typeName = "";
    	switch (payType) {
    	case 0:// 支付宝二维码
    		typeName = getString(R.string.pos_paytype_alipay_qrcode);
    		break;
    	case 1:// 支付宝条码
    		typeName = getString(R.string.pos_paytype_alipay_barcode);
    		break;
    	case 2:// 支付宝记账
    		typeName = getString(R.string.pos_paytype_alipay_accounting);
    		break;

    	default:
    		break;
    	}
    	this.payType.setText(typeName);
    	this.payType.setTag(payType);
    }

	private void setWeChat() {
		v_payType_icon.setBackground(getResources().getDrawable(R.drawable.pos_paytype_icon_wechat));
		tv_payType.setText(getResources().getString(com.ixsalia.vip.R.string.pos_paytype_wechat));
		account_l.setOnClickListener(new ActivityStartClickListener(this, BindingWechatHelp.class));
		String wechatAccount = getIxsaliaPreferenceManager().getWechatAccount(),
				merchantName = getIxsaliaPreferenceManager().getMerchantName(),
				username = getIxsaliaPreferenceManager().getUsername(),
				bankCard = getIxsaliaPreferenceManager().getBankCard();
		if (wechatAccount == null) {
			account.setText(com.ixsalia.wallet.R.string.pos_paytype_binding_no);
		} else {
			account.setText(wechatAccount);
		}
		if (merchantName != null) {
			account_merchantName.setText(merchantName);
		}
		if (username != null) {
			account_username.setText(StringUtil.maskName(username, "*"));
		}
		if (bankCard != null) {
			account_bankcard.setText(StringUtil.maskSensitive(bankCard,"****"));
		}
		pay_type_l.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackViewHelper.trackViewOnClick(v);
				Intent intent = new Intent(mContext, PayTypeSelectSpecific.class);
				intent.putExtra("code", ((Integer)payType.getTag()).intValue());
				intent.putExtra("isAlipay", false);
				startActivityForResult(intent, selectWecharType);
			}
		});
		setItemTitleView(R.id.alipay_title_view, getResources().getColor(R.color.wexin_color_green));
		
		//获取微信支付方式，并显示在界面上
		setWecharType(LQKConfiguration.getInstance().getWechatAuthStatus());
	}
	
	/**
	 * WeChat codes are 5 (barcode), 8 (QR code) and 7 (accounting). An unknown code gives an empty
	 * label while the tag still keeps it.
	 */
	private void setWecharType(int payType){
		String typeName = "";
		switch (payType) {
		case 5:// 微信条码
			typeName = getString(R.string.pos_paytype_wechat_barcode);
			break;
		case 8:// 微信二维码
			typeName = getString(R.string.pos_paytype_wechat_qrcode);
			break;
		case 7:// 微信记账
			typeName = getString(R.string.pos_paytype_wechat_accounting);
			break;
		}
		this.payType.setText(typeName);
		this.payType.setTag(payType);
	}
	/**
	 * Recolors the title background only when it is a GradientDrawable. Callers pass a resolved
	 * color value from getColor, which goes straight to setColor.
	 */
	private void setItemTitleView(int bgViewId, int colorId){
		Drawable drawable = findViewById(bgViewId).getBackground();
		if(drawable!=null && drawable instanceof GradientDrawable)
			((GradientDrawable)drawable).setColor(colorId);
	}
	/**
	 * Any result other than RESULT_OK, such as backing out of the picker, keeps the current
	 * choice. A missing "code" extra falls back to 2 for Alipay or 7 for WeChat, both accounting.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_OK)return;
		switch (requestCode) {
		case selectAlipayType:
			setAlipayType(data.getIntExtra("code", 2));
			break;
		case selectWecharType:
			setWecharType(data.getIntExtra("code", 7));
			break;
		}
	}
}
