/*
 * Feeds a paged grid of product cells in which each page holds pageSize slots, and the order of
 * slots on screen is transposed against the data list through slotOrder. setGridSize must run
 * first, because position mapping and cell width divide by pageSize and columnCount, and 0 throws
 * ArithmeticException. Loading methods can pad batches with placeholders that share one ID-0
 * emptyEntity, while itemCount counts only the real items passed in. getItem, moveToFirst,
 * removeItem and setItemStatus turn display positions into data indices with adjustPosition.
 * updateProductPrice maps data indices back with unadjustPosition.
 */
package com.ixsalia.main.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.recycleview.pagerecyclerview.PageRecyclerView;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.ToastUtil;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class PosMainProductAdapter extends BaseMultiItemQuickAdapter<ProductMultiItem, BaseViewHolder> {

    private int columnCount = 0;
    private int pageSize = 0;

    /**
     * Every padding item shares this single entity with ID 0, and binding and setItemStatus use
     * that ID to recognise placeholders.
     */
    private final ProductEntity emptyEntity = new ProductEntity(0L, null, null, 0, 0L);
    private boolean memberPriceVisible;

    // 页内格位映射：显示位置 -> 数据位置（4x4，行列互换）
    private static final int[] slotOrder = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15};

    public PosMainProductAdapter(@Nullable List<ProductMultiItem> data) {
        super(data);
        addItemType(0, R.layout.pos_activity_product_item_rv);
        addItemType(1, R.layout.pos_activity_product_item_empty);
        addItemType(2, R.layout.pos_activity_product_item_add_nodata_rv);
        addItemType(3, R.layout.pos_activity_product_image_item_rv);
    }


    /**
     * Member price is shown only when both this flag and memberPriceEnabled are true; otherwise
     * the normal price string is used.
     */
    public void setMemberPriceVisible(boolean memberPriceVisible) {
        this.memberPriceVisible = memberPriceVisible;
    }

    private boolean memberPriceEnabled;

    public void setMemberPriceEnabled(boolean memberPriceEnabled) {
        this.memberPriceEnabled = memberPriceEnabled;
    }

    @Override
    protected void convert(BaseViewHolder helper, ProductMultiItem item) {
        // The layout position includes header views, so the header count is removed before the
        // index is mapped through slotOrder into mData.
        int itemPotion = helper.getLayoutPosition() - getHeaderLayoutCount();
        ToastUtil.init(RootApplication.getInstance());
        int adjustPotion = adjustPosition(itemPotion);
        AppLog.log(BaseQuickAdapter.TAG, "onBindViewHolder() called with: holder = [" + helper + "], adjustPotion = [" + adjustPotion + "], positions = [" + itemPotion + "]");
        //商品信息
        ProductEntity productEntity = mData.get(adjustPotion).getProduct();
        productEntity.getClothesSizeInfo();
        switch (helper.getItemViewType()) {
            case 0:
                // An ID of 0 marks a padding placeholder. INVISIBLE, unlike GONE, keeps the cell's
                // space, so the other cells in the grid stay in their slots.
                if (productEntity.getID() != 0L) {
                    helper.getView(R.id.rv_product_list_item_view).setVisibility(View.VISIBLE);
                    TextView priceView = helper.getView(com.ixsalia.db.R.id.product_price);
                    priceView.setText(memberPriceEnabled && memberPriceVisible ? productEntity.getMemberPriceString() : productEntity.getPriceString());
                    ((TextView) helper.getView(com.ixsalia.db.R.id.product_name)).setText(productEntity.name);
                    helper.getView(R.id.product_sale_status).setVisibility(productEntity.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT ? View.VISIBLE : View.GONE);
                    helper.getView(R.id.product_color_size).setVisibility(View.GONE);

                } else {
                    helper.getView(R.id.rv_product_list_item_view).setVisibility(View.INVISIBLE);
                }

                break;
            case 3:
                if (productEntity.getID() != 0L) {
                    helper.getView(R.id.rv_product_list_item_view).setVisibility(View.VISIBLE);

                    TextView priceView = helper.getView(com.ixsalia.db.R.id.product_price);
                    priceView.setText(memberPriceEnabled && memberPriceVisible ? productEntity.getMemberPriceString() : productEntity.getPriceString());
                    ((TextView) helper.getView(com.ixsalia.db.R.id.product_name)).setText(productEntity.name);
                    helper.getView(R.id.product_sale_status).setVisibility(productEntity.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT ? View.VISIBLE : View.GONE);
                    helper.getView(R.id.product_color_size).setVisibility(View.GONE);
                    // The image is loaded only while the global configuration enables product
                    // images, the same flag that makes getItemViewType return 3.
                    if (LQKConfiguration.getInstance().isShowProductImage()) {
                        //图片
                        ImageView ivCenter = helper.getView(R.id.iv_product_center);
                        ProductHelper.INSTANCE.loadProductImage(RootApplication.getInstance(), productEntity.getImgUrls(), ivCenter);
                    }
                } else {
                    helper.getView(R.id.rv_product_list_item_view).setVisibility(View.INVISIBLE);
                }

                break;
            case 1:

                break;

            case 2:

                break;


            default:
                break;
        }

    }

    private List<ProductMultiItem> cachedItems = new ArrayList<>();
    private int itemCount = 0;


    /**
     * Replaces all data with the caller's list and changes that list in place. itemCount becomes
     * the original size before any item is added. Example with pageSize 16: 5 products plus the
     * type-2 item at index 0 make 6 items, which are padded to 16.
     */
    @DebugLog
    public void setNewDataWithPadding(List<ProductMultiItem> data, boolean isEmptyData) {
        int originalLength = data.size();
        itemCount = 0;
        itemCount += originalLength;
        if (isEmptyData) {
            // This type-2 head item and the padding are not counted in itemCount.
            data.add(0, new ProductMultiItem(2, emptyEntity));
            if (originalLength != 0) {
                padToRow(data);
            }
        }
        super.setNewData(data);
    }

    // 从pos起是否全为空白占位
    public boolean isTailEmpty(int pos) {
        // Returns true only when every item from pos to the end is a type-0 entry with ID 0 or
        // less; a pos past the end returns false.
        if (pos >= mData.size()) {
            return false;
        }
        for (int i = pos; i < mData.size(); i++) {
            ProductMultiItem item = mData.get(i);
            if (item.getItemType() != 0
                    || item.getProduct().getID() > 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * itemCount is lowered only here and reset only in setNewDataWithPadding; the removal methods
     * leave it unchanged.
     */
    public void decrementItemCount() {
        --itemCount;
    }

    /**
     * Items are removed from the last one back to pos, so the indices still to be removed do not
     * shift. pos is a data index with no header offset.
     */
    public void removeDataFrom(int pos) {
        notifyItemRangeRemoved(pos, mData.size() - pos);
        for (int i = mData.size() - 1; i >= pos; i--) {
            mData.remove(i);
        }
    }

    /**
     * Type 0 becomes the image layout, type 3, whenever the configuration shows product images.
     * The configuration is read on every call, and the other types pass through unchanged.
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType = super.getItemViewType(position);
        return (LQKConfiguration.getInstance().isShowProductImage() && itemViewType == 0) ? 3 : itemViewType;
    }

    /**
     * Moves the item at a display position to data index 1, just after index 0.
     */
    public void moveToFirst(int position) {

        ProductMultiItem multiItem = mData.get(adjustPosition(position));
        mData.add(1, multiItem);
        // Inserting at index 1 shifts the old entry one place later, so its removal index is the
        // original adjusted index plus 1.
        mData.remove(adjustPosition(position) + 1);
        // Rebinds from index 1 through the end of the current page, for example 48 items when the
        // current page is 2 and pageSize is 16.
        notifyItemRangeChanged(1, (((PageRecyclerView) getRecyclerView()).getCurrentPage() + 1) * pageSize);
    }

    @Nullable
    @Override
    public ProductMultiItem getItem(int position) {
        return super.getItem(adjustPosition(position));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int positions) {
        super.onBindViewHolder(holder, positions);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseViewHolder baseViewHolder = super.onCreateViewHolder(parent, viewType);
        // Each new cell gets an equal share of the usable width, read from the layout manager when
        // the holder is created. For example, 1000 px with 20 px padding on each side and 4
        // columns gives 240 px through integer division.
        RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
        //可用宽度按列数平分，得到每格宽度
        int width = (layoutManager.getWidth() - layoutManager.getPaddingRight() - layoutManager.getPaddingLeft()) / columnCount;
        ViewGroup.LayoutParams layoutParams = baseViewHolder.itemView.getLayoutParams();
        layoutParams.width = width;
        baseViewHolder.itemView.setLayoutParams(layoutParams);

        return baseViewHolder;
    }

    /**
     * Passes each product's price, member price and quantity back through its own setters, then
     * redraws all rows.
     */
    public void refreshPrices() {
        for (ProductMultiItem datum : mData) {
            ProductEntity product = datum.getProduct();
            product.setPrice(product.getPrice());
            product.setMemberPrice(product.getMemberPrice());
            product.setQuantity(product.getQuantity());
        }
        notifyDataSetChanged();
    }

    public void refreshCurrentPage() {
        int currentPage = ((PageRecyclerView) getRecyclerView()).getCurrentPage();
        // Rebinds one page of positions, for example 16 to 31 for page 1 with pageSize 16; header
        // views are not counted.
        notifyItemRangeChanged(currentPage * pageSize, pageSize);
    }

    /**
     * Inverse of adjustPosition: turns a data index into its display position. With pageSize 16,
     * data index 20 is page 1, offset 4, found at slot 1, which gives 17. An offset missing from
     * slotOrder returns 0.
     */
    public int unadjustPosition(int positions) {
        int page = positions / pageSize;
        int pos = positions % pageSize;

        int unadjustedPos = 0;
        for (int i = 0; i < slotOrder.length; i++) {
            if (slotOrder[i] == pos) {
                unadjustedPos = page * pageSize + i;
                break;
            }
        }
        return unadjustedPos;
    }

    public void setItemStatus(int position, int status) {
        ProductMultiItem item = getItem(position);
        // Null items and shared placeholders are skipped, so changing a status never touches the
        // single emptyEntity.
        if (item == null || item.getProduct().getID() == 0L) {
            return;
        }
        item.getProduct().setStatus(status);
        notifyItemChanged(position);
    }

    /**
     * Maps a display slot to a data index within the same page. With pageSize 16, position 17 is
     * page 1, slot 1, which becomes 16 + 4 = 20. Slot offsets must stay below slotOrder's 16
     * entries.
     */
    public int adjustPosition(int position) {
        int pos = position % pageSize;

        return position - pos + slotOrder[pos];
    }

    /**
     * Removes itemCountToRemove items that start just after positionInsertAt, then inserts newData
     * at that same index through addItemsAt, which pads the new batch and counts it.
     */
    public void replaceRange(@NonNull List<ProductMultiItem> newData, int positionInsertAt, int itemCountToRemove) {
        CollectionUtil.removeMatchingInRange(mData, null, positionInsertAt + 1, itemCountToRemove);
        notifyItemRangeRemoved(positionInsertAt + 1, itemCountToRemove);
        addItemsAt(positionInsertAt + 1, newData);
    }

    /**
     * Counts newData before padding, so itemCount grows by real items only. The caller's list is
     * then padded to a full page in place before it is inserted at pos.
     */
    public void addItemsAt(int pos, @NonNull List<ProductMultiItem> newData) {
        int newItemsCount = newData.size();
        itemCount += newItemsCount;
        if (newData.size() != 0) {
            padToRow(newData);
        }
        super.addData(pos, newData);
        AppLog.log("_Model", "addData() called with: newData = [" + mData.size() + "]");
    }


    /**
     * Appends to the end and counts newData before padding; a batch flagged as empty data is not
     * padded.
     */
    public void addItems(@NonNull List<ProductMultiItem> newData, boolean isEmptyData) {
        int newItemsCount = newData.size();
        itemCount += newItemsCount;
        if (newItemsCount != 0 && !isEmptyData) {
            padToRow(newData);
        }
        super.addData(newData);
        AppLog.log("_Model", "addData() called with: newData = [" + mData.size() + "]");
    }

    /**
     * For example, 4 rows and 4 columns give pageSize 16, which matches slotOrder's 4x4 mapping.
     */
    public void setGridSize(int rowCount, int columnCount) {
        this.columnCount = columnCount;
        this.pageSize = rowCount * columnCount;
    }


    /**
     * pos is a display position. The item is removed at its mapped data index, and an optional
     * placeholder appended at the end keeps the total size.
     */
    public void removeItem(int pos, boolean replaceOldItems) {
        mData.remove(adjustPosition(pos));
        notifyItemRemoved(getHeaderLayoutCount() + pos);
        if (replaceOldItems) {
            ProductMultiItem productMultiItem = new ProductMultiItem(0, emptyEntity);
            mData.add(productMultiItem);
            notifyItemInserted(getHeaderLayoutCount() + mData.size() - 1);
        }
        // Removing one item shifts the data index of every later item, so every cell from the
        // start of pos's page is rebound. For example, pos 21 with pageSize 16 starts at 16.
        notifyItemRangeChanged(pos - pos % pageSize, mData.size() - (pos - pos % pageSize));
    }

    /**
     * Appends shared placeholders until the size is a multiple of pageSize, changing the list in
     * place. For example, 21 items with pageSize 16 leave 5 over, so 11 are added, giving 32.
     */
    private void padToRow(@Nullable List<ProductMultiItem> newData) {
        if (newData != null) {
            int residueProduct = newData.size() % pageSize;
            if (residueProduct != 0) {
                if (residueProduct < pageSize) {
                    int currentRemaindering = residueProduct;
                    for (; currentRemaindering < pageSize; currentRemaindering++) {
                        newData.add(new ProductMultiItem(0, emptyEntity));
                    }
                }
            }
        }
    }


    /**
     * The number of real items loaded, not counting padding or the type-2 head item.
     */
    public int getTotalCount() {
        return itemCount;
    }

    /**
     * Scans data order for the first product with a matching ID, sets its price to the activity
     * sales price, and redraws that cell at its display position; only the first match is updated.
     */
    public void updateProductPrice(PosActivityProductEntity posActivityProductEntity) {
        for (int i = 0; i < mData.size(); i++) {

            ProductEntity item = mData.get(i).getProduct();
            if (item.getID() == posActivityProductEntity.getID()) {
                item.setPrice(posActivityProductEntity.getSalesPrice());
                notifyItemChanged(unadjustPosition(i));
                break;
            }
        }
    }
}
