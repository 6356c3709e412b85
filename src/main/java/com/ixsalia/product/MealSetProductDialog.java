/*
 * Shows a meal set's product groups as a grid of tappable cells and collects the user's picks
 * before reporting them back. setData builds a title row plus rows of cells for each group and
 * attaches a ProductTag to every cell. All tags of one group share a single list of selected cell
 * views, which itemClickListener, addSelection and updateCountLabel keep in step with each tag's
 * own count. The sure button accepts only when every group holds exactly its required number of
 * picks; it then writes the chosen ids and names into the meal set and calls
 * OnMealSetSelectedListener.onConfirm.
 */
package com.ixsalia.product;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixsalia.db.entity.MealSetEntity;
import com.ixsalia.db.entity.ProductItemInMealSetInfo;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;

public class MealSetProductDialog extends BaseDialog {
    private ActivityRoot activityRoot;
    private final OnMealSetSelectedListener listener;
    private MealSetEntity mealSet;

    private TextView mealSetNameView;
    private ViewGroup productContainer;

    private int[] selectCounts;//每组选中最大数
    private ArrayList[] selectedGroups;//每组已选中的视图，用于校验选中数

    /**
     * Each tap adds one pick to the tapped cell, and when the group is already full the oldest
     * picks are dropped first. Example with a group limit of 2: tapping A twice leaves A showing
     * "x2". Tapping B then removes the first A entry, so A falls to a count of 1 with an empty
     * label, and B is added.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            ProductTag productTag = (ProductTag) v.getTag();
            // A group whose required count is below 1 accepts no picks, so the tap only shows a
            // toast.
            if (productTag.maxCount < 1) {
                ToastUtil.showToast("可选商品数量为0");
                return;
            }

            // Using a loop rather than a single removal brings the list below maxCount before the
            // new pick is added.
            while (productTag.maxCount <= productTag.selectedViews.size()) {
                //该组可选数量已满，取消最先一个选择
                View selectedView = productTag.selectedViews.remove(0);
                ProductTag selectedProductTag = (ProductTag) selectedView.getTag();
                selectedProductTag.selectedCount--;
                if (selectedProductTag.selectedCount < 0) {
                    selectedProductTag.selectedCount = 0;
                }
                updateCountLabel(selectedView, selectedProductTag.quantityView, selectedProductTag.selectedCount);
            }

            addSelection(v);
        }
    };

    public MealSetProductDialog(ActivityRoot activity, final OnMealSetSelectedListener listener) {
        super(activity, R.layout.pos_product_mealset_select_product);

        // Stretches the dialog window to the full screen width in pixels.
        getWindow().getAttributes().width = activity.getResources().getDisplayMetrics().widthPixels;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                cancel();
            }
        };

        View backView = rootView.findViewById(com.ixsalia.meituan.R.id.title_l).findViewById(com.ixsalia.vip.R.id.back);
        backView.setOnClickListener(onClickListener);
        mealSetNameView = (TextView) backView.findViewById(androidx.media.R.id.title);

        this.activityRoot = activity;
        this.listener = listener;
        final View bottomView = rootView.findViewById(com.ixsalia.db.R.id.bottom);
        productContainer = (ViewGroup) rootView.findViewById(com.ixsalia.meituan.R.id.product_list);

        bottomView.findViewById(com.ixsalia.db.R.id.canal).setOnClickListener(onClickListener);
        final View sureButton = bottomView.findViewById(com.ixsalia.db.R.id.sure);
        sureButton.setSelected(true);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                ArrayList<Long> productIds = new ArrayList<Long>();
                ArrayList<String> productNames = new ArrayList<String>();
                // selectedGroups and selectCounts are built by setData, so this handler relies on
                // setData having run first.
                for (int i = 0; i < selectedGroups.length; i++) {
                    ArrayList selectedViews = selectedGroups[i];
                    int maxCount = selectCounts[i];
                    // A group with fewer or more picks than its selectCount blocks confirmation,
                    // and nothing is written to the meal set.
                    if (selectedViews.size() != maxCount) {
                        ToastUtil.showToast(com.ixsalia.meituan.R.string.pos_product_mealset_product_no_selected);
                        return;
                    }

                    // A cell picked twice appears twice in the list, so its id and name are added
                    // twice, matching the quantity the user chose.
                    for (Object object : selectedViews) {
                        View view = (View) object;
                        ProductTag productTag = (ProductTag) view.getTag();
                        productIds.add(productTag.productId);
                        productNames.add(productTag.nameView.getText().toString());
                    }
                }

                mealSet.setProductListOfMealSet(null, productIds, productNames);
                listener.onConfirm(mealSet);

                cancel();
            }
        });
    }

    /**
     * Plain show() only defers to the base dialog; setData calls super.show() itself after filling
     * the content.
     */
    @Override
    @Deprecated
    public void show() {
        super.show();
    }

