package com.ixsalia.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppConfig;
import com.ixsalia.db.IxsaliaSettings;
import com.ixsalia.db.constants.EventTracker;
import com.ixsalia.db.dao.MemberRankDao;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.PushMessageEntity;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.order.entity.OrderEntity;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.help.NewsLoader;
import com.ixsalia.pos.hold.HoldSoundPlayer;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.industry.setting.SettingRedDotHelper;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.print.PrinterSelection;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.Printer;
import com.ixsalia.print.monitor.PrintMonitor;
import com.ixsalia.print.monitor.PrintMonitorCenter;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.product.barcode.BarcodeDbHelper;
import com.ixsalia.product.barcode.BarcodeDbPath;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.ServiceUtils;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.log.Logger;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售界面
 */
public class PosActivity extends ActivityRoot implements ProductListView
{
    private int nPage = 0;
    private String sBarcode = "";
    private boolean isConfirm = false;

    private Context mContext;
    private boolean bQueryProductFinish;
    private PrintMonitor monitor;
    private WaitingDialog mWaitingDialog;
    private String threadNameLast;
    private ArrayList<PrinterSelection> mSelections;
    private PopupWindow popupWindow;
    private View vip_l;
    private View llOpenCashBox;
    private boolean hasOpenBoxAuthPermission = false;
    private View product_body_c;
    private RelativeLayout settlementButton;
    private View searchResult;
    private SelectedProductAdapter selectedAdapter;
    private View product_delete_button;
    private ProductQueryPanel posActivityProductQuery;
    private ScanKeyBoardPopupWindow scanKeyBoardPopWindow;

    ScanClearEditText et_search;

    private void customerSelectError(){
        String displayPort = RootApplication.getIxsaliaPreferenceManager().getCustomerDisplayPort();
        // The reminder only shows when a customer display port is set. Only confirming clears the
        // port. Cancel and neutral keep it.
        if(!StringUtil.isEmpty(displayPort)){
            ConfirmDialog dialog = new ConfirmDialog(this, 3, new ConfirmDialog.ConfirmCallback(){

                @Override
                public void onCancel() {

                }
                @Override
                public void onNeutral() {

                }

                @Override
                public void onConfirm() {
                    // 将配置清空
                    RootApplication.getIxsaliaPreferenceManager().setCustomerDisplayPort("");
                }
            });
            dialog.setTitle(com.ixsalia.db.R.string.important_reminder_title);
            dialog.setMessage("检测到软件因客显端口设置错误异常退出，登录后请注意设置正确客显参数，若您不清楚本机器的客显端口号，请联系客服。");
            dialog.setConfirmText(getString(com.ixsalia.db.R.string.go_to_handler));
            dialog.show();
        }
    }

    private void deleteProduct() {
        // An open item is closed before the delete button is clicked.
        if (selectedAdapter.hasOpenItem()) {
            selectedAdapter.closeOpenItem();
        }
        product_delete_button.performClick();
    }

