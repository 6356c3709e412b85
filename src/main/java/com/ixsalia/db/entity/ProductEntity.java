/*
 * Holds the product fields that checkout and product editing use. It keeps three display fields
 * (nameOfListShow, isNormal, quantityString) in step through refreshDisplay, which every
 * constructor calls, as do the setters for quantity, status, sell-off and size info. Prices are
 * stored as numbers and turned into currency text on request, using the shop's decimal places and
 * currency symbol. The copy constructor underlies both nested builders. Builder changes prices on
 * a copy, ProductEntityBuilder starts a new on-shelf product with category 0, and each build
 * returns a further copy.
 */
package com.ixsalia.db.entity;

import com.ixsalia.product.models.ClothesSizeInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品信息（t_product 中收银用到的字段）
 */
public class ProductEntity implements Serializable, Cloneable {
    public long ID;
    public String name;
    /** 副名称（t_product.sSpareField5），套餐、规格等用作分类名或父商品名 */
    public String name2;
    /**
     * No display field depends on price, so setPrice and the builders change it without calling
     * refreshDisplay. Its text is formatted anew on each getPriceString call.
     */
    private double price;
    /**
     * Null unless setPriceString stores a value. The copy constructor does not copy it, so copies
     * and every built product fall back to the formatted price.
     */
    private String priceString;
    /** 库存数量 */
    public double quantity;
    /** 商品状态：600001 上架，600002 下架，600004 售完下架 */
    public int status;
    /** 商品分类 id */
    public long typeID;
    /** 分类名称（导入商品时按名称找到分类） */
    public String typeName = "";
    public String code;
    private double memberPrice;
    public String barcode;
    private double stockPrice;
    /** 计价方式 */
    public int priceType;
    /** 数量保留的小数位数 */
    public int numberDecimal;
    /** 商品折扣（百分比），100 为不打折 */
    private double productDiscount = 100;
    /** 商品类别（t_product.nFoodCategory）：1 原料，2 组合商品 */
    private int category;
    /** 口味 */
    private String sTaste;
    private String spareField1;
    /**
     * Starts true, so a product takes part in member points unless this is turned off.
     */
    private boolean partInMemberPoint = true;
    /** 多促销模式下商品分类的折扣，null 为没有分类折扣 */
    private Double promotionDiscount;
    /** 是否改过价 */
    private boolean changeProductPrice;
    /** 库存是否充足 */
    private boolean productStockSufficient = true;
    /** 是否沽清 */
    private boolean sellOff;
    /** 多规格商品当前规格的 id */
    private long specificationId;
    /**
     * Null until set. Copies keep null rather than making an empty list, unlike the attribute and
     * picture lists.
     */
    private ArrayList<ProductEntity> specificationEntities;
    /**
     * Starts as an empty list, and the copy constructor turns a null source list into an empty
     * one. setAttributeRuleEntities stores whatever it gets, null included.
     */
    private ArrayList<ProductAttributeRuleEntity> attributeRuleEntities = new ArrayList<>();
    private ClothesSizeInfo clothesSizeInfo;
    /** 记录的创建时间 */
    private long dateTime;
    /** 扫码点单中对应的订单项 id */
    private long scanOrderItemId;

    // 商品编辑时带上的资料
    private int scaleCode;
    private String ingredientDescription;
    private double costPrice;
    private boolean barcodeScaleOpen;
    private String hotKey;
    private String plu;

    /** 列表中显示的名称：规格商品带规格名，如 "T恤(红色 L)" */
    public String nameOfListShow;
    /** 商品可以点单：上架且没有沽清 */
    public boolean isNormal;
    /** 库存数量的显示文字 */
    public String quantityString;
    /** 规格商品所属的父商品，没有时为 0 */
    private long productParentID;
    /** 套餐中的单品（随套餐加入购物车） */
    private boolean productOfMealSet;
    /**
     * Never null: the initializer, the copy constructor and setImgUrls all turn null into an empty
     * list.
     */
    private ArrayList<ProductPicture> imgUrls = new ArrayList<>();