    /**
     * Rebuilds the whole grid for a new meal set, scrolls back to the top and then shows the
     * dialog. Each entry in products is one group, with parallel productIDs and productNames
     * arrays and the number of picks required.
     */
    public void setData(MealSetEntity mealSetObject, ArrayList<ProductItemInMealSetInfo> products) {
        mealSet = mealSetObject;
        mealSetNameView.setText(mealSetObject.nameOfListShow);

        //这里要刷新商品列表内容
        productContainer.removeAllViews();
        ScrollView productContainerScrollView = (ScrollView) rootView.findViewById(R.id.product_list_l);
        productContainerScrollView.smoothScrollTo(0, 0);

        final int productGroupSize = products.size();
        selectedGroups = new ArrayList[productGroupSize];
        selectCounts = new int[productGroupSize];
        for (int i = 0; i < productGroupSize; i++) {
            final ProductItemInMealSetInfo productGroup = products.get(i);

            View titleProductView = View.inflate(activityRoot, R.layout.pos_product_mealset_select_product_item_title, null);
            TextView groupTitleView = (TextView) titleProductView.findViewById(com.ixsalia.meituan.R.id.item_title);

            final long[] productIdArray = productGroup.productIDs;
            final int productCount = productIdArray.length;
            // The title shows required picks over available products, e.g. "2/5".
            groupTitleView.setText(ToastUtil.concat(productGroup.selectCount, "/", productCount));
            productContainer.addView(titleProductView);

            // When a group requires every one of its products, each cell is pre-selected once
            // below.
            final boolean isAllSelected = productGroup.selectCount == productCount;

            ArrayList selectedViews = new ArrayList();
            selectedGroups[i] = selectedViews;
            selectCounts[i] = productGroup.selectCount;

            ViewGroup rowContainer = null;
            int columnIndex = 0;
            boolean isFirstRow = true;
            for (int k = 0; k < productCount; k++) {
                // Cells are placed by index modulo the number of cells in the inflated row layout.
                // With 3 cells per row and 5 products, k = 0..2 fill the first row, k = 3 gives
                // column 0 and starts a second row, and k = 4 fills column 1.
                columnIndex = rowContainer == null ? 0 : k % rowContainer.getChildCount();
                if (columnIndex == 0) {
                    // rowContainer is reset to null for each group, so this is true only for the
                    // first row of a group.
                    isFirstRow = rowContainer == null;

                    //新起一行
                    rowContainer = (ViewGroup) View.inflate(activityRoot, R.layout.pos_product_mealset_select_product_item, null);
                    productContainer.addView(rowContainer);
                }

                final View itemView = rowContainer.getChildAt(columnIndex);
                final TextView nameView = (TextView) itemView.findViewById(com.ixsalia.db.R.id.product_name);
                final TextView quantityView = (TextView) itemView.findViewById(com.ixsalia.db.R.id.product_qty);
                // Every tag in the group shares the same selectedViews list and takes the group's
                // selectCount as its limit.
                final ProductTag productTag = new ProductTag(nameView, quantityView, productIdArray[k], selectedViews, productGroup.selectCount);

                nameView.setText(productGroup.productNames[k]);
                itemView.setTag(productTag);
                if (isAllSelected) {
                    addSelection(itemView);
                }

                // A group with a single product gets no click handler, so its state stays as the
                // pre-selection left it.
                if (productCount > 1) {
                    itemView.setOnClickListener(itemClickListener);
                }

                // Only the first column keeps its left line, and only a group's first row keeps
                // its top line.
                if (columnIndex > 0) {
                    itemView.findViewById(R.id.line_left).setVisibility(View.GONE);
                }
                if (!isFirstRow) {
                    itemView.findViewById(com.ixsalia.vip.R.id.line_top).setVisibility(View.GONE);
                }
            }

            // Unused cells of the last row are made INVISIBLE rather than GONE, so they still take
            // up space and the filled cells keep their widths. In the 5-product example, column 2
            // of the second row is hidden.
            if (rowContainer != null) {
                for (int k = columnIndex + 1; k < rowContainer.getChildCount(); k++) {
                    rowContainer.getChildAt(k).setVisibility(View.INVISIBLE);
                }
            }
        }

        super.show();
    }

    /**
     * Appends the cell to its group's shared list, raises the cell's own count (never leaving it
     * below 1) and refreshes the cell's label.
     */
    private void addSelection(View itemView) {
        ProductTag productTag = (ProductTag) itemView.getTag();
        productTag.selectedViews.add(itemView);
        productTag.selectedCount++;
        if (productTag.selectedCount < 1) {
            productTag.selectedCount = 1;
        }

        updateCountLabel(itemView, productTag.quantityView, productTag.selectedCount);
    }

    /**
     * A count below 1 only clears the selected state and leaves the label text unchanged. A count
     * of 1 selects the cell with an empty label. Higher counts show "x" followed by the count,
     * e.g. "x3".
     */
    private void updateCountLabel(View itemView, TextView quantityView, int itemSelectedCount) {
        if (itemSelectedCount < 1) {
            itemView.setSelected(false);
        } else {
            itemView.setSelected(true);

            if (itemSelectedCount > 1) {
                quantityView.setText(ToastUtil.concat(
                        new Object[] {"x", itemSelectedCount}));
            } else {
                quantityView.setText("");
            }
        }
    }

    public static interface OnMealSetSelectedListener {
        void onConfirm(MealSetEntity mealSet);
    }

    /**
     * Per-cell state stored as the view tag: the cell's name and quantity views, its product id,
     * the group's shared selection list and limit, and how many times this cell is picked.
     */
    class ProductTag {
        TextView nameView;
        TextView quantityView;

        long productId;
        ArrayList<View> selectedViews;//这个引用了，数组元素变化时这个也要變化
        int maxCount;
        int selectedCount;

        public ProductTag(TextView nameView, TextView quantityView, long productId, ArrayList<View> selectedViews, int maxCount) {
            this.nameView = nameView;
            this.quantityView = quantityView;
            this.productId = productId;
            this.selectedViews = selectedViews;
            this.maxCount = maxCount;
            this.selectedCount = 0;
        }
    }
}
