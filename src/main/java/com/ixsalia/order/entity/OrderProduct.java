/*
 * Holds one order line's product data: identity, prices, quantity, tax entries, promotion and size
 * details. writeFields copies the line into an OrderDetailTable row, filling in missing prices and
 * packing tax, promotion and size data into one JSON text in the tax-info column. Equality and
 * hashing use the name and price, and equality also compares the tax list. clone() gives the copy
 * its own tax list, while the copy constructor shares every reference-typed field with its source.
 */
package com.ixsalia.order.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.db.chaininventory.OrderDetailTable;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.common.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProduct implements Cloneable {
    /**
     * When null, writeFields leaves the row's ORDER_ID field as it was instead of clearing it.
     */
    @Nullable
    public Long orderId;
    public long productId;
    /** 商品名 */
    public String name;
    public double price;
    public double oldPrice;
    /**
     * A negative quantity excludes the line from TaxSettlement.calculate, and writeFields
     * multiplies it by price to fill AMOUNT.
     */
    public double quantity;
    public long sortNo;

    /**
     * When null, writeFields stores price in ACTUAL_PRICE instead.
     */
    @Nullable
    public Double actualPrice;

    /**
     * When null, writeFields stores price in FINAL_PRICE, and TaxSettlement uses price as the
     * line's base. When set, it replaces price in both places.
     */
    @Nullable
    public Double finalPrice;
	/**
	 * Written to the row only when non-null.
	 */
	public Long serialNo;
    public double discount;
    public double costPrice;
    /** 分类 id */
    public long categoryId;
    public long batchNo;
    public long groupId;
    public boolean hasDiscount;
    public int rowIndex;
    public int unitType;
    public long stockId;

    public OrderProduct() {
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    @Nullable
    public String remark = null;

    public JSONArray extraJson;
    /** 是否已选中。写入时保存为 "Y" / "N" */
    public boolean checked = false;

    public String tag = "";

    public String specText;//规格
    public String colorText;//颜色
    /** 不含税金额. */
    public double amountNoTax;
    /** 加税额. */
    public double amountAddPrice;
    /** 重量(记录称重) */
    public double weight;
    /** 自取 */
    public boolean pickup;
    public boolean flagM;
    public boolean flagL;
    /**
     * Must stay non-null because equals, writeFields and TaxSettlement iterate it without a check.
     * In TaxSettlement an entity with nType 1 is treated as tax already included in the price, and
     * nType 0 as tax added on top.
     */
    public @NonNull
    ArrayList<TaxEntity> taxes = new ArrayList<>();
    /**
     * Serialized by JsonUtil into the tax-info JSON, or written as an empty string when null.
     */
    public PosActivityProductPromotionEntity promotion;
    /**
     * When non-empty, writeFields merges it into the row's existing PRODUCT_SPARE_FIELD JSON under
     * the key "productsSpareField1".
     */
    public String spareField1;
    public ClothesSizeInfo sizeInfo;

    public long parentId;

    // 收银界面挂单时带上的商品资料（保存在挂单行的 sText 中）

    /** 销售数量 */
    public double salesVolumes;
    /** 原售价（含属性加价） */
    public double originalPrice;
    public double memberPrice;
    /** 小票行号 */
    @Nullable
    public Long itemNo;
    public String name2;
    /** 商品分类 */
    public long typeId;
    public String barcode;
    /** 商品的库存数量 */
    public double stockQuantity;
    /** 商品类别：1 原料，2 组合商品 */
    public int category;
    /** 加入购物车的时间 */
    public long dateTime;
    /** 购物车行的标识 */
    public long oid;
    /** 删除时删除整行 */
    public boolean deleteAll;
    /** 规格商品所属的父商品 */
    public long productParentId;
    /**
     * Separate from sizeInfo; only sizeInfo is written by writeFields.
     */
    @Nullable
    public ClothesSizeInfo clothesSizeInfo;
    /**
     * Separate from taxes; equals, writeFields and TaxSettlement read only taxes.
     */
    @Nullable
    public ArrayList<TaxEntity> taxList;
    public double amount;
    public double originalAmount;
    public double discountAmount;

    /**
     * Only the name, price and taxes decide equality, so lines that differ in quantity, discount
     * or order id still compare equal. name must be non-null on this side, since both equals and
     * hashCode dereference it.
     */
    @Override
    public boolean equals(Object oth) {
        if (this == oth)
            return true;
        if (oth == null)
            return false;
        // Rejects early when the name/price hash differs, before the type check runs.
        if (hashCode() != oth.hashCode())
            return false;
        if (!(oth instanceof OrderProduct))
            return false;
        OrderProduct other = (OrderProduct) oth;
        if (!name.equals(other.name))
            return false;
        // Prices are compared by passing their difference to CommonUtil.isZero rather than with
        // ==.
        if (!CommonUtil.isZero(price - other.price))
            return false;

        // ArrayList.equals requires the same size, the same order and pairwise-equal TaxEntity
        // elements.
        if (!taxes.equals(other.taxes))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + name.hashCode();
        // The price's exact bit pattern is folded into an int by XOR-ing its high and low 32-bit
        // halves.
        long temp = Double.doubleToLongBits(price);
        result = 31 * result + (int) (temp ^ temp >>> 32);
        return result;
    }

    @Override
    public String toString() {
        return OrderProduct.class.getName() +
                "[id: " + this.productId +
                ", name: " + this.name +
                ", qty: " + this.quantity +
                ", category: " + this.categoryId +
                "]";
    }


    /** Write field values to the specified row buffer.
     * @param rowBuffer the destination buffer that holds field values; its fields are updated.
     */
    public void writeFields(OrderDetailTable.OrderDetailRow rowBuffer) {
        // A null orderId skips the write, so a reused row buffer keeps its earlier ORDER_ID.
        if (orderId != null) {
            rowBuffer.getField(OrderDetailTable.ORDER_ID).setValue(orderId.toString());
        }
        rowBuffer.getField(OrderDetailTable.PRODUCT_ID).setValue(productId);
        rowBuffer.getField(OrderDetailTable.PRODUCT_NAME).setValue(name);
        rowBuffer.getField(OrderDetailTable.PRICE).setValue(price);
        rowBuffer.getField(OrderDetailTable.COST_PRICE).setValue(costPrice);
        rowBuffer.getField(OrderDetailTable.QUANTITY).setValue(quantity);
        rowBuffer.getField(OrderDetailTable.CHECKED).setValue(checked ? "Y" : "N");
        rowBuffer.getField(OrderDetailTable.SORT_NO).setValue(sortNo);
        // Example: price 10 with actualPrice null stores 10; with actualPrice 8 it stores 8.
        if (actualPrice == null) {
            rowBuffer.getField(OrderDetailTable.ACTUAL_PRICE).setValue(price);
        } else {
            rowBuffer.getField(OrderDetailTable.ACTUAL_PRICE).setValue(actualPrice);
        }
        if (finalPrice == null) {
            rowBuffer.getField(OrderDetailTable.FINAL_PRICE).setValue(price);
        } else {
            rowBuffer.getField(OrderDetailTable.FINAL_PRICE).setValue(finalPrice);
        }
        if (serialNo != null) {
            rowBuffer.getField(OrderDetailTable.SERIAL_NO).setValue(serialNo);
        }
        // AMOUNT is based on the list price, not actualPrice or finalPrice. For example, price
        // 12.5 and quantity 2 give 25.
        rowBuffer.getField(OrderDetailTable.AMOUNT).setValue(price * quantity);
        rowBuffer.getField(OrderDetailTable.DISCOUNT).setValue(discount);
        rowBuffer.getField(OrderDetailTable.CATEGORY_ID).setValue(this.categoryId);
        // Reads the row's current PRODUCT_SPARE_FIELD value, parses it as a JSON object, adds the
        // key and writes it back. If parsing fails, the JSONException is printed and the field
        // keeps its old value.
        if (!TextUtils.isEmpty(this.spareField1)) {
            String productsSpareField1 = (String) rowBuffer.getField(OrderDetailTable.PRODUCT_SPARE_FIELD).getValue();
            try {
                JSONObject baseJsonObject = new JSONObject(productsSpareField1);
                baseJsonObject.put("productsSpareField1",spareField1);
                rowBuffer.getField(OrderDetailTable.PRODUCT_SPARE_FIELD).setValue(baseJsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //将原本的税收方式保存下
        if (taxes.size() > 0) {
            try {
                JSONObject jsonTaxes = new JSONObject();
                JSONArray jsonTaxesArray = new JSONArray();
                // Only each tax's id is stored; rate and name are not kept in the row.
                for (TaxEntity taxEntity : taxes) {
                    JSONObject jsonTax = new JSONObject();
                    jsonTax.put("taxId", taxEntity.getId());
                    jsonTaxesArray.put(jsonTax);
                }
                jsonTaxes.put("tax", jsonTaxesArray);
                // Both amounts are converted to strings through CommonUtil.formatDecimal with
                // identical arguments.
                jsonTaxes.put("amountOfNoTax", CommonUtil.formatDecimal(amountNoTax,true,false,5));
                jsonTaxes.put("amountOfAddPrice", CommonUtil.formatDecimal(amountAddPrice,true,false,5));
                // The promotion and size info are stored as JSON strings nested inside this
                // object, or as empty strings when null.
                jsonTaxes.put("productpromotion", promotion == null ? "" : JsonUtil.toJson(promotion));
                jsonTaxes.put("pickup", pickup);
                jsonTaxes.put("oldPrice", oldPrice);
                jsonTaxes.put("mSizeInfo", sizeInfo != null ? JsonUtil.toJson(sizeInfo) : "");
                jsonTaxes.put("parentId", parentId);
                rowBuffer.getField(OrderDetailTable.TAX_INFO).setValue(jsonTaxes.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A line with no taxes stores the literal string "0" for both amounts, whatever
            // amountNoTax and amountAddPrice hold.
            try {
                JSONObject jsonTax = new JSONObject();
                jsonTax.put("tax", "");
                jsonTax.put("amountOfNoTax", "0");
                jsonTax.put("amountOfAddPrice", "0");
                jsonTax.put("productpromotion", promotion == null ? "" : JsonUtil.toJson(promotion));
                jsonTax.put("pickup", pickup);
                jsonTax.put("oldPrice", oldPrice);
                jsonTax.put("mSizeInfo", sizeInfo != null ? JsonUtil.toJson(sizeInfo) : "");
                jsonTax.put("parentId", parentId);

                rowBuffer.getField(OrderDetailTable.TAX_INFO).setValue(jsonTax.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Object.clone copies every field by reference; only taxes is then replaced with a list from
     * CommonUtil.copyList, so adding or removing taxes on the clone does not affect this line.
     */
    @Override
    public OrderProduct clone() throws CloneNotSupportedException {
        OrderProduct product = (OrderProduct)super.clone();
        if(this.taxes != null){
            product.taxes = new ArrayList<>();
            product.taxes = CommonUtil.copyList(this.taxes);
        }
        return product;
    }

    /**
     * Every field is assigned directly, so taxes, taxList, extraJson, promotion, sizeInfo and
     * clothesSizeInfo are the same objects as in op. Changing the copy's tax list also changes
     * op's, unlike with clone().
     */
    public OrderProduct(OrderProduct op) {
        this.orderId = op.orderId;
        this.productId = op.productId;
        this.name = op.name;
        this.remark = op.remark;
        this.price = op.price;
        this.oldPrice = op.oldPrice;
        this.quantity = op.quantity;
        this.checked = op.checked;
        this.sortNo = op.sortNo;
        this.actualPrice = op.actualPrice;
        this.finalPrice = op.finalPrice;
        this.serialNo = op.serialNo;
        this.discount = op.discount;
        this.costPrice = op.costPrice;
        this.categoryId = op.categoryId;
        this.batchNo = op.batchNo;
        this.groupId = op.groupId;
        this.hasDiscount = op.hasDiscount;
        this.taxes = op.taxes;
        this.rowIndex = op.rowIndex;
        this.unitType = op.unitType;
        this.stockId = op.stockId;
        this.extraJson = op.extraJson;
        this.specText = op.specText;
        this.colorText = op.colorText;
        this.amountNoTax = op.amountNoTax;
        this.amountAddPrice = op.amountAddPrice;
        this.weight = op.weight;
        this.pickup = op.pickup;
        this.tag = op.tag;
        this.flagL = op.flagL;
        this.flagM = op.flagM;
        this.promotion = op.promotion;
        this.spareField1 = op.spareField1;
        this.sizeInfo = op.sizeInfo;
        this.parentId = op.parentId;
        this.salesVolumes = op.salesVolumes;
        this.originalPrice = op.originalPrice;
        this.memberPrice = op.memberPrice;
        this.itemNo = op.itemNo;
        this.name2 = op.name2;
        this.typeId = op.typeId;
        this.barcode = op.barcode;
        this.stockQuantity = op.stockQuantity;
        this.category = op.category;
        this.dateTime = op.dateTime;
        this.oid = op.oid;
        this.deleteAll = op.deleteAll;
        this.productParentId = op.productParentId;
        this.clothesSizeInfo = op.clothesSizeInfo;
        this.taxList = op.taxList;
        this.amount = op.amount;
        this.originalAmount = op.originalAmount;
        this.discountAmount = op.discountAmount;
    }
}