    /**
     * price, memberPrice, stockPrice and quantity stay 0 and productDiscount stays 100 until set.
     */
    public ProductEntity(long ID, String name, String name2, int status, long typeID) {
        this.ID = ID;
        this.name = name;
        this.name2 = name2;
        this.status = status;
        this.typeID = typeID;
        refreshDisplay();
    }

    public ProductEntity(long ID, String name, String name2, double quantity, int status, long typeID) {
        this(ID, name, name2, status, typeID);
        // refreshDisplay first runs in the delegated constructor while quantity is still 0. It
        // runs again here so quantityString shows the given quantity.
        this.quantity = quantity;
        refreshDisplay();
    }

    public ProductEntity(long ID, String name, String name2, double price, double memberPrice, String barcode, double stockPrice) {
        this.ID = ID;
        this.name = name;
        this.name2 = name2;
        this.price = price;
        this.memberPrice = memberPrice;
        this.barcode = barcode;
        this.stockPrice = stockPrice;
        // The status is forced to 600001 (on shelf), so isNormal starts true, while typeID and
        // quantity stay 0.
        this.status = 600001;
        refreshDisplay();
    }

    public ProductEntity(long ID, String name, String name2, double price, double quantity, int status, long typeID,
                         String code, double memberPrice, String barcode, double stockPrice) {
        // The delegate sets status to 600001, and the assignment below replaces it with the given
        // status. refreshDisplay then runs again so isNormal and quantityString follow the new
        // values.
        this(ID, name, name2, price, memberPrice, barcode, stockPrice);
        this.quantity = quantity;
        this.status = status;
        this.typeID = typeID;
        this.code = code;
        refreshDisplay();
    }

    public ProductEntity(long ID, String name, String name2, double price, double quantity, int status, long typeID,
                         String code, double memberPrice, String barcode, int numberDecimal, double productDiscount) {
        // Passes 0 as the stock price, so products made this way have stockPrice 0.
        this(ID, name, name2, price, quantity, status, typeID, code, memberPrice, barcode, 0);
        this.numberDecimal = numberDecimal;
        this.productDiscount = productDiscount;
        refreshDisplay();
    }

    /**
     * 复制商品；属性列表和规格列表复制为新的列表
     */
    public ProductEntity(ProductEntity other) {
        // Copies field by field. A field added to the class must also be added here, or copies and
        // every builder result will silently lose it.
        this.ID = other.ID;
        this.name = other.name;
        this.typeName = other.typeName;
        this.name2 = other.name2;
        this.price = other.price;
        this.quantity = other.quantity;
        this.status = other.status;
        this.typeID = other.typeID;
        this.code = other.code;
        this.memberPrice = other.memberPrice;
        this.barcode = other.barcode;
        this.stockPrice = other.stockPrice;
        this.priceType = other.priceType;
        this.numberDecimal = other.numberDecimal;
        this.productDiscount = other.productDiscount;
        this.category = other.category;
        this.sTaste = other.sTaste;
        this.spareField1 = other.spareField1;
        this.partInMemberPoint = other.partInMemberPoint;
        this.promotionDiscount = other.promotionDiscount;
        this.changeProductPrice = other.changeProductPrice;
        this.productStockSufficient = other.productStockSufficient;
        this.sellOff = other.sellOff;
        this.specificationId = other.specificationId;
        // Each list is a new ArrayList holding the same element objects. Adding or removing items
        // in the copy leaves the source list alone, but changing an element, such as an
        // attribute's qty, shows in both.
        this.specificationEntities = other.specificationEntities == null ? null : new ArrayList<>(other.specificationEntities);
        this.attributeRuleEntities = other.attributeRuleEntities == null ? new ArrayList<>() : new ArrayList<>(other.attributeRuleEntities);
        // clothesSizeInfo and the other object fields are shared by reference with the source, not
        // duplicated.
        this.clothesSizeInfo = other.clothesSizeInfo;
        this.dateTime = other.dateTime;
        this.scanOrderItemId = other.scanOrderItemId;
        this.scaleCode = other.scaleCode;
        this.ingredientDescription = other.ingredientDescription;
        this.costPrice = other.costPrice;
        this.barcodeScaleOpen = other.barcodeScaleOpen;
        this.hotKey = other.hotKey;
        this.plu = other.plu;
        this.productParentID = other.productParentID;
        this.productOfMealSet = other.productOfMealSet;
        this.imgUrls = other.imgUrls == null ? new ArrayList<>() : new ArrayList<>(other.imgUrls);
        // Rebuilds the display fields from the copied values rather than copying them. This
        // corrects any that were stale in the source, such as after the builders' direct field
        // writes.
        refreshDisplay();
    }

