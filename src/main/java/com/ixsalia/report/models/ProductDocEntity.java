/*
 * Collects one report document (its header plus its rows) for display, building running totals and
 * a list of item rows as rows are fed in one call at a time. A constructor fixes the header, and
 * then one of the three add methods is called for each row. Each add method signs the quantity by
 * isPositive and updates totalAmount, totalGoodsAmount and the other sums. Rows of transaction
 * type 100060 go into taxEntries; the rest become inner item objects in items. Rows sharing an
 * itemNo are linked through itemsByNo, so the first row must arrive before the rows that reduce
 * it. The getters then format the accumulated totals.
 */
package com.ixsalia.report.models;

import android.text.TextUtils;
import android.text.format.Time;

import androidx.annotation.Nullable;

import com.ixsalia.config.AppSettings;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.infrastructure.R;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductDocEntity {

    public final String orderNo;
    public final int docType;
    public String tableNo;
    public final long createTime;
    public final String timeText;
    public final int sourceType;
    public final String operator;
    /**
     * Sum of each row's lineAmount (addItem, addItemLegacy) or itemAmount (addDiscountedItem),
     * including rows of transaction type 100060 that end up only in taxEntries.
     */
    public double totalAmount;
    @Nullable
    public final String customerName;
    public boolean useItemPrice;
    /**
     * Built from the signed discountRate argument in addItem and addItemLegacy, and from the
     * signed orderDiscountRate in addDiscountedItem; setTotalGoodsAmount replaces the whole sum.
     */
    private double totalGoodsAmount;
    public double totalDiscount;
    private double extraFee;
    private double specialAmount;
    /**
     * Set only through setPayment; addItem and addItemLegacy read it when clearing blank, so
     * calling setPayment before adding rows changes that result.
     */
    private double payment;
    /**
     * inQuantity and outQuantity are filled only for docType 100001 rows of types 100001 or
     * 100015, in addItem and addDiscountedItem; both hold non-negative sums.
     */
    private double inQuantity;
    private double outQuantity;
    public final String billNumber;
    public double otherAmount;
    public String memo;
    public String tag;
    public String note;
    /**
     * Only rows of transaction type 100068 add to it, as flag times productPrice (or flag times
     * price in addDiscountedItem).
     */
    public double totalCount; // 商品原价合计（按原价）
    /**
     * addDiscountedItem overwrites this on every call, so after a run of rows it holds only the
     * last row's amount.
     */
    public double itemAmount; // 商品合计金额（会有折让）
    public boolean isLocked;
    public final ArrayList<ProductDocItemEntity> items = new ArrayList<>();
    public final ArrayList<TaxInSettementEntity> taxEntries = new ArrayList<TaxInSettementEntity>();
    /**
     * Maps an itemNo to the first row of the base type with that number; later rows of the paired
     * type reduce that row's quantity, and the map is never cleared.
     */
    private HashMap<Integer, ProductDocItemEntity> itemsByNo = new HashMap<>();
    /**
     * addItem records the first row's ID here once paired rows bring its quantity to zero or
     * below.
     */
    public ArrayList<Long> removedIds = new ArrayList<>();
    /**
     * Starts true and turns false once any add call meets its condition; nothing sets it back to
     * true.
     */
    private boolean blank = true;
    /**
     * Overwritten by each addItem and addDiscountedItem call; isPositive below is overwritten by
     * every add method, so both describe only the last row added.
     */
    public int decimalPlaces;
    public boolean isPositive;
    public String remark;
    public long sourceId;

    public double spareField2;
    public String guiderName;
    public long guiderUserId;

    public void setSpareField2(double spareField2) {
        this.spareField2 = spareField2;
    }

    public void setGuiderName(String guiderName) {
        this.guiderName = guiderName;
    }

    public void setGuiderUserId(long guiderUserId) {
        this.guiderUserId = guiderUserId;
    }

    public void setSourceId(long sourceId){
        this.sourceId = sourceId;
    }

    public void setRemark(String remark){
        this.remark = remark;
    }

    public double getTotalGoodsAmount() {
        return totalGoodsAmount;
    }

    public String getTotalGoodsAmountStr() {
        return ToastUtil.format(totalGoodsAmount);
    }

    public double getSpecialAmount() {
        return specialAmount;
    }

    /** 抵扣金额（抹零等，流水类型 100045、ID 101 的行） */
    public double getDeductionAmount() {
        return specialAmount;
    }

    public double getPayment() {
        return payment;
    }

    /**
     * Returns a label from string resources followed by a number. With the bill-number-first
     * setting on, it shows billNumber when that is non-empty and orderNo otherwise. With the
     * setting off, it shows orderNo when non-empty and billNumber otherwise.
     */
    public String getDisplayNo() {
        if (AppSettings.getInstance().isBillNumberFirst()) {
            if(this.billNumber != null && this.billNumber.length() != 0) {
                return RootApplication.getInstance().getString(R.string.pos_report_transaction_details_billnumber)+billNumber;
            }
            return RootApplication.getInstance().getString(R.string.pos_report_transaction_details_orderNo)+orderNo;
        }
        if(!TextUtils.isEmpty(orderNo)){
        return RootApplication.getInstance().getString(R.string.pos_report_transaction_details_orderNo)+orderNo;
        }else{
            return RootApplication.getInstance().getString(R.string.pos_report_transaction_details_billnumber)+billNumber;
        }
    }

    /**
     * 订单实付
     *
     * @return 订单实付金额
     */
    public String getPaymentStr() {
        if (ToastUtil.isZero(payment)) {
            // A null return lets the caller leave the paid amount out of the display.
            return null; // 隐藏实付
        }
        return ToastUtil.format(payment);
    }

    /**
     * 实际营业额
     */
    public String getNetAmountStr() {
        // Stays 0 unless useItemPrice is set and the version type is 5. In that case it takes the
        // price of the first item whose getID() is 7 or 8. With totalGoodsAmount 100, payment 20
        // and that price 5, the result is 100 + 20 − 10 = 110.
        double 坏帐金额 = 0;
        if (useItemPrice && LQKVersion.getVersionType() == 5) {
            final List<ProductDocItemEntity> list = CollectionUtil.filter(items, entity -> entity.getID() == 7 || entity.getID() == 8);
            if (list != null && !list.isEmpty()) {
                坏帐金额 += list.get(0).getPrice();
            }
        }
        return ToastUtil.format(totalGoodsAmount + payment - 2 * 坏帐金额);
    }

    public double getTotalCount() {
        return totalCount;
    }


    public boolean isBlank() {
        return blank;
    }

    /**
     * 全部入库
     *
     * @return true 为是 false 为否
     */
    public boolean isOutZero() {
        return ToastUtil.isZero(outQuantity);
    }

    /**
     * 出库完成
     *
     * @return true 全部出库 false 进销不一致 null
     */
    public Boolean getOutStatus() {
        // Three outcomes: true when nothing went out; false when in and out match (in 3, out 3);
        // null otherwise (in 5, out 2).
        if (ToastUtil.isZero(outQuantity)) {
            return true;
        }
        if (ToastUtil.isZero(inQuantity - outQuantity)) {
            return false;
        }
        return null;
    }

    /**
     * timeText is formatted once here from createTime with android.text.format.Time in the
     * device's default time zone, with two spaces between date and time. The counters start at
     * zero.
     */
    public ProductDocEntity(String orderNo, int docType, long createTime, int sourceType, String operator, String customerName, String billnumber, String memo) {
        this.orderNo = orderNo;
        this.docType = docType;
        this.createTime = createTime;
        this.sourceType = sourceType;
        this.operator = operator;
        Time time = new Time();
        time.set(createTime);
        this.timeText = time.format("%Y.%m.%d  %H:%M:%S");
        if (customerName != null) {
            this.customerName = customerName;
        } else {
            this.customerName = null;
        }
        this.specialAmount = 0;
        this.inQuantity = 0;
        this.outQuantity = 0;
        this.billNumber = billnumber;
        this.memo = memo;
    }

    /**
     * Unlike the other constructor, this one takes tableNo and leaves memo null.
     */
    public ProductDocEntity(String orderNo, int docType, String tableNo, long createTime, int sourceType, String operator, String customerName, String billnumber) {
        this.orderNo = orderNo;
        this.docType = docType;
        this.tableNo = tableNo;
        this.createTime = createTime;
        Time time = new Time();
        time.set(createTime);
        this.timeText = time.format("%Y.%m.%d  %H:%M:%S");
        this.sourceType = sourceType;
        this.operator = operator;
        if (customerName != null) {
            this.customerName = customerName;
        } else {
            this.customerName = null;
        }
        this.specialAmount = 0;
        this.billNumber = billnumber;
    }

    /**
     * Pairs rows on docType 100004 with transaction types 100004 and 100005. It keeps no in/out
     * quantities and no removedIds, and adds every non-tax row to items, including 100068 rows.
     */
    public void addItemLegacy(int transacType, boolean isPositive, long ID, String uitem, String unit, double amount, double quantity, double discountRate, double price, int itemNo, long itemBarcode, int numberDecimal, long id, double productPrice, ClothesSizeInfo sizeInfo) {
        int flag = isPositive ? 1 : -1;
        this.isPositive = isPositive;
        quantity *= flag;
        discountRate *= flag;
        double lineAmount;
        //判断是否是营业额 售出商品的折扣额合计没算
        if (transacType == 100045) {
            // For type 100045 the price argument selects the sign rather than giving an amount: 2
            // negates discountRate, 1 keeps it, and any other value gives 0. With isPositive
            // false, discountRate 10 and price 1, discountRate becomes −10 and so does lineAmount.
            if(StringUtil.toDouble(price+"") != 0){
                if(StringUtil.toDouble(price+"") == 2){
                    lineAmount = - discountRate;
                } else if(StringUtil.toDouble(price+"") == 1) {
                    lineAmount = discountRate;
                } else {
                    lineAmount = 0;
                }
            } else {
                lineAmount = 0;
            }
        } else {
            lineAmount = productPrice;
        }
        // discountRate is already signed here and is passed through a format-and-parse round trip
        // before it is summed, so the sum uses the formatted value.
        totalGoodsAmount += ToastUtil.parseAmount(ToastUtil.formatDecimal(discountRate, true, true));

        if (transacType == 100068) {
            totalCount += flag * productPrice;
        }
        this.totalAmount += lineAmount;
        if (blank) {
            if (this.payment != 0 || transacType == 100044 || transacType == 100045 || transacType == 100060) {
                blank = false;
            }
        }

        if (transacType == 100060) {
            // The early return keeps tax rows out of items and itemsByNo, but the totals above
            // have already counted them.
            TaxInSettementEntity entity = new TaxInSettementEntity(0, uitem, 0.0, productPrice, flag * price, lineAmount);
            taxEntries.add(entity);
            return;
        }else if ((transacType == 100045) && ID == 101) {//判断是否是营业额 售出商品的折扣额合计没算
            specialAmount += productPrice;
        }
        ProductDocItemEntity entity = new ProductDocItemEntity(transacType, itemNo, ID, uitem, unit, amount, quantity, itemBarcode, numberDecimal, id, isPositive);
        //加上同一单据相同商品但不同规格的判断
        if (docType == 100004 && (transacType == 100004 || transacType == 100005)) {
            // Only a row of the base type is stored as the first row; a paired row that arrives
            // before any base row is added to items without reducing anything.
            ProductDocItemEntity firstItem = itemsByNo.get(itemNo);
            if (firstItem == null) {
                if (transacType == 100004) {
                    itemsByNo.put(itemNo, entity);
                }
            } else {
                if (transacType == 100005) {
                    firstItem.quantity -= entity.quantity;
                }
            }
        }

        if (LQKVersion.isClothingVersion()) {
            switch (docType) {
                case 100004:
                case 100005:
                case 100047:
                    entity.setClothesSizeInfo(sizeInfo);
                    break;
            }
        }

        items.add(entity);
    }
    /**
     * Same totals logic as addItemLegacy, but pairing is keyed on docType 100001 with types 100001
     * and 100015. It also records removedIds, in/out quantities, the barcode and decimalNum, and
     * keeps 100068 rows out of items.
     */
    public void addItem(
            int transacType,
            boolean isPositive,
            long ID,
            String uitem,
            String unit,
            double amount,
            double quantity,
            double discountRate,
            double price,
            int itemNo,
            long itemBarcode,
            int numberDecimal,
            long id,
            double productPrice,
            ClothesSizeInfo sizeInfo,
            double discount,
            int decimalNum,
            String barcode
    ) {
        this.decimalPlaces = decimalNum;
        int flag = isPositive ? 1 : -1;
        this.isPositive = isPositive;
        quantity *= flag;
        discountRate *= flag;
        double lineAmount;
        //判断是否是营业额 售出商品的折扣额合计没算
        if (transacType == 100045) {
            if(StringUtil.toDouble(price+"") != 0){
            if(StringUtil.toDouble(price+"") == 2){
                lineAmount = - discountRate;
            } else if(StringUtil.toDouble(price+"") == 1) {
                lineAmount = discountRate;
            } else {
                lineAmount = 0;
            }
            } else {
                lineAmount = 0;
            }
        } else {
            lineAmount = productPrice;
        }
        totalGoodsAmount += ToastUtil.parseAmount(ToastUtil.formatDecimal(discountRate, true, true));

        if (transacType == 100068) {
            totalCount += flag * productPrice;
        }
        this.totalAmount += lineAmount;
        if (blank) {
            if (this.payment != 0 || transacType == 100044 || transacType == 100045 || transacType == 100060) {
                blank = false;
            }
        }

        if (transacType == 100060) {
            TaxInSettementEntity entity = new TaxInSettementEntity(0, uitem, 0.0, productPrice, flag * price, lineAmount);
            taxEntries.add(entity);
            return;
        }else if ((transacType == 100045) && ID == 101) {//判断是否是营业额 售出商品的折扣额合计没算
            specialAmount += productPrice;
        }
        ProductDocItemEntity entity = new ProductDocItemEntity(transacType, itemNo, ID, uitem, unit, amount, quantity, itemBarcode, numberDecimal, id, isPositive,discount);
        entity.barcode = StringUtil.isEmpty(barcode) ? "" : barcode;
        entity.numberDecimal = decimalNum;
        //加上同一单据相同商品但不同规格的判断
        if (docType == 100001 && (transacType == 100001 || transacType == 100015)) {
            ProductDocItemEntity firstItem = itemsByNo.get(itemNo);
            if (firstItem == null) {
                if (transacType == 100001) {
                    itemsByNo.put(itemNo, entity);
                }
            } else {
                if (transacType == 100015) {
                    // Both quantities are already signed. A first row of 3 reduced by a paired row
                    // of 3 reaches 0, so its ID goes into removedIds.
                    firstItem.quantity -= entity.quantity;
                    if (firstItem.quantity <= 0) {
                        removedIds.add(firstItem.ID);
                    }
                }

            }
            // A 100001 row counts its signed quantity, and a 100015 row counts the negated one. A
            // 100015 row with isPositive true and quantity 2 gives −2, so outQuantity grows by 2.
            double balance = transacType == 100001 ? entity.quantity : -entity.quantity;
            if (balance > 0)
                inQuantity += balance;
            else
                outQuantity -= balance;
        }

        if (LQKVersion.isClothingVersion()) {
            switch (docType) {
                case 100001:
                case 100015:
                case 100066:
                case 100047:
                    entity.setClothesSizeInfo(sizeInfo);
                    break;
            }
        }
        // Rows of type 100068 have already added to totalCount, so returning here keeps them out
        // of items only.
        if (entity.productTransacType == 100068) {
            return;
        }
        items.add(entity);
    }
    //加上折扣价的判断
    public void addDiscountedItem(int transacType, boolean isPositive, long ID, String uitem,
                               String unit, double amount, double quantity, double price,
                               double productPrice, int itemNo, long itemBarcode, int numberDecimal,
                               double orderDiscountRate, double discountRate, long id, int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        int flag = isPositive ? 1 : -1;
        this.isPositive = isPositive;
        quantity *= flag;
        double lineAmount = amount * quantity;
        totalGoodsAmount += orderDiscountRate * flag;
        if (transacType == 100068) {
            totalCount += flag * price;
        }
        if(transacType == 100045) {
            if(StringUtil.toDouble(productPrice+"") != 0){
            if(StringUtil.toDouble(productPrice+"") == 2){
                lineAmount = -price;
            } else if(StringUtil.toDouble(productPrice+"") == 1) {
                lineAmount = price;
            } else {
                lineAmount = 0;
            }
            } else {
                lineAmount = 0;
            }
        }
        if (transacType == 100001 || transacType == 100015) {
            // Example: flag 1, price 10, discountRate 80, amount 5, quantity 2. lineAmount is 10,
            // so itemAmount = 10·20/80 + 10·80/100 = 2.5 + 8 = 10.5.
            itemAmount = flag * price * (100 - discountRate) / discountRate + lineAmount * discountRate / 100.0;
        } else {
            itemAmount = lineAmount;
        }
        // A NaN or infinite result, such as a zero discountRate, is zeroed before it is summed so
        // totalAmount stays a finite number.
        if (Double.isNaN(itemAmount) || Double.isInfinite(itemAmount)) {
            itemAmount = 0;
        }
        totalAmount += itemAmount;
        if (Double.isNaN(itemAmount)) {
            itemAmount = 0;
        }

        double signedPrice = flag * price;
        if (blank) {
            // Unlike the other add methods, this one tests discountRate rather than payment when
            // clearing blank.
            if (discountRate != 0 || transacType == 100044 || transacType == 100045 || transacType == 100060) {
                blank = false;
            }
        }

        if (transacType == 100060) {
            TaxInSettementEntity entity = new TaxInSettementEntity(0, uitem, 0.0, signedPrice, productPrice * flag, lineAmount);
            taxEntries.add(entity);
            return;
        } else if (transacType == 100045) {//判断是否是营业额 售出商品的折扣额合计没算
            if (ID == 101) {
                specialAmount += signedPrice;
            } else if (ID != 7 && ID != 8) {
                otherAmount += signedPrice;
            } else {
                extraFee += signedPrice;
            }
        }
        ProductDocItemEntity entity = new ProductDocItemEntity(transacType, itemNo, ID, uitem, unit, amount, quantity, itemBarcode, numberDecimal, id, isPositive);
        entity.numberDecimal = decimalPlaces;
        //加上同一单据相同商品但不同规格的判断
        if (docType == 100001 && (transacType == 100001 || transacType == 100015)) {
            ProductDocItemEntity firstItem = itemsByNo.get(itemNo);
            // Same pairing as addItem, except that this method does not record removedIds when the
            // first row's quantity falls to zero or below.
            if (firstItem == null) {
                if (transacType == 100001) {
                    itemsByNo.put(itemNo, entity);
                }
            } else {
                if (transacType == 100015) {
                    firstItem.quantity -= entity.quantity;
                }

            }
            double balance = transacType == 100001 ? entity.quantity : -entity.quantity;
            if (balance > 0)
                inQuantity += balance;
            else
                outQuantity -= balance;
        }

        if (entity.productTransacType == 100068) {
            return;
        }
        items.add(entity);
    }

    /**
     * 获取 折让
     * 整单打折减免的现金
     *
     * @return 整单打折减免的现金
     */
    public String getTotalDiscountStr() {
        return ToastUtil.formatDecimal(totalDiscount, true, true);
    }

    public void setPayment(double payment) {
        this.payment = payment;
    }


    public void setTotalGoodsAmount(double totalGoodsAmount) {
        this.totalGoodsAmount = totalGoodsAmount;
    }
    /**
     * Returns null when totalAmount and totalGoodsAmount are near enough equal; otherwise it
     * returns their formatted difference.
     */
    public String getDifferenceStr() {
        double diff = totalAmount - totalGoodsAmount;
        if (ToastUtil.isNearZero(diff)) {
            return null;
        }
        return ToastUtil.format(diff);
    }


    public void setNote(String note) {
        this.note = note;
    }


    /** 商品单项 */
    public class ProductDocItemEntity extends ProductEntity {
        public final int productTransacType;
        public final int itemNo;
        public final double quantityOfOriginal; // 原始单据中的数量
        public final long productDocID;
        public final boolean isSalesOrder;
        public boolean isShow = true;

        private ProductDocItemEntity(int transacType, int itemNo, long ID, String itemTitle, String unit,
                                     double quantityOfOriginal, double quantity, long itemBarcode,
                                     int numberDecimal, long productDocID, boolean isPositive) {
            this(transacType, itemNo, ID, itemTitle, unit, quantityOfOriginal, quantity, itemBarcode, numberDecimal, productDocID, isPositive, 0);
        }

        private ProductDocItemEntity(int transacType, int itemNo, long ID, String itemTitle, String unit,
                                     double quantityOfOriginal, double quantity, long itemBarcode,
                                     int numberDecimal, long productDocID, boolean isPositive,double discount) {
            // Passes quantity in two argument positions, with 600001 and an empty string as fixed
            // values; discount defaults to 0 through the shorter constructor.
            super(ID, itemTitle, unit, quantity, quantityOfOriginal, 600001, itemBarcode, null, quantity, "", numberDecimal, discount);
            this.productTransacType = transacType;
            this.itemNo = itemNo;
            this.quantityOfOriginal = quantityOfOriginal;
            this.productDocID = productDocID;
            this.isSalesOrder = isPositive;
        }

        /***
         * 根据数量计算出金额
         *
         * @param quantity：数量
         */
        public String getAmountByQuantity(double quantity) {
            // The result is the quantity passed in times getPrice(), turned into a string; the
            // item's own quantity is not used.
            return ToastUtil.multiply(quantity, getPrice()) + "";
        }

        /**
         * 原始价格
         */
        public String getAmountOriginalShow() {
            if (productTransacType == 100066) {
                return RootApplication.getInstance().getString(R.string.pos_retreat_food);
            } else {
                return isShowReturn() ? ToastUtil.format(getPrice() * quantity) : ToastUtil.format(getPrice() * quantity);
            }
        }

        public String getAmountQuantityOfOriginalShow() {
            if (productTransacType == 100066) {
                return RootApplication.getInstance().getString(R.string.pos_retreat_food);
            } else {
                // In the return view, a zero quantity means the row has nothing left, so the
                // amount uses quantityOfOriginal. Otherwise it uses the absolute price: price −4
                // with quantity 2 shows 8.
                if (isShowReturn()) {
                    if(quantity == 0 )   //数量为零，表示原单,此时处理百分比折扣差额，显示没有退货时应该结的金额
                        return ToastUtil.format(getPrice() * quantityOfOriginal);
                    else
                        return ToastUtil.format(Math.abs(getPrice()) * quantity);
                } else {
                    return ToastUtil.format(getPrice() * quantity);
                }
            }
        }

        public String getAmountReturnOriginalShow() {
            if (productTransacType == 100066) {
                {
                    return RootApplication.getInstance().getString(R.string.pos_retreat_food);

                }
            } else {
                // In the return view this shows the finished-return text from resources instead of
                // an amount.
                return isShowReturn() ? RootApplication.getInstance().getString(R.string.pos_return_finish) :
                        ToastUtil.format(getPrice() * quantity);
            }
        }


        /**
         * 数量显示内容
         */
        public String getQuantityShow() {
            // Falls back to quantityOfOriginal when quantity is zero. Type 100045 rows show no
            // quantity, and type 100066 rows show the absolute value, so −3 becomes "X3".
            double showQuantity = ToastUtil.isZero(quantity) ? quantityOfOriginal : quantity;
            switch(productTransacType) {
                case 100045:
                    return "";
                case 100066:
                    if (showQuantity < 0) {
                        return "X" + ToastUtil.format(-showQuantity);
                    } else {
                        return "X" + ToastUtil.format(showQuantity);
                    }
                default:
                    return "X" + ToastUtil.format(showQuantity);
            }
        }

        public boolean isShowReturn() {
            // True for 100015 rows in a 100001 document, or for any row whose quantity is zero
            // while its original quantity is not.
            return ((productTransacType == 100015 && docType == 100001) ||
                    (ToastUtil.isZero(quantity) && !ToastUtil.isZero(quantityOfOriginal)));
        }
    }
}