    private void getNewsCount() {
        long lastNewsTime = getIxsaliaPreferenceManager().getLastNewsTime();
        // The handler receives the news count as a String in msg.obj and parses it to an int.
        NewsLoader loader = new NewsLoader(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String newsCount = (String) msg.obj;
                int count = StringUtil.toInt(newsCount);
                setLatestNews(count);
            }
        });
        loader.loadNewsSince(lastNewsTime);
    }

    /**
     * 从条码库查询当前条码对应的商品名称，并交给条码处理器
     */
    private synchronized void getData(String threadName) {
        // The helper is closed before the message is built, so the handler only gets plain
        // strings.
        BarcodeDbHelper dbHelper = new BarcodeDbHelper(this, BarcodeDbPath.getDirectory(this) + "barcode.db", R.raw.barcode);
        String barcodeName = dbHelper.findByBarcode(sBarcode);
        dbHelper.close();
        Message msg = new Message();
        ArrayList<HashMap<String, String>> productData = new ArrayList<HashMap<String, String>>();
        msg.what = 1;
        // The handler receives what = 1 with obj = {barcode, name from the barcode library}.
        msg.obj = new String[]{sBarcode, barcodeName};
        // The lookup result is only delivered while the waiting dialog is still up and this is the
        // latest lookup thread. Results of superseded or cancelled lookups are dropped.
        if (getWaitingDialog().isShowing() && threadName.equals(threadNameLast)) {
            barcodeHandler.sendMessage(msg);
        }
    }

    private WaitingDialog getWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog(this);
            mWaitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A dismiss before the query has finished counts as a cancel, and the barcode
                    // input and settle area are reset. The flag is cleared on every dismiss so the
                    // next query starts unfinished.
                    if (!bQueryProductFinish) {
                        isConfirm = false;
                        initialBarcodeEditText();
                        updateSettleRL();
                    }
                    bQueryProductFinish = false;
                }
            });
        }
        return mWaitingDialog;
    }

    /**
     * 生成无码商品
     *
     * @param price 商品价格
     */
    private ProductEntity getProduct(String price) {
        return getProduct(0L, getString(com.ixsalia.vip.R.string.pos_product_no_name),
                getString(com.ixsalia.db.R.string.pos_no_barcode), price);
    }

    private ArrayList<ProductEntity> getProductsForOperation(ProductEntity productEntity) {

        // A product with no parent (id <= 0) is used alone. Otherwise all products under its
        // parent are used.
        if (productEntity.getProductParentID() <= 0) {
            ArrayList<ProductEntity> productInfo = new ArrayList<>();
            productInfo.add(productEntity);
            return productInfo;
        } else {
            ArrayList<ProductEntity> productInfo = getProductInfoByParentId(true, String.valueOf(productEntity.getProductParentID()), true);
            if (productInfo == null) {
                productInfo = new ArrayList<>();
            }
            // If the parent lookup finds nothing, the product itself is still returned, so the
            // list is never empty.
            if (productInfo == null || productInfo.isEmpty()){
                productInfo.add(productEntity);
            }
            return productInfo;
        }
    }


    /**
     * 根据条形码取商品详情，条码扫描枪
     */
    private ArrayList<ProductEntity> getProductInfoByBarcode() {
        RetailProductBusinessModel productModel = new RetailProductBusinessModel(this);
        ArrayList<ProductEntity> productInfo = productModel.queryByBarcode(sBarcode, 10, nPage, true);
        if(productInfo == null || productInfo.isEmpty()) {
            //当完全匹配查询不到结果时，则根据条码模糊查询。
            productInfo = productModel.queryByBarcodeLike("%"+sBarcode+"%", 10, nPage, true);
        }
        productModel.close();
        // nPage advances on every call, including after a fuzzy fallback. Repeated calls walk
        // through successive pages of 10.
        nPage++;// 页面增加
        return productInfo;
    }
    /**
     * 根据父节点查找商品信息
     *
     * @param sId 父节点编号
     */
    private ArrayList<ProductEntity> getProductInfoByParentId(String sId) {
        return getProductInfoByParentId(false, sId);
    }

    /**
     * 按电子秤条码格式解析商品编码、重量和金额
     */
    @SuppressLint("LongLogTag")
    private PosActivityProductEntity getProductInfoByScaleCode(String scaleCode) {
        Log.e("getProductInfoByScaleCode", scaleCode);
        String format = IxsaliaSettings.getInstance().getScaleBarcodeFormat();
        RetailProductBusinessModel productModel = new RetailProductBusinessModel(this);
        // The scale format string marks each field by a letter: "s" for product code, "z" for
        // weight, "e" for amount. Each field is cut from the first to the last index of its
        // letter, so the letters of one field must be contiguous and line up with the scanned
        // code.
        String productCode = scaleCode.substring(format.indexOf("s"), format.lastIndexOf("s") + 1);
        boolean hasWeight = format.contains("z");
        boolean hasAmount = format.contains("e");
        // A code field of exactly "00000" is only treated as a no-code item when the format
        // carries an amount. That amount then becomes the item's price.
        if ("00000".equals(productCode) && hasAmount) {
            // Leading zeros are stripped, then the digits are scaled by the configured decimals.
            // For example, "01250" with 2 amount decimals gives 1250 / 100 = 12.5. An all-zero
            // field becomes empty and counts as 0.0.
            String amount = scaleCode.substring(format.indexOf("e"), format.lastIndexOf("e") + 1).replaceFirst("^0*", "");
            return createPosActivityProductEntity(getProduct(String.valueOf(TextUtils.isEmpty(amount) ? 0.0
                    : CommonUtil.parseDouble((CharSequence) amount) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleAmountDecimals()))));
        }
        // An unknown code returns null, so callers must handle a null result.
        ProductEntity productEntity = productModel.queryByScaleCode(productCode);
        productModel.close();
        PosActivityProductEntity posProduct = null;
        if (productEntity != null) {
            posProduct = createPosActivityProductEntity(productEntity);
            if (hasWeight) {
                double weight = CommonUtil.parseDouble((CharSequence) scaleCode.substring(format.indexOf("z"), format.lastIndexOf("z") + 1)
                        .replaceFirst("^0*", "")) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleWeightDecimals());
                if (hasAmount) {
                    double amount = CommonUtil.parseDouble((CharSequence) scaleCode.substring(format.indexOf("e"), format.lastIndexOf("e") + 1)
                            .replaceFirst("^0*", "")) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleAmountDecimals());
                    // The unit price is derived from the label, e.g. amount 12.5 / weight 0.5 =
                    // 25. The label's amount is kept as the line amount instead of being
                    // recomputed from the rounded price.
                    double price = CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(amount / weight, true, false));
                    posProduct.setOldSalesPrice(price);
                    posProduct.setSalesPrice(price);
                    posProduct.setSalesVolumes(CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(weight, false, false, 3)));
                    posProduct.setAmount(amount);
                    posProduct.calculationValueAmount(true);
                    posProduct.setPriceType(0);
                } else {
                    posProduct.setSalesVolumes(CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(weight, false, false)));
                    posProduct.calculationValueAmount();
                }
            } else {
                double amount = CommonUtil.parseDouble((CharSequence) scaleCode.substring(format.indexOf("e"), format.lastIndexOf("e") + 1)
                        .replaceFirst("^0*", "")) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleAmountDecimals());
                // With only an amount on the label, quantity = amount / price, e.g. 12.5 / 25 =
                // 0.5, rounded to 3 places. A zero price falls back to a quantity of 1.
                posProduct.setSalesVolumes(CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(posProduct.getPrice() == 0.0 ? 1.0
                        : amount / posProduct.getPrice(), false, false, 3)));
                posProduct.setAmount(amount);
                posProduct.setScaleCodeAmountProduct(true);
                posProduct.calculationValueAmount();
            }
        }
        return posProduct;
    }

    /**
     * 修改挂单
     *
     * @param pendingOrder
     */
    private void editPendingOrder(PendingOrder pendingOrder) {
        OrderEntity orderEntity = createPendingOrder(selectedAdapter.getPendingProducts());
        // 修改操作只会而且必须针对数据库已存在的主订单进行
        PendingOrder storeOld = pendingOrder;
        boolean result = true;
        PendingOrderDao dao = new PendingOrderDao(mContext);
        // 再次获取数据库中的挂单
        storeOld = (PendingOrder) dao.getOrder(storeOld.header.id);
        if (storeOld == null) {
            ToastUtil.instance.showToast(this, getString(R.string.pos_hold_order_fail));
            return;
        }
        // 更新订单
        OrderGroup orderGroup = dao.createOrderGroup(pendingOrder, orderEntity.details);
        dao.saveOrderGroup(orderGroup);
        // 如果有商品订单
        if (orderGroup.items.size() != 0) {
            result = dao.updateOrder(orderGroup, storeOld);
        }
        dao.close();
        if (!result) {
            ToastUtil.instance.showToast(this, getString(R.string.pos_hold_order_fail));
        } else {
            sendHoldOrder(false);
            setVipToSettlement(null, true);
            ToastUtil.instance.showToast(getActivity(), getString(R.string.pos_hold_success));
            // Sound and receipt printing only happen when the held order has items.
            if (orderGroup.items.size() != 0) {
                HoldSoundPlayer.getInstance(this).play();
            }
            selectedAdapter.clearList(true);// 清空订单条目

            final PrintMonitorCenter printMonitor = PrintMonitorCenter.getInstance();
            // 挂单打印小票
            if (orderGroup.items.size() != 0) {
                PrintOrderContext printOrderContext = new PrintOrderContext(pendingOrder.header, orderGroup, pendingOrder.getPrintInfo());
                PrintManager manager = PrintManager.INSTANCE;
                ArrayList<PrintContent> printContent = ReceiptPrintModel.getInstance(this).getPrintContents(printOrderContext);
                for (PrintJob printJob : ReceiptPrintModel.getInstance(this).createPrintJobs(printContent)) {
                    printJob.addListener(new PrintJob.StatusListener() {
                        @Override
                        public void onStatusChange(PrintJob printJob, int oldStatus) {
                            // 5：打印失败
                            if (printJob.getStatus() == 5) {
                                // The failure toast is posted to the main thread, since the status
                                // callback is not assumed to run there.
                                PrintTableUtil.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.instance.showToast(getActivity(), getActivity().getString(com.ixsalia.vip.R.string.printer_notify_receipt_print_failed));
                                    }
                                });
                            }
                            // The monitor is told of every status change, not only failures.
                            printMonitor.onJobUpdated(printJob);
                        }
                    });
                    manager.print(printJob);
                }
            }
        }
    }

    /**
     * 解析并显示推送消息
     */
    private void getChannelMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        try {
            // A malformed array throws before any message is shown. Entries that are not objects
            // are skipped.
            JSONArray jsonArray = new JSONArray(message);
            List<PushMessageEntity> newInfos = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    PushMessageEntity messageInfo = PushMessageEntity.parseJson(jsonObject.toString());
                    newInfos.add(messageInfo);
                }
            }
            for (final PushMessageEntity push : newInfos) {
                showOneMessage(push);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(17)
    private Display getPresentationDisplay() {
        // Presentation displays need API 17. On older systems, or when no live-video route or
        // display is selected, null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MediaRouter mediaRouter = (MediaRouter) ServiceUtils.getSystemServiceCompat(this, Context.MEDIA_ROUTER_SERVICE);
            MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (route != null) {
                Display presentationDisplay = route.getPresentationDisplay();
                if (presentationDisplay != null) {
                    return presentationDisplay;
                }
            }
        }
        return null;
    }

    private Printer findSelectedPrinter(String name) {
        // Matches by printer identifier. Returns null when no selection matches.
        for (PrinterSelection selection : mSelections) {
            if (name.equals(selection.getPrinter().getIdentifier())) {
                return PrintManager.INSTANCE.getPrinter(selection.getPrinter());
            }
        }
        return null;
    }

    private void freeReturn() {
        EventTracker.track(this, "退货模式");

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Flips between sale and return mode based on the settle button's current selection state.
        changeSalesOrder(!settlementButton.isSelected(), true);
    }

    private void handleEnterKeyEvent(KeyEvent event){
        // Only key-up triggers a search, so each press of Enter searches once.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            searchBarcodeInput();
        }
    }

    /**
     * 按键处理
     */
    private void handleOtherKeyEvent(KeyEvent event){
        // All shortcuts act on key-up only, so holding a key does not repeat the action.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    selectUp();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    selectDown();
                    break;
                case KeyEvent.KEYCODE_ESCAPE:// esc
                    // Esc first closes visible search results. Only when none are shown does it go
                    // to the system home, and only in launcher mode.
                    if (searchResult.getVisibility()== View.VISIBLE) {
                        toggleTopView(false);
                    } else if(AppConfig.getInstance().isLauncherMode()){
                        jumpSystemHome();
                    }
                    break;
                case KeyEvent.KEYCODE_FORWARD_DEL:// delete
                    deleteProduct();
                    break;
                case KeyEvent.KEYCODE_F1:// 修改数量
                    if (hasSelectProduct()) {
                        changProductNum(false);
                    }
                    break;
                case KeyEvent.KEYCODE_F2:// 修改价格
                    if (hasSelectProduct()) {
                        changProductPrice();
                    }
                    break;
                case KeyEvent.KEYCODE_F6:// 添加会员
                    vip_l.performClick();
                    break;
                case KeyEvent.KEYCODE_F12:// 钱箱
                    // The cash box shortcut is ignored without the open-box permission.
                    if (hasOpenBoxAuthPermission) {
                        llOpenCashBox.performClick();
                    }
                    break;
            }
        }
    }

    private boolean hasSelectProduct() {
        // An empty selection shows a prompt and blocks the F1 and F2 edits.
        if (selectedAdapter.getSelectedProducts().size() == 0) {
            CommonUtil.showToast(R.string.pos_select_item);
            return false;
        }
        return true;
    }

    private void dismissScanKeyBoardPopWindow(int keyCode) {
        Logger.instance.log("KeyBoard", keyCode + "");
        // No popup work is done once the activity is finishing.
        if (isFinishing())
            return;
        if (scanKeyBoardPopWindow != null && scanKeyBoardPopWindow.isShowing()) {
            // The scan hint is restored when the scan keyboard closes.
            et_search.setHint(R.string.pos_input_hint_barcode_first_letter);
            scanKeyBoardPopWindow.dismiss();
            toggleBarcode(keyCode, false);
        }
    }

    //隐藏商品查询面板
    private void hideQueryProductView() {
        if (posActivityProductQuery != null && posActivityProductQuery.isShowing()) {
            posActivityProductQuery.hidePanel();
            product_body_c.setVisibility(View.VISIBLE);
        }
    }

    private MemberRankDiscount getMemberRankDiscount(long memberId) {
        // The DAO is closed right after the single read.
        MemberRankDao memberRankDiscount = new MemberRankDao(this);
        MemberRankDiscount _memberRankDiscount = memberRankDiscount.getRankDiscount(memberId);
        memberRankDiscount.close();
        return _memberRankDiscount;
    }

    // 查询优惠券码
    @SuppressLint("CheckResult")
    private void getSmsCouponCode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // If putting the shop id fails, the request is still sent with an empty object.
            String shopId = RootApplication.getIxsaliaPreferenceManager().getShopId();
            jsonObject.put("shop_id", shopId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs on an io scheduler and the response is handled on the Android main
        // thread.
        io.reactivex.q.a((Callable<HttpResult>) () ->
                ApiClient.instance.post(jsonObject.toString(), ApiUrls.instance.getSmsCouponCodeUrl(), 1)
        ).b(io.reactivex.i0.b.b()).a(io.reactivex.android.c.a.a()).b((io.reactivex.d0.g_2<HttpResult>) response -> {
            if (response.isSuccess()) {
                Object json = response.getData();
                ArrayList<HashMap<String, Object>> items = JsonParser.parseList(json);
                if (items != null && !items.isEmpty() && items.get(0).containsKey("couponCode")) {
                    // The red dot for "100017" is only added if it has not been confirmed yet. The
                    // settings dot is refreshed either way.
                    SettingRedDotHelper.checkRedDot("100017", confirmed -> {
                        if (!confirmed) SettingRedDotHelper.addRedDot("100017");
                    });
                    initSettingsDot();
                }
            }
        });
    }
    private boolean hasExpiredOrders(JSONObject local, JSONObject remote, String key) throws JSONException {
        JSONObject localPayOrderIds = null;
        if (local.has(key)) {
            try {
                // A malformed entry is logged and treated like a missing one.
                localPayOrderIds = local.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject remotePayOrderIds = null;
        if (remote.has(key)) {
            try {
                remotePayOrderIds = remote.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Set<Long> same = intersectOrders(localPayOrderIds, remotePayOrderIds, false);
        Set<Long> expired = intersectOrders(localPayOrderIds, remotePayOrderIds, true);

        // Returns true when either set from intersectOrders is non-empty. A missing or non-object
        // key passes null for that side.
        return same.size() > 0 || expired.size() > 0;
    }

}
