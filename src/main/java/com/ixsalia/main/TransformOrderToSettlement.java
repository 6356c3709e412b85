/*
 * Turns a taken order into a saved settlement record. The constructor copies amounts, fees, tax
 * data and the member from the order and splits meal sets into component lines. setTableID and
 * setTotalAmount may be chained before startOrderAsyncTask, which runs SettlementAsyncTask. In the
 * background the task refreshes the member, builds a PosActivitySettementEntity, saves it inside a
 * database transaction and tries to sync it to the server; it queues the record for a later sync
 * when the network is down or the sync throws. Back on the main thread it shows the error text on
 * failure or calls the SettlementCallback on success.
 */
package com.ixsalia.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.callback.SettlementCallback;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.db.entity.DbInfoEntity;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.product.AttributeRuleDao;
import com.ixsalia.db.sync.SyncHelper;
import com.ixsalia.doc.DatabaseSession;
import com.ixsalia.doc.SettlementUtil;
import com.ixsalia.entity.TakeOrderEntity;
import com.ixsalia.entity.TakeOutProductEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.member.report.MemberChargeDetailRecord;
import com.ixsalia.order.entity.OrderEntity;
import com.ixsalia.product.models.ProductExistenceChecker;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.network.response.NetworkResponse2;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class TransformOrderToSettlement {

    private OrderEntity order;
    private Context mActivity;
    private int commitType;

    /**  电子单号 */
    private String orderNo;
    /** 支付方式列表 */
    private ArrayList<PosActivityPayTypeItem> payTypeItems;
    public boolean isSaleOrder;

    /** 订单账单 */
    private ArrayList<PosActivityProductEntity> productData;
    /**  已收金额 （营业额） */
    private double recevied;
    /**  外卖费用  */
    private double deliverAmount;
    /** 餐具费用  */
    private double dishwareAmount;
    /** 服务费用  */
    private double serviceChargeAmount;
    /** 餐具费用基准金额 */
    public double dishwareBaseAmount;
    /** 配送费用基准金额 */
    private double deliverBaseAmount;

    /** 餐具费用税收类型名称 */
    public String dishwareTaxName;
    /** 外卖费用税收类型名称 */
    private String deliverTaxName;
    /** 服务费用税收类型名称 */
    private String serviceTaxName;
    /** 账单号 */
    private String billNumber;
    /** 手机客户信息 */
    VipEntity vipEntity;
    /** 手机优惠活动 */
    private String discountMessage;
    /** 折扣券折扣金额 */
    private double discountAmount;
    /** 手机单总税收 */
    private Map<Long, TaxInSettementEntity> taxOfSettement;

    /** 优惠率（百分比）*/
    private double discount;
    private String headerText;
    /** 线上电子单id */
    private String sRefNo;
    /**
     * Stays 0 unless setTableID is called. It becomes the entity's tableNumbers string, so the
     * default gives "0".
     */
    private long tableID = 0;
    /**
     * Passed straight to receivedAmount. It stays -1 when setTotalAmount is not called before the
     * task starts.
     */
    private double totalAmount = -1;

    public TransformOrderToSettlement(Context context, TakeOrderEntity takeOrder, int commitType, ArrayList<PosActivityPayTypeItem> payTypeItems, boolean isSaleOrder, String headerText, SettlementCallback callBack) {
        this.mCallBack = callBack;
        this.mActivity = context;
        // An empty order number is replaced by a new one built from the current time; a non-empty
        // one is kept.
        this.orderNo = TextUtils.isEmpty(takeOrder.getOrderNo()) ? PosActivitySettlementModel.buildOrderNo(true, new Date())
                : takeOrder.getOrderNo();
        this.commitType = commitType;
        this.payTypeItems = payTypeItems;
        this.isSaleOrder = isSaleOrder;
        this.headerText = headerText;
        this.sRefNo = takeOrder.getId();
        // This is the same list object as the order's, so the meal-set expansion below also
        // changes the order's product list.
        this.productData = takeOrder.productList;
        // Must run before putMeal2List, which passes this setting to each meal-set component line
        // it creates.
        this.attributeRuleSetting = new AttributeRuleDao().query(new AttributeRuleDao.AttributeRuleFilter()).getSetting();
        putMeal2List(productData);
        // recevied starts at 0, so this just sets it to the order's product amount.
        this.recevied = this.recevied + takeOrder.productAmount;
        this.deliverAmount = takeOrder.getDeliverAmount();                  //获取订单外卖费
        this.dishwareAmount = takeOrder.getDishwareAmount();                //订单餐具费
        this.serviceChargeAmount = takeOrder.serviceAmount;                 //订单服务费
        this.dishwareBaseAmount = takeOrder.dishwareBaseAmount;             //订单餐具费基准金额
        this.deliverBaseAmount = takeOrder.deliverBaseAmount;               //订单外卖费基准金额
        this.dishwareTaxName = takeOrder.dishwareTaxName;                   //订单餐具费税收类型名称
        this.deliverTaxName = takeOrder.deliverTaxName;                     //订单外卖费税收类型名称
        this.serviceTaxName = takeOrder.serviceTaxName;                     //订单服务费税收类型名称
        this.billNumber = takeOrder.getBillNumber();                        //获取账单号
        this.vipEntity = takeOrder.getVipEntity();                          //会员信息
        this.discountMessage = takeOrder.getDiscountMessage();              //优惠活动信息
        this.discountAmount = StringUtil.parseDouble(takeOrder.getDiscountAmount());            //获取手机单优惠券折扣金额
        this.taxOfSettement = takeOrder.getTaxOfSettement();                //获取结算单总税收情况信息
        // Percent of the product amount left after rebates and the coupon discount. For example,
        // productAmount 100, rebates 10 and discount amount 5 give (100 - 10 - 5) / 100 * 100 =
        // 85. A product amount of 0 gives NaN or infinity under floating-point division.
        this.discount = (takeOrder.productAmount - takeOrder.getRebates() - StringUtil.parseDouble(takeOrder.getDiscountAmount()))
                / takeOrder.productAmount * 100;                            //计算优惠率
    }

    /** 把套餐内商品拆开放入集合内 */
    private void putMeal2List(ArrayList<PosActivityProductEntity> productEntityArrayList) {
        // Builds a new list and then writes it back into the same list object, so every line keeps
        // its order and each meal set is followed by its component products. For example, a meal
        // set with quantity 2 holding 3 products becomes 4 entries, and the 3 new lines each get
        // sales volume 2.
        ArrayList<PosActivityProductEntity> result = new ArrayList<>();
        for (int k = 0; k < productEntityArrayList.size(); k++) {
            PosActivityProductEntity ppe = productEntityArrayList.get(k);
            // The sales volume is set from the quantity before calculationValueAmount runs on the
            // line.
            ppe.setSalesVolumes(ppe.getQuantity());
            ppe.calculationValueAmount();
            result.add(ppe);
            // Only category 2 lines that are TakeOutProductEntity instances are expanded. Other
            // lines pass through unchanged apart from the sales volume set above.
            if (productEntityArrayList.get(k).getCategory() == 2
                    && ppe instanceof TakeOutProductEntity) {
                List<ProductEntity> list = ((TakeOutProductEntity) ppe).getMealSetEntity().getProductListOfMealSet();
                for (ProductEntity productEntity : list) {
                    // Component lines get the parent's quantity as their sales volume but do not
                    // run calculationValueAmount.
                    PosActivityProductEntity ppe2 = new PosActivityProductEntity(productEntity, attributeRuleSetting);
                    ppe2.setSalesVolumes(ppe.getQuantity());
                    result.add(ppe2);
                }
            }
        }

        productEntityArrayList.clear();
        productEntityArrayList.addAll(result);

    }

    public TransformOrderToSettlement setTableID(long tableID) {
        this.tableID = tableID;
        return this;
    }

    public TransformOrderToSettlement setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }

    private SettlementCallback mCallBack;

    public void startOrderAsyncTask() {
        // Each call runs the task on a newly created cached thread pool, so it does not wait
        // behind tasks on the default serial AsyncTask executor.
        new SettlementAsyncTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    private AttributePriceRuleSetting attributeRuleSetting;

    private class SettlementAsyncTask extends AsyncTask<Void, Void, NetworkResponse2<PosActivitySettementEntity>> {

        @Override
        protected NetworkResponse2<PosActivitySettementEntity> doInBackground(Void... params) {
            // A member with a positive ID is reloaded: from the multi-shop record in multi-shop
            // mode, otherwise from the local member table. The reloaded value replaces vipEntity
            // and is what the settlement uses.
            if (vipEntity != null && vipEntity.ID > 0) {
                IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(RootApplication.getInstance());
                if (ixsaliaPreferenceManager.isMultipleShopMode()) {
                    String belongShopID = vipEntity.belongShopID + "";
                    String vipNO = vipEntity.ID + "";
                    vipEntity = MemberChargeDetailRecord.getMultipleShopVip(vipNO, belongShopID);
                } else {
                    VipDao vipDao = new VipDao(RootApplication.getInstance());
                    vipEntity = vipDao.getVipById(vipEntity.ID + "");
                    vipDao.close();
                }
                ixsaliaPreferenceManager.close();
            }

            // productData already holds the expanded meal-set lines, and recevied is the order's
            // product amount.
            PosActivitySettementEntity entity = new PosActivitySettementEntity(isSaleOrder, productData, recevied);
            entity.orderNo = orderNo;

            // Only commit type -1 sets order source 1 and copies the table, reference, fee, bill,
            // discount and tax fields. Other commit types leave those fields at the entity's own
            // values.
            if (-1 == commitType) {
                entity.orderSource = 1;
                entity.headerText = headerText;
                entity.tableNumbers = tableID + "";
                entity.sRefNo = sRefNo;
                entity.deliverAmount = deliverAmount;
                entity.dishwareAmount = dishwareAmount;
                entity.dishwareBaseAmount = dishwareBaseAmount;
                entity.deliverBaseAmount = deliverBaseAmount;
                entity.dishwareTaxName = dishwareTaxName;
                entity.deliverTaxName = deliverTaxName;
                entity.setServiceChargeTaxName(serviceTaxName);
                entity.setAmountServiceCharge(serviceChargeAmount);
                entity.billNumber = billNumber;
                entity.discountAmount = discountAmount;
                entity.discountMessage = discountMessage;
                // The tax map is copied into a new HashMap, so the entity gets its own map.
                entity.setTaxOfSettement(new HashMap<>(taxOfSettement));
            }
            for (PosActivityPayTypeItem payTypeItem : payTypeItems) {
                entity.payTypeList.add(payTypeItem);
            }
            entity.vipEntity = vipEntity;
            entity.isNeedUpdateVip = false;
            entity.receivedAmount = totalAmount;
            DbInfoEntity dbInfoEntity = null;
            boolean synchronizationSucceed = false;

            // The settle call writes to this session's database, so the transaction opened on it
            // covers the saved record.
            DatabaseSession databaseSession = SettlementUtil.INSTANCE.getSettingEntity();
            databaseSession.setProductChecker(ProductExistenceChecker.instance);
            SQLiteDatabase db = databaseSession.getDatabase();
            // The transaction is marked successful before the network sync. If the sync then
            // throws, the saved record is still committed and is queued for later sync.
            try {
                db.beginTransaction();
                DbInfoEntity savedEntity = SettlementUtil.INSTANCE.settle(entity, databaseSession);
                db.setTransactionSuccessful();
                NetworkResponse2<DbInfoEntity> response;

                // 有网络时同步结算记录到服务器
                if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                    // 网络不可用
                    response = new NetworkResponse2<>(new NetworkResponse3(false, 666666, ""), savedEntity);
                    synchronizationSucceed = false;
                } else {
                    // This is set before the sync call. It records that the network was available,
                    // unless the sync call throws.
                    synchronizationSucceed = true;
                    try {
                        response = PosActivitySettlementModel.syncDbInfoEntity(orderNo, savedEntity, true, false);
                    } catch (Exception syncException) {
                        syncException.printStackTrace();
                        response = new NetworkResponse2<>(new NetworkResponse3(false, 666666, ""), savedEntity);
                        synchronizationSucceed = false;
                    }
                }

                // Code 666666 is the code this method builds both for no network and for a sync
                // that throws. Only a failed response with that code leaves a record to queue.
                if (!response.getResponse().isSuccess() && response.getResponse().getCode() == 666666) {
                    dbInfoEntity = response.getData();
                    TrackLogger.INSTANCE.log("加入队列", entity.orderNo);
                }
                // Success is reported once the record is saved, whatever the sync result.
                return new NetworkResponse2<>(new NetworkResponse3(true, 0, ""), entity);
            } catch (Exception e) {
                e.printStackTrace();
                // A throw from settle skips setTransactionSuccessful, so endTransaction rolls the
                // save back. dbInfoEntity stays null, nothing is queued, and the exception message
                // becomes the toast text.
                return new NetworkResponse2<>(new NetworkResponse3(false, 0, e.getMessage()), entity);
            } finally {
                // Runs before either return value reaches the caller. Queuing happens only after
                // the transaction ends, so a queued record has already been committed.
                db.endTransaction();
                if (dbInfoEntity != null) {
                    SyncHelper.INSTANCE.addToSyncQueue(dbInfoEntity, false, synchronizationSucceed);
                }
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse2<PosActivitySettementEntity> response2) {
            AppLogger.INSTANCE.info("onClick", "onPostExecute 生成记录。。。。");
            // On failure only the message is shown, and the callback is not called.
            if (!response2.getResponse().isSuccess()) {
                /**
                 * 生成记录失败，弹出提示
                 */
                ToastUtil.INSTANCE.showToast(response2.getResponse().getMessage());
                return;
            }

            if (mCallBack != null) {
                try {
                    // On success the callback gets an empty string and null. A JSONException it
                    // throws is only printed.
                    mCallBack.onResult("", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
