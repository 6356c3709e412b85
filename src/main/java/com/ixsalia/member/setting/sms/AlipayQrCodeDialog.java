/*
 * Shows a full-screen dialog that charges for an SMS purchase by fetching an Alipay QR code and
 * drawing it. The constructor wires the views, writes the payable amount, then calls
 * generateQrCode, which posts the order on an io scheduler thread and reports back through one
 * Message to the handler field. The handler then either reveals the QR image or shows a toast. The
 * handler is a field initializer, so it already exists when the constructor body calls
 * generateQrCode. Only a 10000 reply hides the spinner; every other outcome leaves the spinner
 * showing and the image hidden.
 */
package com.ixsalia.member.setting.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.payment.R;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ProgressBarCircularIndeterminate;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.QrCodeUtil;
import com.ixsalia.util.common.NumberFormatUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.json.JsonParser;

import java.util.Date;
import java.util.HashMap;

public class AlipayQrCodeDialog extends BaseDialog {
    /**
     * Kept for string lookups and for the network check made on the background thread.
     */
    private Context context;

    private TextView actualPayView;
    private TextView titleView;
    private TextView cancelView;
    private ProgressBarCircularIndeterminate progressBar;
    private ImageView qrCodeView;

    public AlipayQrCodeDialog(Context context, String amountString, String quantityString, String discountPriceString) {
        super(context, R.layout.qrcode_pay_dialog, R.style.dialog_fullscreenTranslucent);
        this.context = context;
        initViews();

        // 显示实收
        double discountPrice = Double.valueOf(amountString) - Double.valueOf(discountPriceString);
        // The same formatted text is both displayed and later sent as total_amount, so the request
        // carries exactly what the user sees.
        String money = NumberFormatUtil.INSTANCE.formatAmount(discountPrice, false);
        showActualPayText(money, discountPriceString);

        // 取消按钮
        setCancelListener();

        // 生成二维码
        generateQrCode(money, quantityString);
    }

    /**
     * Builds an HTML string where %1$s takes the payable money and %2$s the discount, both in red.
     * String.format runs before Html.fromHtml so the values land inside the font tags; because the
     * resource text passes through String.format, a literal percent sign in it would have to be
     * written as %%.
     */
    private void showActualPayText(String money, String discountPriceString) {
        String text = context.getString(R.string.dual_screen_alipay_qrcode_actual_pay);
        text += "<font color=\"#df554a\">%1$s</font>" + context.getString(R.string.money_unit);
        text += "<font color=\"#df554a\">(" + context.getString(R.string.reduce) + "%2$s" + context.getString(R.string.money_unit) + ")</font>";
        actualPayView.setText(Html.fromHtml(String.format(text, money, discountPriceString)));

    }

