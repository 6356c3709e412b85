/*
 * Holds one product's editable fields, mostly as text, and moves them between three forms: a
 * nested Builder, the entity itself, and two outputs. An entity is made by Builder.build or the
 * private no-argument constructor. toBuilder copies it back into a Builder, and the chained
 * setters change it in place and return it. toRequestParas packs the fields into two JSON objects,
 * t_product and t_product_ext1, inside a map. toProductEntity parses the text fields into numbers
 * for a ProductEntity. When the clothes size list has entries, both outputs read only its first
 * entry, and equals and hashCode cover the same set of fields.
 */
package com.ixsalia.entity;

import android.text.TextUtils;

import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.db.pinyin.HanZiToPinYinUtil;
import com.ixsalia.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDialogEntity implements Serializable {
    /**
     * Used as "_id" in both JSON objects. It is compared with sParentProductID to decide the
     * parent flag, and toProductEntity parses it with ToastUtil.parseLong.
     */
    private String sProductID = "";
    /**
     * Read through getParentID. toRequestParas calls equals on it, so it must be non-null when
     * that method runs. It defaults to "" here and in the Builder.
     */
    private String sParentProductID = "";
    private String sProductName = "";
    private String sBarcode = "";
    /**
     * Numeric values are kept as text and only turned into numbers in toProductEntity. The
     * no-argument constructor keeps these "0" defaults, while a Builder starts its price fields as
     * "".
     */
    private String sPrice = "0";
    private String sQty = "0";
    /**
     * Sent as fStockPrice and fCostPrice unless colour-size mode replaces both with the first
     * clothes entry's stock price.
     */
    private String fStockPrice = "0";
    private String fCostPrice = "0";
    private String type = "";
    private String typeName = "";
    private String fVipPrice = "0";
    private String hotKey = "";
    /**
     * Sent as text under sSpareField2 of t_product_ext1, and parsed with ToastUtil.parseInt in
     * toProductEntity.
     */
    private String priceType = "";

    private String weight = "";
    private String plu = "";
    /**
     * Goes into nSpareField3 of t_product only when barcodeScaleOpen is true and this value is
     * non-empty. Otherwise "0" is sent.
     */
    private String scaleCode = "";
    /**
     * Serialized by toPictureJsonArray under the "default" key inside the sSpareField1 JSON string
     * of t_product.
     */
    private List<ProductPicture> imgUrls = new ArrayList<>();
    /**
     * toRequestParas and toProductEntity read only index 0. Other entries matter only to equals
     * and hashCode.
     */
    private List<ClothesSizeInfo> mClothesSizeInfos = new ArrayList<>();

    /**
     * Not sent by toRequestParas or toProductEntity. It is carried by the Builder, toBuilder and
     * the equality methods.
     */
    private int nShowWhere;
    private boolean barcodeScaleOpen; //称斤开关

    /**
     * Neither output method reads oldQty or oldStockPrice. clone carries oldStockPrice but not
     * oldQty.
     */
    private double oldQty;
    private double oldStockPrice;//成本单价

    private boolean isStockManage; //库存管理
    /**
     * Formatted with "%d" into a string for nSpareField5 of t_product_ext1. For example, 365
     * becomes "365".
     */
    private int guaranteePeriod; //数据库字段为nSpareField5，数据类型为数字
    private String productSpecification = ""; //sSpareField1
    private String productOrigin = "";//placeOfOrigin
    private String ingredientDescription = ""; //ingredientDescription
    private double extraCoupon; // 附加券金额
    /**
     * Defaults to null. Objects.equals and Objects.hash accept null, so an entity without set-menu
     * entries still compares and hashes.
     */
    private ArrayList<Map<String, Object>> arrProducts;// 套餐条目项
    /**
     * Same default as Builder.productStatus, so an entity is never left with int zero unless a
     * caller sets it.
     */
    private int productStatus = 600001;
    /**
     * toRequestParas sends the inverse as text: true becomes "0" and false becomes "1" in
     * nSpareField7.
     */
    private boolean partInMemberPoint = true;

    /**
     * Returns the field itself, so changes a caller makes to the list are seen by this entity and
     * by any entity sharing the list.
     */
    public List<ClothesSizeInfo> getClothesSizeInfos() {
        return mClothesSizeInfos;
    }

    /**
     * These four constants are the key names inside the JSON string stored in sSpareField1 of
     * t_product.
     */
    public static final String DEFAULT_IMG_NAME="default";
    public static final String DEFAULT_INGREDIENT_DESCRIPTION="ingredientDescription";
    public static final String DEFAULT_PLACE_OF_ORIGIN="placeOfOrigin";
    public static final String DEFAULT_PLACE_OF_EXTRA_COUPON ="extraCoupon";

    /**
     * 把商品图片列表转换为json数组
     */
    private JSONArray toPictureJsonArray(List<ProductPicture> productImgUrls) {
        // Turns each picture into an object with its index and three size keys, keeping list
        // order. A null list makes the for-each throw, and the catch then returns the empty array.
        // An exception partway returns only the pictures already added.
        JSONArray jsonArray = new JSONArray();
        try {
            for(ProductPicture e : productImgUrls) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("index", e.getIndex());
                jsonObject.put("p160", e.getP160());
                jsonObject.put("p320", e.getP320());
                jsonObject.put("p800", e.getP800());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * 转换为网络请求的参数
     * @param isProductColorSize 判断是否使用了商品颜色尺码
     * @return 返回Map
     */
    public HashMap<String, Object> toRequestParas(boolean isProductColorSize) {
        // The map gets t_product only after all its keys are put, and t_product_ext1 last. A
        // JSONException aborts the rest, so the caller can receive a map missing one or both keys.
        HashMap<String, Object> paras = new HashMap<>();
        JSONObject t_product = new JSONObject();
        JSONObject t_product_ext1 = new JSONObject();

        try{

            t_product.put("_id", getsProductID());
            t_product.put("sProductName" ,getsProductName());
            t_product.put("sBarcode", getsBarcode());
            t_product.put("nProductType", getType());
            t_product.put("nProductStatus", getProductStatus());
            t_product.put("nStockQty", getsQty());
            // In colour-size mode with a non-null, non-empty list, both cost and stock price come
            // from the first entry's stock price. fCostPrice and fStockPrice are then ignored.
            if(isProductColorSize && getClothesSizeInfos() != null && getClothesSizeInfos().size() > 0) {
                t_product.put("fCostPrice", getClothesSizeInfos().get(0).getStockPrice());
                t_product.put("fStockPrice", getClothesSizeInfos().get(0).getStockPrice());
            } else {
                t_product.put("fCostPrice", getfCostPrice());
                t_product.put("fStockPrice", getfStockPrice());
            }
            t_product.put("fSalePrice", getsPrice());
            t_product.put("fDiscountSalePrice", getfVipPrice());

            String scaleCode = getScaleCode();
            // With the scale switch on and scaleCode "12", this sends "12". With the switch off,
            // or an empty code, it sends "0".
            t_product.put("nSpareField3", !isBarcodeScaleOpen() || TextUtils.isEmpty(scaleCode) ? "0" : scaleCode);

            // These values are nested as a JSON string, not an object: the whole object is turned
            // into text before it is stored under sSpareField1.
            JSONObject objExtPicSpecOrigin = new JSONObject();
            objExtPicSpecOrigin.put(DEFAULT_INGREDIENT_DESCRIPTION, getIngredientDescription());
            objExtPicSpecOrigin.put(DEFAULT_PLACE_OF_ORIGIN, getProductOrigin());
            objExtPicSpecOrigin.put(DEFAULT_PLACE_OF_EXTRA_COUPON, getExtraCoupon());//附加券
            objExtPicSpecOrigin.put(DEFAULT_IMG_NAME, toPictureJsonArray(getImgUrls()));
            t_product.put("sSpareField1", objExtPicSpecOrigin.toString());

            // 添加商品信息到 t_product
            HanZiToPinYinUtil.PinYinResult pinYin = HanZiToPinYinUtil.Companion.convert(getsProductName());
            t_product.put("sText", pinYin.getText() + " " + pinYin.getInitials());
            t_product.put("sSpareField2", pinYin.getInitials());
            t_product.put("sSpareField4", pinYin.getFullPinYin());

            paras.put("t_product",t_product);

            // Inverted mapping: a product that takes part in member points is sent as 0.
            int partInMemberPoint = isPartInMemberPoint() ? 0 : 1;

            // Held as Object so that a null plu can be replaced by the integer 0, while a non-null
            // plu is sent as its string.
            Object plu = getPlu();
            String hotKey = getHotKey();
            // An empty or null hot key is sent as "0", matching the numeric-looking defaults of
            // the other spare fields.
            if(TextUtils.isEmpty(hotKey)) {
                hotKey = "0";
            }

            t_product_ext1.put("_id", getsProductID());
            // String.format uses the default locale. nSpareField5 here is a separate column from
            // the one in t_product.
            t_product_ext1.put("nSpareField5", String.format("%d", getGuaranteePeriod()));
            // 产品规格
            String prodSpec = getProductSpecification();
            // Both branches store a string, so a null specification is sent as "". This
            // sSpareField1 lives in t_product_ext1, separate from the JSON string in t_product.
            if (!TextUtils.isEmpty(prodSpec)) {
                t_product_ext1.put("sSpareField1", prodSpec);
            } else {
                t_product_ext1.put("sSpareField1", "");
            }
            // 是否是父商品
            if (getParentID().equals(getsProductID())) {
                t_product_ext1.put("nSpareField6", "1");
            } else {
                t_product_ext1.put("nSpareField6", "0");
            }

            // 父商品id
            t_product_ext1.put("nSpareField4", getParentID());
            // 计价方式
            t_product_ext1.put("sSpareField2", getPriceType());

            //是否参与会员积分
            t_product_ext1.put("nSpareField7", partInMemberPoint + "");

            // PLU编码
            t_product_ext1.put("nSpareField1", plu == null ? 0 : plu);
            // 颜色id和尺码编码
            if(!getClothesSizeInfos().isEmpty()) {
                ClothesSizeInfo clothesSizeInfo = getClothesSizeInfos().get(0);
                t_product_ext1.put("nSpareField8", clothesSizeInfo.getColor().getId());
                t_product_ext1.put("nSpareField9", clothesSizeInfo.getSize().getCode());
            } else {
                t_product_ext1.put("nSpareField8", 0);
                t_product_ext1.put("nSpareField9", 0);
            }

            // 快捷键
            t_product_ext1.put("nSpareField2", hotKey);
            // 称斤开关
            boolean barcodeScaleOpen = isBarcodeScaleOpen();
            // t_product_ext1 carries the switch itself as "1" or "0", while nSpareField3 of
            // t_product carries the scale code.
            t_product_ext1.put("nSpareField3", (barcodeScaleOpen ? 1 : 0) + "");

            paras.put("t_product_ext1",t_product_ext1);

        } catch (JSONException e){
            e.printStackTrace();
        }

        return paras;
    }


    /**
     * Converts text fields with ToastUtil parse helpers; the CharSequence casts select the
     * parseDouble overload taking a CharSequence. Unlike toRequestParas, cost and stock price
     * always come from fCostPrice and fStockPrice. typeName, weight, pictures and the spare-field
     * values are not passed.
     */
    public ProductEntity toProductEntity(){
        ProductEntity.ProductEntityBuilder builder =  new ProductEntity.ProductEntityBuilder(ToastUtil.parseLong(sProductID),sProductName,"");
        // The scale code is passed whether or not the scale switch is on, unlike the "0"
        // substitution in toRequestParas.
        builder.scaleCode(ToastUtil.parseInt(scaleCode));
        builder.barcode(sBarcode);
        builder.ingredientDescription(ingredientDescription);
        builder.price(ToastUtil.parseDouble((CharSequence) sPrice));
        builder.qty(ToastUtil.parseDouble((CharSequence) sQty));
        builder.costPrice(ToastUtil.parseDouble((CharSequence) fCostPrice));
        builder.type(ToastUtil.parseLong(type));
        builder.vipPrice(ToastUtil.parseDouble((CharSequence) fVipPrice));
        builder.priceType(ToastUtil.parseInt(priceType));
        builder.barcodeScaleOpen(barcodeScaleOpen);
        builder.hotKey(hotKey);
        builder.plu(plu);
        // A product without colour and size (an empty list) gets no ClothesSizeInfo.
        builder.clothesSizeInfo(mClothesSizeInfos.isEmpty() ? null : mClothesSizeInfos.get(0));
        builder.productStatus(productStatus);
        builder.partInMemberPoint(partInMemberPoint);
        builder.stockPrice(ToastUtil.parseDouble((CharSequence) fStockPrice));
        return builder.build();
    }

    /**
     * Set only through the chained setter sBatchTotalAmount. It stays null otherwise and is left
     * out of the Builder, clone, equals and hashCode.
     */
    private String sBatchTotalAmount;

    /**
     * Fields mirror the entity, but numeric text defaults to "" rather than "0". An entity built
     * without a price therefore has sPrice "", and toProductEntity parses that empty text.
     */
    public static final class Builder {
        private String productId = "";
        private String productName = "";
        private String barcode = "";
        private String price = "";
        private String qty = "";
        private int showWhere;
        private String stockPrice = "";
        private String costPrice = "";
        private String type = "";
        private String typeName = "";
        private String vipPrice = "";
        private String hotKey = "";
        private String priceType = "";
        private String weight = "";
        private boolean barcodeScaleOpen;
        private String plu = "";
        private String scaleCode = "";
        private double oldQty;
        private double oldStockPrice;
        private boolean isStockManage;
        private int guaranteePeriod;
        private String productSpecification = "";
        private String productOrigin = "";
        private String ingredientDescription = "";
        private double extraCoupon;
        private ArrayList<Map<String, Object>> arrProducts;
        /**
         * Public, unlike the other Builder fields, so callers can also set it directly. Its
         * default matches the entity's.
         */
        public  int productStatus = 600001;
        private boolean partInMemberPoint = true;
        /**
         * The setters store the given list reference. Passing null leaves the built entity with a
         * null list, and the methods that read the list then need it non-null.
         */
        private List<ClothesSizeInfo> clothesSizeInfos = new ArrayList<>();
        private String parentProductId = "";
        private List<ProductPicture> imgUrls = new ArrayList<>();

        /**
         * The list is shared, not copied: the built entity and the caller hold the same instance.
         */
        public Builder clothesSizeInfos(List<ClothesSizeInfo> clothesSizeInfos){
            this.clothesSizeInfos = clothesSizeInfos;
            return this;
        }

        /**
         * Shares the list reference with the built entity, as clothesSizeInfos does.
         */
        public Builder imgUrls(List<ProductPicture> imgUrls){
            this.imgUrls = imgUrls;
            return this;
        }

        public Builder vipPrice(String vipPrice) {
            this.vipPrice = vipPrice;
            return this;
        }

        public Builder hotKey(String hotKey) {
            this.hotKey = hotKey;
            return this;
        }

        public Builder ingredientDescription(String ingredientDescription) {
            this.ingredientDescription = ingredientDescription;
            return this;
        }

        /**
         * The only way a Builder sets the parent ID. toBuilder does not set it, so it stays ""
         * unless given here.
         */
        public Builder parentProductId(String parentProductId) {
            this.parentProductId = parentProductId;
            return this;
        }

        public Builder plu(String plu) {
            this.plu = plu;
            return this;
        }

        public Builder priceType(String priceType) {
            this.priceType = priceType;
            return this;
        }

        public Builder productOrigin(String productOrigin) {
            this.productOrigin = productOrigin;
            return this;
        }

        public Builder productSpecification(String productSpecification) {
            this.productSpecification = productSpecification;
            return this;
        }

        public Builder barcode(String barcode) {
            this.barcode = barcode;
            return this;
        }

        public Builder price(String price) {
            this.price = price;
            return this;
        }

        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder qty(String qty) {
            this.qty = qty;
            return this;
        }

        public Builder typeName(String typeName) {
            this.typeName = typeName;
            return this;
        }

        public Builder scaleCode(String scaleCode) {
            this.scaleCode = scaleCode;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder weight(String weight) {
            this.weight = weight;
            return this;
        }

        public Builder costPrice(String costPrice) {
            this.costPrice = costPrice;
            return this;
        }

        /**
         * nShowWhere travels only through the Builder, toBuilder and equality, and neither output
         * method reads it.
         */
        public Builder showWhere(int showWhere) {
            this.showWhere = showWhere;
            return this;
        }

        public Builder oldStockPrice(double oldStockPrice) {
            this.oldStockPrice = oldStockPrice;
            return this;
        }

        public Builder barcodeScaleOpen(boolean barcodeScaleOpen) {
            this.barcodeScaleOpen = barcodeScaleOpen;
            return this;
        }

        public Builder stockPrice(String stockPrice) {
            this.stockPrice = stockPrice;
            return this;
        }

        public Builder productStatus(int productStatus) {
            this.productStatus = productStatus;
            return this;
        }

        public Builder guaranteePeriod(int guaranteePeriod) {
            this.guaranteePeriod = guaranteePeriod;
            return this;
        }

        public Builder oldQty(double oldQty) {
            this.oldQty = oldQty;
            return this;
        }

        public Builder partInMemberPoint(boolean partInMemberPoint) {
            this.partInMemberPoint = partInMemberPoint;
            return this;
        }

        public Builder extraCoupon(double extraCoupon) {
            this.extraCoupon = extraCoupon;
            return this;
        }

        public Builder isStockManage(boolean isStockManage) {
            this.isStockManage = isStockManage;
            return this;
        }

        public Builder arrProducts(ArrayList<Map<String, Object>> arrProducts) {
            this.arrProducts = arrProducts;
            return this;
        }
        
        /**
         * Each call makes a new entity from the current Builder state, so one Builder can produce
         * several entities that share its list references.
         */
        public ProductDialogEntity build() {
            return new ProductDialogEntity(this);
        }
    }

    public int getnShowWhere() {
        return nShowWhere;
    }

    public double getOldQty() {
        return oldQty;
    }

    public double getOldStockPrice() {
        return oldStockPrice;
    }

    public boolean isStockManage() {
        return isStockManage;
    }

    public int getGuaranteePeriod() {
        return guaranteePeriod;
    }

    public String getProductSpecification() {
        return productSpecification;
    }

    public String getProductOrigin() {
        return productOrigin;
    }

    public String getIngredientDescription() {
        return ingredientDescription;
    }

    public double getExtraCoupon() {
        return extraCoupon;
    }

    public ArrayList<Map<String, Object>> getArrProducts() {
        return arrProducts;
    }

    public int getProductStatus() {
        return productStatus;
    }

    /**
     * Read by toRequestParas and sent inverted as nSpareField7.
     */
    public boolean isPartInMemberPoint() {
        return partInMemberPoint;
    }

    public String getsProductID() {
        return sProductID;
    }


    public void setIngredientDescription(String ingredientDescription) {
        this.ingredientDescription = ingredientDescription;
    }

    public void setProductOrigin(String productOrigin) {
        this.productOrigin = productOrigin;
    }

    public void setProductSpecification(String productSpecification) {
        this.productSpecification = productSpecification;
    }

    public void setGuaranteePeriod(int guaranteePeriod) {
        this.guaranteePeriod = guaranteePeriod;
    }

    public void setExtraCoupon(double extraCoupon) {
        this.extraCoupon = extraCoupon;
    }

    public void setArrProducts(ArrayList<Map<String, Object>> arrProducts) {
        this.arrProducts = arrProducts;
    }

    /**
     * Changing this affects the parent flag and nSpareField4 in the next toRequestParas call.
     */
    public void setParentProductID(String parentProductID) {
        sParentProductID = parentProductID;
    }

    public void setPartInMemberPoint(boolean partInMemberPoint) {
        this.partInMemberPoint = partInMemberPoint;
    }

    // Kotlin 调用方按属性名读取（如 entity.sBarcode）

    public String getSProductID() {
        return getsProductID();
    }

    public String getSProductName() {
        return getsProductName();
    }

    public String getSBarcode() {
        return getsBarcode();
    }

    public String getSPrice() {
        return getsPrice();
    }

    public String getFStockPrice() {
        return getfStockPrice();
    }

    public String getFCostPrice() {
        return getfCostPrice();
    }

    public String getFVipPrice() {
        return getfVipPrice();
    }

    public String getsProductName() {
        return sProductName;
    }

    public String getsBarcode() {
        return sBarcode;
    }

    public String getsPrice() {
        return sPrice;
    }

    public String getsQty() {
        return sQty;
    }

    public String getfStockPrice() {
        return fStockPrice;
    }

    public String getfCostPrice() {
        return fCostPrice;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getfVipPrice() {
        return fVipPrice;
    }

    public String getHotKey() {
        return hotKey;
    }

    public String getPriceType() {
        return priceType;
    }

    public String getWeight() {
        return weight;
    }

    public boolean isBarcodeScaleOpen() {
        return barcodeScaleOpen;
    }

    public String getPlu() {
        return plu;
    }

    public String getScaleCode() {
        return scaleCode;
    }

    public List<ProductPicture> getImgUrls() {
        return imgUrls;
    }

    /**
     * A shared instance from the no-argument constructor, holding the field initializer defaults.
     * The chained setters mutate in place, so calling one on NONE changes it for every holder.
     */
    public static ProductDialogEntity NONE = new ProductDialogEntity();

    /**
     * Private, so outside code gets entities only through the Builder or NONE.
     */
    private ProductDialogEntity() {
    }

    /**
     * Copies every Builder field by reference, including both lists, so the Builder and entity
     * share them.
     */
    private ProductDialogEntity(Builder builder) {
        sProductID = builder.productId;
        sProductName = builder.productName;
        sBarcode = builder.barcode;
        sPrice = builder.price;
        sQty = builder.qty;
        nShowWhere = builder.showWhere;
        fStockPrice = builder.stockPrice;
        fCostPrice = builder.costPrice;
        type = builder.type;
        typeName = builder.typeName;
        fVipPrice = builder.vipPrice;
        hotKey = builder.hotKey;
        priceType = builder.priceType;
        weight = builder.weight;
        barcodeScaleOpen = builder.barcodeScaleOpen;
        plu = builder.plu;
        scaleCode = builder.scaleCode;
        oldQty = builder.oldQty;
        oldStockPrice = builder.oldStockPrice;
        isStockManage = builder.isStockManage;
        guaranteePeriod = builder.guaranteePeriod;
        productSpecification = builder.productSpecification;
        productOrigin = builder.productOrigin;
        ingredientDescription = builder.ingredientDescription;
        extraCoupon = builder.extraCoupon;
        arrProducts = builder.arrProducts;
        productStatus = builder.productStatus;
        partInMemberPoint = builder.partInMemberPoint;
        this.mClothesSizeInfos = builder.clothesSizeInfos;
        sParentProductID = builder.parentProductId;
        this.imgUrls = builder.imgUrls;
    }

    /**
     * A null entity yields a fresh Builder with its own defaults. parentProductId and imgUrls are
     * not copied, so an entity rebuilt from this Builder has "" and an empty list for them. The
     * lists that are copied are shared references.
     */
    public static Builder toBuilder(ProductDialogEntity entity) {
        Builder builder;
        if (null != entity) {
            builder = new Builder();
            builder.productId(entity.sProductID);
            builder.productName(entity.sProductName);
            builder.barcode(entity.sBarcode);
            builder.price(entity.sPrice);
            builder.qty(entity.sQty);
            builder.showWhere(entity.nShowWhere);
            builder.stockPrice(entity.fStockPrice);
            builder.costPrice(entity.fCostPrice);
            builder.type(entity.type);
            builder.vipPrice(entity.fVipPrice);
            builder.hotKey(entity.hotKey);
            builder.priceType(entity.priceType);
            builder.weight(entity.weight);
            builder.barcodeScaleOpen(entity.barcodeScaleOpen);
            builder.plu(entity.plu);
            builder.scaleCode(entity.scaleCode);
            builder.oldQty(entity.oldQty);
            builder.oldStockPrice(entity.oldStockPrice);
            builder.isStockManage(entity.isStockManage);
            builder.guaranteePeriod(entity.guaranteePeriod);
            builder.productSpecification(entity.productSpecification);
            builder.productOrigin(entity.productOrigin);
            builder.ingredientDescription(entity.ingredientDescription);
            builder.arrProducts(entity.arrProducts);
            builder.extraCoupon(entity.extraCoupon);
            builder.productStatus(entity.productStatus);
            builder.partInMemberPoint(entity.partInMemberPoint);
            builder.partInMemberPoint(entity.partInMemberPoint);
            builder.clothesSizeInfos(entity.mClothesSizeInfos);
            builder.typeName(entity.typeName);
        } else {
            builder = new Builder();
        }
        return builder;
    }

    /**
     * Unlike the Builder setters, these chained setters change this entity in place and return it.
     * Because equals and hashCode depend on these fields, mutating an entity held in a hash-based
     * collection changes its hash while it sits there.
     */
    public ProductDialogEntity sProductID(String sProductID) {
        this.sProductID = sProductID;
        return this;
    }
    public ProductDialogEntity sProductName(String sProductName) {
        this.sProductName = sProductName;
        return this;
    }

    public ProductDialogEntity sBarcode(String sBarcode) {
        this.sBarcode = sBarcode;
        return this;
    }

    public ProductDialogEntity sPrice(String sPrice) {
        this.sPrice = sPrice;
        return this;
    }

    public ProductDialogEntity sQty(String sQty) {
        this.sQty = sQty;
        return this;
    }

    public ProductDialogEntity nShowWhere(int nShowWhere) {
        this.nShowWhere = nShowWhere;
        return this;
    }


    public ProductDialogEntity fStockPrice(String fStockPrice) {
        this.fStockPrice = fStockPrice;
        return this;
    }

    public ProductDialogEntity fCostPrice(String fCostPrice) {
        this.fCostPrice = fCostPrice;
        return this;
    }

    public ProductDialogEntity type(String type) {
        this.type = type;
        return this;
    }

    public ProductDialogEntity typeName(String typeName) {
        this.typeName = typeName;
        return this;
    }

    public ProductDialogEntity fVipPrice(String fVipPrice) {
        this.fVipPrice = fVipPrice;
        return this;
    }

    public ProductDialogEntity hotKey(String hotKey) {
        this.hotKey = hotKey;
        return this;
    }

    public ProductDialogEntity priceType(String priceType) {
        this.priceType = priceType;
        return this;
    }

    public ProductDialogEntity weight(String weight) {
        this.weight = weight;
        return this;
    }

    public ProductDialogEntity barcodeScaleOpen(boolean barcodeScaleOpen) {
        this.barcodeScaleOpen = barcodeScaleOpen;
        return this;
    }

    public ProductDialogEntity plu(String plu) {
        this.plu = plu;
        return this;
    }

    public ProductDialogEntity scaleCode(String scaleCode) {
        this.scaleCode = scaleCode;
        return this;
    }

    public ProductDialogEntity oldQty(double oldQty) {
        this.oldQty = oldQty;
        return this;
    }

    public ProductDialogEntity oldStockPrice(double oldStockPrice) {
        this.oldStockPrice = oldStockPrice;
        return this;
    }

    public ProductDialogEntity isStockManage(boolean isStockManage) {
        this.isStockManage = isStockManage;
        return this;
    }

    public ProductDialogEntity guaranteePeriod(int guaranteePeriod) {
        this.guaranteePeriod = guaranteePeriod;
        return this;
    }

    /**
     * Replaces imgUrls with the given list reference, which is shared, not copied.
     */
    public ProductDialogEntity sImgUrls(List<ProductPicture> sImgUrls) {
        this.imgUrls = sImgUrls;
        return this;
    }

    public ProductDialogEntity productSpecification(String productSpecification) {
        this.productSpecification = productSpecification;
        return this;
    }

    public ProductDialogEntity productOrigin(String productOrigin) {
        this.productOrigin = productOrigin;
        return this;
    }

    public ProductDialogEntity ingredientDescription(String ingredientDescription) {
        this.ingredientDescription = ingredientDescription;
        return this;
    }

    public ProductDialogEntity extraCoupon(double extraCoupon) {
        this.extraCoupon = extraCoupon;
        return this;
    }

    public ProductDialogEntity arrProducts(ArrayList<Map<String, Object>> arrProducts) {
        this.arrProducts = arrProducts;
        return this;
    }

    public ProductDialogEntity productStatus(int productStatus) {
        this.productStatus = productStatus;
        return this;
    }

    public ProductDialogEntity partInMemberPoint(boolean partInMemberPoint) {
        this.partInMemberPoint = partInMemberPoint;
        return this;
    }

    /**
     * Stores the reference. A null list makes equals, toRequestParas and toProductEntity depend on
     * a non-null list being set first.
     */
    public ProductDialogEntity clothesSizeInfos(List<ClothesSizeInfo> clothesSizeInfos) {
        this.mClothesSizeInfos = clothesSizeInfos;
        return this;
    }

    /**
     * This value is not part of equality or either output, so setting it leaves comparisons
     * unchanged.
     */
    public ProductDialogEntity sBatchTotalAmount(String sBatchTotalAmount) {
        this.sBatchTotalAmount = sBatchTotalAmount;
        return this;
    }

    /**克隆商品的部分字段*/
    @Override
    public ProductDialogEntity clone() throws CloneNotSupportedException {
        // Builds a new entity through the Builder instead of super.clone, so this body does not
        // throw CloneNotSupportedException. Only the listed fields are copied. The others take
        // Builder defaults, such as "" for hotKey and scaleCode and true for partInMemberPoint,
        // and both lists are shared with the source.
        ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
        builder.productId(getsProductID());
        builder.barcode(getsBarcode());
        builder.productName(getsProductName());
        builder.stockPrice(getfStockPrice());
        builder.costPrice(getfCostPrice());
        builder.vipPrice(getfVipPrice());
        builder.oldStockPrice(getOldStockPrice());
        builder.price(getsPrice());
        builder.qty(getsQty());
        builder.type(getType());
        builder.ingredientDescription(getIngredientDescription());
        builder.imgUrls(getImgUrls());
        builder.productStatus(getProductStatus());
        builder.clothesSizeInfos(getClothesSizeInfos());
        builder.parentProductId(getParentID());
        return builder.build();
    }

    /**
     * Returns the raw field, which toRequestParas compares against the product ID.
     */
    public String getParentID() {
        return sParentProductID;
    }

    @Override
    public boolean equals(Object other) {
        // Both clothes lists must be non-null with equal length, and entries at the same index
        // must agree in colour value and size name. After that the field checks run, and
        // Objects.equals compares the two lists again.
        if (this == other) return true;
        if (!(other instanceof ProductDialogEntity)) return false;
        ProductDialogEntity that = (ProductDialogEntity) other;
        if(mClothesSizeInfos.size() != that.mClothesSizeInfos.size()) {
            return false;
        }
        for(int i = 0; i < mClothesSizeInfos.size(); i ++) {
            for(int j = 0; j < that.mClothesSizeInfos.size(); j++) {
                if(mClothesSizeInfos.get(i).getColor().getColor() != that.mClothesSizeInfos.get(i).getColor().getColor()
                        || !mClothesSizeInfos.get(i).getSize().getName().equals(that.mClothesSizeInfos.get(i).getSize().getName())) {
                    return false;
                }
            }
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. imgUrls, the
        // parent ID and sBatchTotalAmount are not compared.
        return  (getnShowWhere() == that.getnShowWhere()) &&
                (isBarcodeScaleOpen() == that.isBarcodeScaleOpen()) &&
                (Double.compare(that.getOldQty(), getOldQty()) == 0) &&
                (Double.compare(that.getOldStockPrice(), getOldStockPrice()) == 0) &&
                (isStockManage() == that.isStockManage()) &&
                (getGuaranteePeriod() == that.getGuaranteePeriod()) &&
                (Double.compare(that.getExtraCoupon(), getExtraCoupon()) == 0) &&
                (getProductStatus() == that.getProductStatus()) &&
                (isPartInMemberPoint() == that.isPartInMemberPoint()) &&
                Objects.equals(getsProductID(), that.getsProductID()) &&
                Objects.equals(getsProductName(), that.getsProductName()) &&
                Objects.equals(getsBarcode(), that.getsBarcode()) &&
                Objects.equals(getsPrice(), that.getsPrice()) &&
                Objects.equals(getsQty(), that.getsQty()) &&
                Objects.equals(getfStockPrice(), that.getfStockPrice()) &&
                Objects.equals(getfCostPrice(), that.getfCostPrice()) &&
                Objects.equals(getType(), that.getType()) &&
                Objects.equals(getTypeName(), that.getTypeName()) &&
                Objects.equals(getfVipPrice(), that.getfVipPrice()) &&
                Objects.equals(getHotKey(), that.getHotKey()) &&
                Objects.equals(getPriceType(), that.getPriceType()) &&
                Objects.equals(getWeight(), that.getWeight()) &&
                Objects.equals(getPlu(), that.getPlu()) &&
                Objects.equals(getScaleCode(), that.getScaleCode()) &&
                Objects.equals(getClothesSizeInfos(), that.getClothesSizeInfos()) &&
                Objects.equals(getProductSpecification(), that.getProductSpecification()) &&
                Objects.equals(getProductOrigin(), that.getProductOrigin()) &&
                Objects.equals(getIngredientDescription(), that.getIngredientDescription()) &&
                Objects.equals(getArrProducts(), that.getArrProducts());
    }


    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal entities hash alike. Boxed doubles hash
        // consistently with Double.compare.
        return Objects.hash(getsProductID(),
                getsProductName(),
                getsBarcode(),
                getsPrice(),
                getsQty(),
                getnShowWhere(),
                getfStockPrice(),
                getfCostPrice(),
                getType(),
                getTypeName(),
                getfVipPrice(),
                getHotKey(),
                getPriceType(),
                getWeight(),
                isBarcodeScaleOpen(),
                getPlu(),
                getScaleCode(),
                getOldQty(),
                getOldStockPrice(),
                isStockManage(),
                getClothesSizeInfos(),
                getGuaranteePeriod(),
                getProductSpecification(),
                getProductOrigin(),
                getIngredientDescription(),
                getExtraCoupon(),
                getProductStatus(),
                isPartInMemberPoint(),
                getArrProducts());
    }
}