    /**
     * 复制商品作为另一个商品（如补货时新增规格的模板，id 为 0 表示还没有保存）
     */
    public ProductEntity(ProductEntity other, long id) {
        this(other);
        // ID changes after refreshDisplay has run. This is fine because none of the display fields
        // depend on ID.
        this.ID = id;
    }

    /**
     * 重新生成显示用的名称、状态和数量文字
     */
    protected void refreshDisplay() {
        nameOfListShow = buildNameOfListShow();
        // Only status 600001 with sellOff false counts as normal. Status 600002 or 600004, or a
        // sold-off product, does not.
        isNormal = status == 600001 && !sellOff;
        // A numberDecimal of 0 or less falls back to 2 places, e.g. quantity 3.456 shows "3.46".
        quantityString = formatNumber(quantity, numberDecimal > 0 ? numberDecimal : 2);
    }

    private String buildNameOfListShow() {
        String base = name == null ? "" : name;
        // When size info is set, its color and size text is added in brackets. A null name then
        // gives just the bracketed part.
        if (clothesSizeInfo != null) {
            return base + "(" + clothesSizeInfo.getColorSizeNameString() + ")";
        }
        return base;
    }

    private static String formatNumber(double value, int decimals) {
        // Rounds half up, then drops trailing zeros, e.g. 2.50 gives "2.5" and 3.456 with 2 places
        // gives "3.46".
        java.math.BigDecimal number = java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros();
        // Stripping can leave a negative scale, as 100.00 becomes 1E+2. Such a scale is set back
        // to 0, so the text is "100".
        return number.scale() < 0 ? number.setScale(0).toPlainString() : number.toPlainString();
    }

    /**
     * 金额文字：货币符号加按店铺小数位数格式化的金额，如 "¥12.50"
     */
    private static String formatAmount(double amount) {
        // The shop's decimal count is read on every call, so a change to that setting shows on the
        // next call. For example, 12.5 with 2 decimals gives the symbol followed by "12.50".
        int decimals = com.ixsalia.db.LQKConfiguration.getInstance().getDecimals();
        return com.ixsalia.db.DbApplication.getCurrencySymbol()
                + java.math.BigDecimal.valueOf(amount).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    public long getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
        // Keeps quantityString in step with the new quantity. Writing the public quantity field
        // directly skips this until getQuantityString or another refresh runs.
        refreshDisplay();
    }

    public double getMemberPrice() {
        return memberPrice;
    }

    public double getStockPrice() {
        return stockPrice;
    }

    /**
     * 价格类型：1 为临时价（售价在收银时输入）
     */
    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public double getProductDiscount() {
        return productDiscount;
    }

    public void setProductDiscount(double productDiscount) {
        this.productDiscount = productDiscount;
    }

    public int getCategory() {
        return category;
    }

    public String getsTaste() {
        return sTaste;
    }

    public void setsTaste(String sTaste) {
        this.sTaste = sTaste;
    }

    public String getsSpareField1() {
        return spareField1;
    }

    /**
     * 同 {@link #getsSpareField1()}（Kotlin 调用方写作 sSpareField1）
     */
    public String getSSpareField1() {
        return spareField1;
    }

    public void setsSpareField1(String sSpareField1) {
        this.spareField1 = sSpareField1;
    }

    public boolean isPartInMemberPoint() {
        return partInMemberPoint;
    }