    /**
     * Encodes the text into a 300 by 300 bitmap. A RuntimeException from encoding is only logged,
     * so the already visible image view is left without a new bitmap.
     */
    private void showQrCode(String qrCode) {
        try {
            Bitmap qrcode = QrCodeUtil.encodeQrBitmap(qrCode, 300, 300);
            qrCodeView.setImageBitmap(qrcode);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * contentView comes from BaseDialog. These lookups must run before setCancelListener and
     * generateQrCode, which dereference the fields.
     */
    private void initViews() {
        actualPayView = contentView.findViewById(R.id.tv_pay_actual);
        titleView = contentView.findViewById(R.id.title);
        titleView.setText(R.string.alipay_scan_qrcode);
        cancelView = contentView.findViewById(R.id.tv_cancel);
        progressBar = contentView.findViewById(R.id.ivPreProgress);
        qrCodeView = findViewById(R.id.iv_qrcode);
    }

    /**
     * The click is reported to TrackViewHelper before the dialog closes. Nothing cancels the
     * background request, so it may still deliver a message to the handler afterwards.
     */
    private void setCancelListener() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                dismiss();
            }
        });
    }

    /**
     * Each call shows the spinner, hides the image and starts a new request with a fresh order
     * number. The background task sends one message: -1 for no network or a "-1" reply, 4 for an
     * empty reply, a null map or an unrecognised code, and 10000, 40004, 40002 or 40001 with the
     * parsed map as obj.
     */
    public void generateQrCode(final String amount, final String quantity) {
        progressBar.setVisibility(View.VISIBLE);
        qrCodeView.setVisibility(View.GONE);

        io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> {
            // The message is obtained once and sent once on whichever branch is taken, since a
            // sent Message must not be reused.
            final Message msg = handler.obtainMessage();
            final boolean hasNetWork = NetworkUtil.isNetworkAvailable(context);
            if (!hasNetWork) {
                msg.what = -1;
                handler.sendMessage(msg);
                return;
            }
            // CommonUtil.createOrderNo with the current date gives each request its own
            // out_trade_no.
            final String out_trade_no = CommonUtil.createOrderNo(true, new Date());
            String subject = context.getString(R.string.nus_noti_title);
            HashMap<String, String> map_payMessage = new HashMap<>();
            map_payMessage.put("out_trade_no", out_trade_no);
            map_payMessage.put("subject", subject);
            map_payMessage.put("total_amount", amount);
            map_payMessage.put("type", "ALIPAY_SMS");
            map_payMessage.put("quantity", quantity);
            map_payMessage.put("shop_id", RootApplication.getDbHelper().getShopId());
            // Runs synchronously on the io thread. An empty string is treated as a request error
            // and "-1" as the service being unusable.
            String result = HttpRequestUtils.post(ServerConfig.ApiUrls.getSmsQrCodePayUrl(), context, map_payMessage);
            // 请求出错
            if ("".equals(result)) {
                msg.what = 4;
                handler.sendMessage(msg);
            } else {
                if ("-1".equals(result)) {
                    msg.what = -1;
                    handler.sendMessage(msg);
                    return;
                }

                HashMap<String, Object> map = JsonParser.parseToMap(result);
                // The code is compared through String.valueOf, so it matches whether the parser
                // stored it as a string or as any value whose text is "10000".
                if (map != null && map.get("code") != null && "10000".equals(String.valueOf(map.get("code")))) {
                    msg.what = 10000;
                    msg.obj = map;
                    handler.sendMessage(msg);
                }
                else if ((map != null && map.get("code") != null && "40004".equals(String.valueOf(map.get("code"))))) {
                    msg.what = 40004;
                    msg.obj = map;
                    handler.sendMessage(msg);
                }
                else if ((map != null && map.get("code") != null && "40002".equals(String.valueOf(map.get("code"))))) {
                    msg.what = 40002;
                    msg.obj = map;
                    handler.sendMessage(msg);
                }
                else if ((map != null && map.get("code") != null && "40001".equals(String.valueOf(map.get("code"))))) {
                    msg.what = 40001;
                    msg.obj = map;
                    handler.sendMessage(msg);
                } else {
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Built with the no-argument Handler constructor, so handleMessage runs on the looper of the
     * thread that constructed the dialog rather than on the io thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 4:
                    // 查询服务器出现问题
                    ToastUtil.instance.showToast(R.string.pos_query_server_is_error);
                    break;
                case 2:
                    ToastUtil.instance.showMessage("请保证非折扣金额金额处于0.01~100000000之间");
                    break;
                case 1:
                    ToastUtil.instance.showMessage("请保证折扣金额金额处于0.01~100000000之间");
                    break;
                case 0:
                    ToastUtil.instance.showToast(R.string.pos_alipay_AMOUNT_IS_OUT_RANG);
                    break;
                case -1:
                    // 无法正常使用
                    ToastUtil.instance.showToast(R.string.pos_can_not_use_normally);
                    break;
                // Only this case swaps the spinner for the image; the map's qr_code text is what
                // gets encoded.
                case 10000:
                    progressBar.setVisibility(View.GONE);
                    qrCodeView.setVisibility(View.VISIBLE);
                    HashMap<String, Object> hashMap_code_url = (HashMap<String, Object>) msg.obj;
                    String qrCode = (String) hashMap_code_url.get("qr_code");
                    showQrCode(qrCode);
                    break;
                case 10003:
                    HashMap<String, Object> hashMap_code_suberr = (HashMap<String, Object>) msg.obj;
                    ToastUtil.instance.showMessage("" + hashMap_code_suberr.get("sub_msg"));
                    break;
                case 40004:
                    HashMap<String, Object> hashMap_code = (HashMap<String, Object>) msg.obj;
                    // SYSTEM_ERROR gets a fixed server-failure toast. Any other sub_code shows the
                    // server's sub_msg. With no sub_code, the error field is checked for
                    // ILLEGAL_PARTNER and ILLEGAL_SIGN, and anything else shows nothing.
                    if (("SYSTEM_ERROR".equals(hashMap_code.get("sub_code"))) && hashMap_code.get("sub_code") != null) {
                        // 支付宝接口调用失败
                        ToastUtil.instance.showToast(R.string.pos_upgrade_server_process_fail);
                    } else {
                        if (hashMap_code.get("sub_code") != null) {
                            ToastUtil.instance.showMessage("" + hashMap_code.get("sub_msg"));
                        } else if (("ILLEGAL_PARTNER").equals(String.valueOf(hashMap_code.get("error")))) {
                            ToastUtil.instance.showMessage("pid不正确,请联系客服");
                        } else if (("ILLEGAL_SIGN").equals(String.valueOf(hashMap_code.get("error")))) {
                            ToastUtil.instance.showMessage("key不正确,请联系客服");
                        }
                    }
                    break;
                // 40002 and 40001 both show sub_msg as text; String.valueOf turns a missing
                // sub_msg into "null".
                case 40002:
                    HashMap<String, Object> hashMap_code_sub_msg = (HashMap<String, Object>) msg.obj;
                    String sub_msg = String.valueOf(hashMap_code_sub_msg.get("sub_msg"));
                    ToastUtil.instance.showMessage(sub_msg);
                    break;
                case 40001:
                    HashMap<String, Object> hashMap_code_sub = (HashMap<String, Object>) msg.obj;
                    String sub_message = String.valueOf(hashMap_code_sub.get("sub_msg"));
                    ToastUtil.instance.showMessage(sub_message);
                    break;
                default:
                    break;
            }
        }

        ;
    };
}
