/*
 * Represents one sale line built on top of a product record. It holds the current and original
 * unit price, quantity, attribute surcharges, external and service-charge taxes, a discount and an
 * optional in-product promotion, and exposes them to pricing, tax and display code. Every
 * constructor copies the base product, sets prices and quantity, and only then hands the object to
 * AmountCalculator, which reads this state to work out the amounts. Promotion queries all delegate
 * to the optional promotion entity and return false when none is attached. clone rebuilds the
 * lists and builders so a copy does not share them with the source line.
 */
package com.ixsalia.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.promotion.entity.GiftAndDiscountProductInfoEntity;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.infrastructure.R;
import com.ixsalia.pricing.AmountCalculator;
import com.ixsalia.pricing.SalesPriceCalculator;
import com.ixsalia.pricing.TaxRateCalculator;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.db.entity.MealSetEntity;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.inface.ISelectItemEntity;
import com.ixsalia.util.NumberFormatUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PosActivityProductEntity extends ProductEntity implements Cloneable, Serializable, ISelectItemEntity {
    private double attributeAmount;
    /**
     * setProductAttributeRuleEntities clears and refills this same list instead of replacing it,
     * so a reference obtained from getProductAttributeRuleEntities keeps seeing later updates.
     */
    private ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities = new ArrayList<>();
    //已选属性名
    private StringBuilder attributeRuleNames = new StringBuilder();

    /**
     * salesPrice is the current unit price and oldSalesPrice the price captured at construction;
     * getContainProductPromotionSalesPrice bases its discounts on oldSalesPrice. amountOfAddPrice
     * is the line's add-on tax total, which getOneTaxValueOfAddPrice divides by salesVolumes.
     */
    private double salesPrice, amount, salesVolumes, giftPrice, oldSalesPrice, amountOfAddPrice, productAttributeAmount, attributeAmountTax;
    private double amountOfNoTax;//未含税的金额
    private double amountServiceCharge;//服务费的金额
    private double amountTaxServiceCharge;//计算过服务费含税的金额
    //带货币符号的金额文本
    private String amountString;
    //已选的各商品对应的优惠商品数量集合
    private StringBuilder selectedSalesVolumes;
    /**
     * Null unless supplied through the StringBuilder overload of setJoinProductGiftSalesVolume;
     * until then the double overload is ignored and the getter reports 0.0.
     */
    private StringBuilder joinProductGiftSalesVolumes;
    private boolean isChangePrice, isNotDiscount, isChangePromotion, isUseMemberPrice, isPack, isProductHeader, isReCalculationValueAmount;
    private boolean isFromPendingOrder = false, isOpenTable = false, isDeleteAll = false;
    private long createDateTime;//当前记录的创建时间
    /**
     * Left null until set; getDiscount then reports 100.0 instead of null.
     */
    private Double discount;
    private Double discountAttribute;
    private boolean isScaleCodeAmountProduct;

    private int orderStatus;//订单项状态

    //已经上菜的菜品份数
    public int itemNo = -1;
    private boolean isPromotionDiscount;
    private long oid;//订单的oid
    private long sItemNo;//订单商品的sItemNo
    /**
     * May be null; getValueRemoveTax returns its input unchanged when it is, and clone copies it
     * only when present.
     */
    @Nullable
    private ArrayList<TaxEntity> taxList;//该产品对应的所有外部税
    /**
     * Starts as an empty list, but setServiceChargeTaxList may replace it with null, which clone
     * checks for.
     */
    private ArrayList<TaxEntity> serviceChargeTaxList = new ArrayList<>();

    //组合商品详情
    private String strMealsetProductNameList;

    //组合套餐单品id名称和数量拼串
    private String mealsetProductItemList;
    //自定制打印小票字段
    @Nullable
    private String customModifier = null;
    private long scanorderItemId;

    //属性设置规则
    @NonNull
    private AttributePriceRuleSetting attributePriceRuleSetting = new AttributePriceRuleSetting(-1);
    //商品内部促销规则
    @Nullable
    private PosActivityProductPromotionEntity posActivityProductPromotionentity;

    /**
     * Copies the product, then sets price type, current and original price from the product's
     * price, quantity 1, and computes the amount. The amount step must come last because
     * AmountCalculator reads the price and quantity already stored on this object.
     */
    public PosActivityProductEntity(ProductEntity productEntity) {
        super(productEntity);
        setPriceType(productEntity.priceType);
        setSalesPrice(productEntity.getPrice());
        setOldSalesPrice(productEntity.getPrice());
        setSalesVolumes(1);
        calculationValueAmount();
    }

    /**
     * Like the single-argument form but takes a quantity and also copies sSpareField1 and the
     * member-point flag from the product before the amount is computed.
     */
    public PosActivityProductEntity(final ProductEntity productEntity, final double rQuantity) {
        super(productEntity);
        setPriceType(productEntity.priceType);
        setSalesPrice(productEntity.getPrice());
        setOldSalesPrice(productEntity.getPrice());
        // A quantity of zero or below falls back to 1, so a line always starts with a positive
        // quantity.
        if (rQuantity > 0) {

            setSalesVolumes(rQuantity);
        } else {
            setSalesVolumes(1);
        }
        setsSpareField1(productEntity.getsSpareField1());
        setPartInMemberPoint(productEntity.isPartInMemberPoint());
        calculationValueAmount();
    }

    /**
     * For a MealSetEntity the combo item list and combo name text are copied too; the item list is
     * kept as JSON text by setMealsetProductItemList.
     */
    public PosActivityProductEntity(ProductEntity productEntity, @NonNull AttributePriceRuleSetting attributePriceRuleSetting) {
        super(productEntity);
        this.attributePriceRuleSetting = attributePriceRuleSetting;
        if (productEntity instanceof MealSetEntity) {
            MealSetEntity mealSetEntity = (MealSetEntity)productEntity;
            setMealsetProductItemList(mealSetEntity.getProductItemListTemporary());
            setStrMealsetProductNameList(mealSetEntity.getMealsetProductNameList());
        }
        setPriceType(productEntity.priceType);
        setSalesPrice(productEntity.getPrice());
        setOldSalesPrice(productEntity.getPrice());
        setSalesVolumes(1);
        calculationValueAmount();
    }

    /**
     * Combines the attribute-setting form with a caller-supplied quantity; zero or negative
     * quantities again fall back to 1.
     */
    public PosActivityProductEntity(ProductEntity productEntity, @NonNull AttributePriceRuleSetting attributePriceRuleSetting, final double rQuantity) {
        super(productEntity);
        this.attributePriceRuleSetting = attributePriceRuleSetting;
        if (productEntity instanceof MealSetEntity) {
            MealSetEntity mealSetEntity = (MealSetEntity)productEntity;
            setMealsetProductItemList(mealSetEntity.getProductItemListTemporary());
            setStrMealsetProductNameList(mealSetEntity.getMealsetProductNameList());
        }
        setPriceType(productEntity.priceType);
        setSalesPrice(productEntity.getPrice());
        setOldSalesPrice(productEntity.getPrice());
        if (rQuantity > 0) {

            setSalesVolumes(rQuantity);
        } else {
            setSalesVolumes(1);
        }
        calculationValueAmount();
    }

    /**
     * 不设置原销售价的构造方法
     *
     * @param productEntity
     * @param posActivityProductPromotionentity
     */
    public PosActivityProductEntity(ProductEntity productEntity, @Nullable PosActivityProductPromotionEntity posActivityProductPromotionentity, boolean isFromTBEF_Activity) {
        // oldSalesPrice is not set here, so it keeps its default 0.0 until set later; any price
        // path that reads oldSalesPrice, such as getContainProductPromotionSalesPrice, will see
        // that 0.0.
        super(productEntity);
        this.posActivityProductPromotionentity = posActivityProductPromotionentity;
        setPriceType(productEntity.priceType);
        setSalesPrice(productEntity.getPrice());
        setSalesVolumes(1);
        calculationValueAmount();
    }

    /**
     * 带商品内部促销的构造方法
     *
     * @param productEntity
     * @param posActivityProductPromotionentity
     */
    public PosActivityProductEntity(ProductEntity productEntity, @Nullable PosActivityProductPromotionEntity posActivityProductPromotionentity) {
        super(productEntity);
        this.posActivityProductPromotionentity = posActivityProductPromotionentity;
        setPriceType(productEntity.priceType);
        setSalesPrice(productEntity.getPrice());
        setOldSalesPrice(productEntity.getPrice());
        setSalesVolumes(1);
        calculationValueAmount();
    }

    /**
     * 带属性设置规则和商品内部促销的构造方法
     *
     * @param productEntity
     * @param attributePriceRuleSetting
     * @param posActivityProductPromotionentity
     */
    public PosActivityProductEntity(ProductEntity productEntity,
                                    @NonNull AttributePriceRuleSetting attributePriceRuleSetting,
                                    @Nullable PosActivityProductPromotionEntity posActivityProductPromotionentity) {
        super(productEntity);
        this.attributePriceRuleSetting = attributePriceRuleSetting;
        this.posActivityProductPromotionentity = posActivityProductPromotionentity;
        setPriceType(productEntity.priceType);
        setSalesPrice(productEntity.getPrice());
        setOldSalesPrice(productEntity.getPrice());
        setSalesVolumes(1);
        calculationValueAmount();
    }

    /********
     * 消费积分抵扣单独的构造方法
     *************/
    public PosActivityProductEntity(double mSettlementPointDeduction) {
        // The product name comes from a string resource and the price is the negated deduction;
        // for a deduction of 5.0 both salesPrice and oldSalesPrice become -5.0 with quantity 1, so
        // the computed amount lowers the order total.
        super(0, RootApplication.getAppContext().getString(R.string.pos_activity_settlement_points_deduction_productname), null, -mSettlementPointDeduction, 1, 0, 0, "", 0, "", 0);
        this.attributePriceRuleSetting = new AttributePriceRuleSetting(-1);
        setSalesPrice(-mSettlementPointDeduction);
        setOldSalesPrice(-mSettlementPointDeduction);
        setSalesVolumes(1);
        calculationValueAmount();//计算金额
    }

    public PosActivityProductEntity(long nProductID, String nProductName, double mValue) {
        // The base product price and oldSalesPrice keep mValue as given while salesPrice is its
        // negation; for mValue 3.0, salesPrice is -3.0 and oldSalesPrice is 3.0 before the amount
        // is computed.
        super(nProductID, nProductName, null, mValue, 1, 0, 0, "", 0, "", 0);
        this.attributePriceRuleSetting = new AttributePriceRuleSetting(-1);
        setSalesPrice(-mValue);
        setOldSalesPrice(mValue);
        setSalesVolumes(1);
        calculationValueAmount();
    }

    /**
     * 计算金额
     */
    public void calculationValueAmount(boolean include)
    {
        // Passes the include flag and this object to AmountCalculator, which computes and stores
        // the amounts on this line; the no-argument form below passes false.
        AmountCalculator.calculateValueAmount(include,this);
    }

    /**
     * 生成带货币符号的金额文本
     */
    public void formatAmount()
    {
        // Prefixes the app's currency symbol to the formatted amount; setAmount calls this, so
        // amountString tracks amount only when it is written through setAmount.
        amountString = RootApplication.getCurrencySymbol()
            + NumberFormatUtil.formatNumber(amount, true, true);
    }

    /**
     * 计算金额
     */
    public void calculationValueAmount() {
        AmountCalculator.calculateValueAmount(false, this);
    }

    @Deprecated
    public double getSalesPriceContainAttribute() {
        // Adds the per-unit attribute surcharge to the current price; with salesPrice 10 and
        // productAttributeAmount 2 it returns 12.
        return getSalesPrice() + productAttributeAmount;
    }

    /**
     * 不含商品促销的含属性售价
     */
    public double getSalesPriceContainAttributeNotContainProductPromotion() {
        // Same sum as the deprecated method above, ignoring any in-product promotion.
        return getSalesPrice() + productAttributeAmount;
    }

    /**
     * 含商品促销的含属性售价
     */
    public double getSalesPriceContainAttributeContainProductPromotion() {
        // Takes the promotion-aware unit price from SalesPriceCalculator and adds the attribute
        // surcharge on top.
        return SalesPriceCalculator.calculateSalesPrice(this) + productAttributeAmount;
    }

    public double getOneTaxValueOfAddPrice() {
        // Spreads the add-on tax total evenly over the quantity, so 3.0 over a quantity of 2 gives
        // 1.5; a zero quantity yields Infinity or NaN under double division.
        return amountOfAddPrice / salesVolumes;
    }

    public double[] getRateOfTax() {
        // Hands the possibly null external tax list to TaxRateCalculator.
        return TaxRateCalculator.calculateRatesOfTax(taxList);
    }

    public double getOldSalesPrice() {
        return oldSalesPrice;
    }

    public boolean isChangePromotion() {
        return isChangePromotion;
    }

    public void setChangePromotion(boolean isChangePromotion) {
        this.isChangePromotion = isChangePromotion;
    }

    public boolean isChangePrice() {
        return isChangePrice;
    }

    public void setChangePrice(boolean isChangePrice) {
        this.isChangePrice = isChangePrice;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    /**
     * @return the amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * 销售（出售）数量
     */
    public double getSalesVolumes() {
        return salesVolumes;
    }

    public void setAmount(double amount) {
        this.amount = amount;
        // Also refreshes amountString so the currency text matches the new amount.
        formatAmount();
    }

    public void setSalesVolumes(double salesVolumes) {
        this.salesVolumes = salesVolumes;
    }

    /**
     * 赠送价格
     */
    public double getGiftPrice() {
        return giftPrice;
    }

    /**
     * 设置赠送价
     */
    public void setGiftPrice(double giftPrice) {
        this.giftPrice = giftPrice;
    }

    public void setOldSalesPrice(double oldSalesPrice) {
        this.oldSalesPrice = oldSalesPrice;
    }

    public double getTaxValueOfAddPrice() {
        return amountOfAddPrice;
    }

    public void setTaxValueOfAddPrice(double amountOfAddPrice) {
        this.amountOfAddPrice = amountOfAddPrice;
    }

    public double getAmountContainTaxOfAddPrice() {
        // Line amount plus add-on tax; an amount of 100 with 8 of add-on tax gives 108.
        return amount + amountOfAddPrice;
    }

    public boolean isProductHeader() {
        return isProductHeader;
    }

    public void setProductHeader(boolean isProductHeader) {
        this.isProductHeader = isProductHeader;
    }

    public boolean isNotDiscount() {
        return isNotDiscount;
    }

    public void setNotDiscount(boolean isNotDiscount) {
        this.isNotDiscount = isNotDiscount;
    }

    public boolean isUseMemberPrice() {
        return isUseMemberPrice;
    }

    public void setUseMemberPrice(boolean isUseMemberPrice) {
        this.isUseMemberPrice = isUseMemberPrice;
    }

    public boolean isPack() {
        return isPack;
    }

    public void setPack(boolean pack) {
        isPack = pack;
    }

    public boolean isReCalculationValueAmount() {
        return isReCalculationValueAmount;
    }

    public void setReCalculationValueAmount(boolean isReCalculationValueAmount) {
        this.isReCalculationValueAmount = isReCalculationValueAmount;
    }

    public double getAttributeAmount() {
        return attributeAmount;
    }

    public void setAttributeAmount(double attributeAmount) {
        this.attributeAmount = attributeAmount;
    }

    public AttributePriceRuleSetting getAttributePriceRuleSetting() {
        return attributePriceRuleSetting;
    }

    public void setAttributePriceRuleSetting(AttributePriceRuleSetting attributePriceRuleSetting) {
        this.attributePriceRuleSetting = attributePriceRuleSetting;
    }

    public boolean isFromPendingOrder() {
        return isFromPendingOrder;
    }

    public void setFromPendingOrder(boolean fromPendingOrder) {
        isFromPendingOrder = fromPendingOrder;
    }

    public boolean isOpenTable() {
        return isOpenTable;
    }

    public void setOpenTable(boolean openTable) {
        isOpenTable = openTable;
    }

    public boolean isDeleteAll() {
        return isDeleteAll;
    }

    public void setDeleteAll(boolean deleteAll) {
        isDeleteAll = deleteAll;
    }

    public boolean isScaleCodeAmountProduct() {
        return isScaleCodeAmountProduct;
    }

    public void setScaleCodeAmountProduct(boolean scaleCodeAmountProduct) {
        isScaleCodeAmountProduct = scaleCodeAmountProduct;
    }

    public PosActivityProductEntity(ProductEntity productEntity, @NonNull final AttributePriceRuleSetting attributePriceRuleSetting, boolean include) {
        super(productEntity);
        this.attributePriceRuleSetting = attributePriceRuleSetting;
        setPriceType(productEntity.priceType);
        // The price is formatted to the product's numberDecimal places and parsed back, so both
        // prices start rounded to the product's precision. Unlike the other constructors, the
        // amount is then computed by calculateInitialValueAmount with the include flag.
        setSalesPrice(Double.parseDouble(NumberFormatUtil.formatNumberWithDecimal(productEntity.getPrice(), true, false, productEntity.numberDecimal)));
        setOldSalesPrice(Double.parseDouble(NumberFormatUtil.formatNumberWithDecimal(productEntity.getPrice(), true, false, productEntity.numberDecimal)));
        setSalesVolumes(1);
        AmountCalculator.calculateInitialValueAmount(false, include, this);
    }

    public Double getDiscount() {
        // Reports 100.0 when no discount has been set.
        return discount == null ? 100.0 : discount;
    }

    /**
     * Returns this so calls can be chained.
     */
    public PosActivityProductEntity setDiscount(Double discount) {
        this.discount = discount;
        return this;
    }

    public Double getDiscountAttribute() {
        return discountAttribute;
    }

    public void setDiscountAttribute(Double discountAttribute) {
        this.discountAttribute = discountAttribute;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public ArrayList<ProductAttributeRuleEntity> getProductAttributeRuleEntities() {
        return productAttributeRuleEntities;
    }

    public void setProductAttributeRuleEntities(ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities) {
        // Clear then addAll keeps the existing list instance; getNames then rebuilds
        // attributeRuleNames from the new selection.
        this.productAttributeRuleEntities.clear();
        this.productAttributeRuleEntities.addAll(productAttributeRuleEntities);
        //准备好属性名
        ProductAttributeRuleEntity.getNames(
                this.attributeRuleNames,
                productAttributeRuleEntities
        );
    }

    /**
     * 将已选属性合并到全部属性中
     * @param productAttributeRuleEntities 已选属性对象
     */
    public void setSelectedAttributeToAllAttribute(ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities) {
        // Merges the given selected attributes into the held full list through mergeData.
        ProductAttributeRuleEntity.mergeData(productAttributeRuleEntities,this.productAttributeRuleEntities);
    }

    public StringBuilder getAttributeRuleNames() {
        return attributeRuleNames;
    }

    public double getProductAttributeAmount() {
        return productAttributeAmount;
    }

    public void setProductAttributeAmount(double value) {
        this.productAttributeAmount = value;
    }

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public long getsItemNo() {
        return sItemNo;
    }

    public void setsItemNo(long sItemNo) {
        this.sItemNo = sItemNo;
    }

    public double getAttributeAmountTax() {
        return attributeAmountTax;
    }

    public void setAttributeAmountTax(double attributeAmountTax) {
        this.attributeAmountTax = attributeAmountTax;
    }

    /**
     * 去除类型为1的税，返回金额除以（税率之和/100+1）的值
     */
    public double getValueRemoveTax(double value) {
        // Only taxes with nType 1 count toward the divisor; a zero value, a null list or an empty
        // list returns the value unchanged. With type-1 rates of 5 and 10 the divisor is 1.15, so
        // 115 becomes 100.
        if (value != 0 && taxList != null && !taxList.isEmpty()) {
            double rate = 0;
            for (TaxEntity tax : taxList) {
                if (tax.getnType() == 1) {
                    rate += tax.getfValue();
                }
            }
            rate = rate / 100 + 1;
            return value / rate;
        }
        return value;
    }


    public boolean isPromotionDiscount() {
        return isPromotionDiscount;
    }

    public void setPromotionDiscount(boolean promotionDiscount) {
        isPromotionDiscount = promotionDiscount;
    }

    @Nullable
    public ArrayList<TaxEntity> getTaxList() {
        return taxList;
    }

    public void setTaxList(@Nullable ArrayList<TaxEntity> taxList) {
        this.taxList = taxList;
    }

    public StringBuilder getJoinProductGiftSalesVolumes() {
        return joinProductGiftSalesVolumes;
    }

    public void setJoinProductGiftSalesVolume(final double joinProductGiftSalesVolumes) {
        // Replaces the builder's contents only when a builder exists; without one the call has no
        // effect.
        if (this.joinProductGiftSalesVolumes != null) {
            this.joinProductGiftSalesVolumes.delete(0, this.joinProductGiftSalesVolumes.length());
            this.joinProductGiftSalesVolumes.append(joinProductGiftSalesVolumes);
        }
    }

    public void setJoinProductGiftSalesVolume(final StringBuilder joinProductGiftSalesVolumes) {
        // Stores the caller's builder itself, so later writes through either reference are seen by
        // both.
        this.joinProductGiftSalesVolumes = joinProductGiftSalesVolumes;
    }

    //避免使用StringBuilder产生的越界和空指针异常
    public double getJoinProductGiftSalesVolume() {
        // A null or empty builder reads as 0.0 instead of being parsed.
        if (joinProductGiftSalesVolumes != null && joinProductGiftSalesVolumes.length() != 0) {
            return NumberFormatUtil.parseDouble(joinProductGiftSalesVolumes.toString());
        }
        return 0.0;

    }


    public StringBuilder getSelectedSalesVolumes() {
        return selectedSalesVolumes;
    }

    public void setSelectedSalesVolumes(final StringBuilder selectedSalesVolumes) {
        this.selectedSalesVolumes = selectedSalesVolumes;
    }

    public void setSumSalesVolumes(double salesVolumes) {
        // Overwrites the shared builder's text with the new total; does nothing while no builder
        // has been supplied.
        if (selectedSalesVolumes != null) {
            selectedSalesVolumes.delete(0, selectedSalesVolumes.length());
            selectedSalesVolumes.append(salesVolumes);
        }
    }

    public double getSumSalesVolumes() {
        // Null reads as 0.0; otherwise the builder text is parsed by NumberFormatUtil.
        return selectedSalesVolumes == null ? 0.0 : NumberFormatUtil.parseDouble(selectedSalesVolumes.toString());
    }

    public double getAmountOfNoTax() {
        return amountOfNoTax;
    }

    @Override
    public String toString() {
        // Text for logs showing ID, name, current price, quantity and amount.
        return "商品ID:" + ID + ",商品名称："
                + name + ",商品销售价：" + salesPrice
                + ",商品销售数量：" + getSalesVolumes() + ",商品金额："
                + amount;
    }

    public String getStrMealsetProductNameList() {
        return strMealsetProductNameList;
    }

    public void setStrMealsetProductNameList(String strMealsetProductNameList) {
        this.strMealsetProductNameList = strMealsetProductNameList;
    }

    public void setMealsetProductItemList(final JSONArray mealsetProductItemList) {
        if (mealsetProductItemList != null) {
            // Kept as JSON text; a null array stores null.
            this.mealsetProductItemList = mealsetProductItemList.toString();
        } else {
            this.mealsetProductItemList = null;
        }
    }

    public JSONArray getMealsetProductItemList() {
        try {
            if (mealsetProductItemList == null) {
                return null;
            }
            // Parses a fresh array on each call, so edits to a returned array are not kept; a
            // parse failure returns null, the same as no list.
            return new JSONArray(mealsetProductItemList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public PosActivityProductEntity clone() throws CloneNotSupportedException {
        // super.clone copies fields by reference, so each list, builder and the promotion entity
        // are replaced below to keep the copy from sharing them with this line.
        PosActivityProductEntity clone = (PosActivityProductEntity) super.clone();
        if (taxList != null) {
            clone.taxList = new ArrayList<>();
            clone.taxList = NumberFormatUtil.deepCopyList(taxList);
        }
        if (serviceChargeTaxList != null) {
            clone.serviceChargeTaxList = new ArrayList<>();
            clone.serviceChargeTaxList = NumberFormatUtil.deepCopyList(serviceChargeTaxList);
        }
        if (productAttributeRuleEntities != null) {
            clone.productAttributeRuleEntities = new ArrayList<>();
            clone.productAttributeRuleEntities = NumberFormatUtil.deepCopyList(productAttributeRuleEntities);
        }
        // Copied without a null check because the field is created with the object and no setter
        // in this class replaces it.
        clone.attributeRuleNames = new StringBuilder(attributeRuleNames.toString());
        if (selectedSalesVolumes != null) {
            clone.selectedSalesVolumes = new StringBuilder(selectedSalesVolumes.toString());
        }
        if (joinProductGiftSalesVolumes != null) {
            clone.joinProductGiftSalesVolumes = new StringBuilder(joinProductGiftSalesVolumes.toString());
        }
        if (posActivityProductPromotionentity != null) {
            clone.posActivityProductPromotionentity = posActivityProductPromotionentity.clone();
        }
        return clone;
    }

    public double getAmountServiceCharge() {
        return amountServiceCharge;
    }

    public PosActivityProductEntity setAmountServiceCharge(double amountServiceCharge) {
        this.amountServiceCharge = amountServiceCharge;
        return this;
    }

    public double getAmountTaxServiceCharge() {
        return amountTaxServiceCharge;
    }

    public PosActivityProductEntity setAmountTaxServiceCharge(double amountTaxServiceCharge) {
        this.amountTaxServiceCharge = amountTaxServiceCharge;
        return this;
    }

    public String getSalesVolumesString() {
        // Formats the quantity through NumberFormatUtil.formatQuantity.
        return NumberFormatUtil.formatQuantity(null, salesVolumes, false, false);
    }


    public String getAmountString() {
        return amountString;
    }

    public boolean isTableCost() {
        // True only when the product ID equals 6.
        return 6L == ID;
    }

    @Override
    public long getIdOfItem() {
        return ID;
    }

    @Override
    public long getDateTime() {
        // Returns the record's creation time set through setDateTime.
        return createDateTime;
    }

    @Override
    public void setDateTime(long newTime) {
        createDateTime = newTime;
    }

    @Override
    public long getScanorderItemId() {
        return scanorderItemId;
    }

    @Override
    public void setScanorderItemId(final long scanServiceId) {
        this.scanorderItemId = scanServiceId;
    }

    @Override
    public CharSequence getTextOfDialogItem() {
        // In the clothes version the label adds color and size, giving text such as "Shirt
        // (Red/M)"; otherwise just the name.
        if (LQKVersion.isClothesVersion()) {
            return String.format("%s (%s/%s)", name, getClothesSizeInfo().getColor().getName(), getClothesSizeInfo().getSize().getName());
        } else {
            return name;
        }
    }

    @Override
    public CharSequence getTextOfTextView() {
        // Uses the same label rule as getTextOfDialogItem.
        if (LQKVersion.isClothesVersion()) {
            return String.format("%s (%s/%s)", name, getClothesSizeInfo().getColor().getName(), getClothesSizeInfo().getSize().getName());
        } else {
            return name;
        }
    }

    /**
     * 该产品是否是含有多个商品内部促销的产品
     * ps：不包含整单活动
     *
     * @return true：该产品拥有2个或者2个以上活动
     */
    public boolean hasMultiProductPromotion() {
        // True only when a promotion is attached and its gift/discount list holds more than one
        // entry.
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.getGiftAndDiscountProductInfoEntityArrayList().size() > 1;
    }

    public void setAmountOfNoTax(double amountOfNoTax) {
        this.amountOfNoTax = amountOfNoTax;
    }

    public String getCustomModifier() {
        return customModifier;
    }

    public void setCustomModifier(String customModifier) {
        this.customModifier = customModifier;
    }

    /**
     * @param serviceChargeTaxList 设置服务费的附加税
     */
    public void setServiceChargeTaxList(ArrayList<TaxEntity> serviceChargeTaxList) {
        this.serviceChargeTaxList = serviceChargeTaxList;
    }

    public ArrayList<TaxEntity> getServiceChargeTaxList() {
        return serviceChargeTaxList;
    }

    public boolean isFormBuyProductGift() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isFormBuyProductGift();
    }

    public boolean isFormBuyOrderGift() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isFormBuyOrderGift();
    }

    public boolean isBuyGiftProduct() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isBuyGiftProduct();
    }

    public boolean isDiscountPriceProduct() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isDiscountPriceProduct();
    }

    public boolean isDiscountOrDiscountPriceProduct() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isDiscountOrDiscountPriceProduct();
    }

    /**
     * 该商品是否加入了商品促销
     */
    public boolean isProductPromotion() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isProductPromotion();
    }

    public boolean isDiscountProduct() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isDiscountProduct();
    }

    public boolean isGiftProduct() {
        return posActivityProductPromotionentity != null && posActivityProductPromotionentity.isGiftProduct();
    }

    public boolean isProductOrOrderGiftProduct() {
        // True when the attached promotion marks this as either a product gift or an order gift.
        return posActivityProductPromotionentity != null && (posActivityProductPromotionentity.isGiftProduct() || posActivityProductPromotionentity.isOrderGiftProduct());
    }

    public PosActivityProductPromotionEntity getPosActivityProductPromotionEntity() {
        return posActivityProductPromotionentity;
    }

    public void setPosActivityProductPromotionEntity(PosActivityProductPromotionEntity posActivityProductPromotionEntity) {
        this.posActivityProductPromotionentity = posActivityProductPromotionEntity;
    }

    /*删除单品活动*/
    public void removeProductPromotionEntity() {
        // After this every promotion query returns false and the promotion-aware price falls back
        // to the member or original price.
        this.posActivityProductPromotionentity = null;
    }

    /**
     * @return 含商品内部促销的销售单价
     */
    public double getContainProductPromotionSalesPrice() {
        // A gift returns giftPrice. With exactly one promotion entry, or with the recalculation
        // flag set, and no member price, the entry at the promotion's chosen position decides the
        // result: a buy-gift entry keeps oldSalesPrice, a discount-price entry returns its fixed
        // price, and any other entry applies a percentage, so oldSalesPrice 20 at discount 80
        // gives 16.
        if (posActivityProductPromotionentity != null) {
            final ArrayList<GiftAndDiscountProductInfoEntity> giftAndDiscountProductInfoEntityArrayList = posActivityProductPromotionentity.getGiftAndDiscountProductInfoEntityArrayList();
            if (isGiftProduct()) {
                return giftPrice;
            } else if (giftAndDiscountProductInfoEntityArrayList != null
                && (giftAndDiscountProductInfoEntityArrayList.size() == 1 || isReCalculationValueAmount)
                && !isUseMemberPrice) {
                GiftAndDiscountProductInfoEntity discountProductInfoEntity =
                    giftAndDiscountProductInfoEntityArrayList.get(
                        posActivityProductPromotionentity.getDiscountProductInfoPosition()
                    );
                if (discountProductInfoEntity.isBuyGiftProduct()) {
                    return oldSalesPrice;
                }else if(discountProductInfoEntity.isDiscountPriceProduct()){
                    return discountProductInfoEntity.getPromotionDiscountPrice();
                } else {
                    return oldSalesPrice * discountProductInfoEntity.getPromotionDiscount() / 100.0;
                }
            } else {
                // With several entries and no recalculation flag, or with member pricing on, no
                // single promotion applies, so the member price or the original price is used.
                return isUseMemberPrice ? this.getMemberPrice() : this.oldSalesPrice;
            }
        } else {
            // No promotion attached: member price when member pricing is on, otherwise the
            // original price.
            return isUseMemberPrice ? this.getMemberPrice() : this.oldSalesPrice;
        }
    }

}