    public void setPartInMemberPoint(boolean partInMemberPoint) {
        this.partInMemberPoint = partInMemberPoint;
    }

    public Double getPromotionDiscount() {
        return promotionDiscount;
    }

    public boolean isChangeProductPrice() {
        return changeProductPrice;
    }

    public void setChangeProductPrice(boolean changeProductPrice) {
        this.changeProductPrice = changeProductPrice;
    }

    public boolean isProductStockSufficient() {
        return productStockSufficient;
    }

    public void setProductStockSufficient(boolean productStockSufficient) {
        this.productStockSufficient = productStockSufficient;
    }

    public void setSellOff(boolean sellOff) {
        this.sellOff = sellOff;
        refreshDisplay();
    }

    public void setSpecificationId(long specificationId) {
        this.specificationId = specificationId;
    }

    public void setSpecificationEntities(ArrayList<ProductEntity> specificationEntities) {
        this.specificationEntities = specificationEntities;
    }

    public ArrayList<ProductAttributeRuleEntity> getAttributeRuleEntities() {
        return attributeRuleEntities;
    }

    public void setAttributeRuleEntities(ArrayList<ProductAttributeRuleEntity> attributeRuleEntities) {
        // Stores the caller's list itself, so the caller's later changes show here. A null
        // argument is kept as is.
        this.attributeRuleEntities = attributeRuleEntities;
    }

    public ClothesSizeInfo getClothesSizeInfo() {
        return clothesSizeInfo;
    }

    public void setClothesSizeInfo(ClothesSizeInfo clothesSizeInfo) {
        this.clothesSizeInfo = clothesSizeInfo;
        // Rebuilds nameOfListShow so the list name gains or loses the bracketed size text.
        refreshDisplay();
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public long getScanorderItemId() {
        return scanOrderItemId;
    }

    public void setScanorderItemId(long scanOrderItemId) {
        this.scanOrderItemId = scanOrderItemId;
    }

    public String getProductName() {
        return name;
    }

    /**
     * 商品说明（配料等）
     */
    public String getDescription() {
        return ingredientDescription;
    }

    public String getBarcode() {
        return barcode;
    }

    public long getTypeID() {
        return typeID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        refreshDisplay();
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMemberPrice(double memberPrice) {
        this.memberPrice = memberPrice;
    }

    public void setStockPrice(double stockPrice) {
        this.stockPrice = stockPrice;
    }

    public double getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(double costPrice) {
        this.costPrice = costPrice;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * 套餐（组合商品，类别为 2）
     */
    public boolean isMealSet() {
        // Only category 2 counts; 0 and 1 do not.
        return category == 2;
    }

    /**
     * 套餐中的单品
     */
    public boolean isProductOfMealSet() {
        return productOfMealSet;
    }

    public void setProductOfMealSet(boolean productOfMealSet) {
        this.productOfMealSet = productOfMealSet;
    }

    /**
     * 称重商品（按重量计价）
     */
    public boolean isWeightFlag() {
        return priceType == 1;
    }

    public long getProductParentID() {
        return productParentID;
    }

    public void setProductParentID(long productParentID) {
        this.productParentID = productParentID;
    }

    /**
     * 条码秤上的商品编码（PLU 热键）
     */
    public int getnSpareField3() {
        return scaleCode;
    }

    public void setnSpareField3(int scaleCode) {
        this.scaleCode = scaleCode;
    }

    public ArrayList<ProductPicture> getImgUrls() {
        return imgUrls;
    }

    public void setImgUrls(ArrayList<ProductPicture> imgUrls) {
        this.imgUrls = imgUrls == null ? new ArrayList<>() : imgUrls;
    }

    public String getPriceString() {
        // setPriceString wins when it is set. Otherwise the sales price is formatted with the
        // currency symbol on each call.
        return priceString != null ? priceString : formatAmount(price);
    }

    /** 标签上的价格文字（如称重后的总价），设了之后 getPriceString 返回它 */
    public void setPriceString(String priceString) {
        this.priceString = priceString;
    }

    public String getMemberPriceString() {
        return formatAmount(memberPrice);
    }

    public String getStockPriceString() {
        return formatAmount(stockPrice);
    }

    /**
     * 库存数量的显示文字
     */
    public String getQuantityString() {
        // Recomputes from the current quantity and numberDecimal. It therefore also picks up
        // direct writes to those public fields, and it stores the new text back into
        // quantityString.
        quantityString = formatNumber(quantity, numberDecimal > 0 ? numberDecimal : 2);
        return quantityString;
    }

    /**
     * 复制一个商品并修改售价、进货价
     */
    public static class Builder {
        private final ProductEntity entity;

        public Builder(ProductEntity product) {
            // Works on its own copy, so setting prices never changes the product that was passed
            // in.
            entity = new ProductEntity(product);
        }

        public Builder setSalesPrice(double salesPrice) {
            // Writes the field directly. No refresh is needed because no display field depends on
            // price.
            entity.price = salesPrice;
            return this;
        }

        public Builder setStockPrice(double stockPrice) {
            entity.stockPrice = stockPrice;
            return this;
        }

        public ProductEntity build() {
            // Returns a further copy, so building several times from one builder gives independent
            // products.
            return new ProductEntity(entity);
        }
    }

    /**
     * 由商品编辑资料生成商品
     */
    public static final class ProductEntityBuilder {
        private final ProductEntity entity;

        public ProductEntityBuilder(long ID, String name, String name2) {
            // Starts with status 600001 and category 0. typeName stays empty until it is set.
            entity = new ProductEntity(ID, name, name2, 600001, 0L);
        }

        public ProductEntityBuilder scaleCode(int scaleCode) {
            entity.scaleCode = scaleCode;
            return this;
        }

        public ProductEntityBuilder typeName(String typeName) {
            entity.typeName = typeName;
            return this;
        }

        public ProductEntityBuilder barcode(String barcode) {
            entity.barcode = barcode;
            return this;
        }

        public ProductEntityBuilder ingredientDescription(String ingredientDescription) {
            entity.ingredientDescription = ingredientDescription;
            return this;
        }

        public ProductEntityBuilder price(double price) {
            entity.price = price;
            return this;
        }

        public ProductEntityBuilder qty(double qty) {
            entity.quantity = qty;
            return this;
        }

        public ProductEntityBuilder costPrice(double costPrice) {
            entity.costPrice = costPrice;
            return this;
        }

        public ProductEntityBuilder type(long type) {
            entity.typeID = type;
            return this;
        }

        public ProductEntityBuilder vipPrice(double vipPrice) {
            entity.memberPrice = vipPrice;
            return this;
        }

        public ProductEntityBuilder priceType(int priceType) {
            entity.priceType = priceType;
            return this;
        }

        public ProductEntityBuilder barcodeScaleOpen(boolean barcodeScaleOpen) {
            entity.barcodeScaleOpen = barcodeScaleOpen;
            return this;
        }

        public ProductEntityBuilder hotKey(String hotKey) {
            entity.hotKey = hotKey;
            return this;
        }

        public ProductEntityBuilder plu(String plu) {
            entity.plu = plu;
            return this;
        }

        public ProductEntityBuilder clothesSizeInfo(ClothesSizeInfo clothesSizeInfo) {
            entity.clothesSizeInfo = clothesSizeInfo;
            return this;
        }

        public ProductEntityBuilder productStatus(int productStatus) {
            // Changes status without refreshing isNormal. The copy made by build brings the
            // display fields in line.
            entity.status = productStatus;
            return this;
        }

        public ProductEntityBuilder partInMemberPoint(boolean partInMemberPoint) {
            entity.partInMemberPoint = partInMemberPoint;
            return this;
        }

        public ProductEntityBuilder stockPrice(double stockPrice) {
            entity.stockPrice = stockPrice;
            return this;
        }

        /**
         * 每次返回一个新的商品，之后对 builder 的修改不影响已生成的商品
         */
        public ProductEntity build() {
            return new ProductEntity(entity);
        }
    }
}
