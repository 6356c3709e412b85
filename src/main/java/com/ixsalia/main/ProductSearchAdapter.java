/*
 * List adapter for product search results. getView inflates a row once, keeps its child views in a
 * holder stored as the view tag, and then bindProduct fills every field on each call, so recycled
 * rows show no stale data. addProducts grows the list and refreshes it. setShowImages turns the
 * thumbnail on or off for rows bound after the call. Clothing items also show a color swatch and a
 * size name.
 */
package com.ixsalia.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.rhodolite.R;

import java.util.ArrayList;

public class ProductSearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ProductEntity> products;
    private boolean showImages;
    private int itemLayoutId = com.ixsalia.rhodolite.R.layout.pos_retail_search_lv_item;

    public ProductSearchAdapter(Context context, ArrayList<ProductEntity> products) {
        showImages = false;
        // A null list becomes an empty one, so getCount returns 0. A non-null list is kept by
        // reference, so later changes the caller makes to it show here once the list is refreshed.
        this.products = products != null ? products : new ArrayList<ProductEntity>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ProductEntity getItem(int position) {
        return products.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductSearchViewHolder viewHolder;
        View rowView;

        if (convertView == null) {
            viewHolder = new ProductSearchViewHolder();
            rowView = inflater.inflate(itemLayoutId, null);
            bindViewHolder(viewHolder, rowView);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ProductSearchViewHolder) rowView.getTag();
        }

        ProductEntity product = products.get(position);
        bindProduct(product, viewHolder);
        return rowView;
    }

    private void bindViewHolder(ProductSearchViewHolder viewHolder, View rowView) {
        viewHolder.barcodeView = (TextView) rowView.findViewById(com.ixsalia.rhodolite.R.id.tvPosBarcode);
        viewHolder.nameView = (TextView) rowView.findViewById(com.ixsalia.rhodolite.R.id.tvPosProductName);
        viewHolder.priceView = (TextView) rowView.findViewById(com.ixsalia.rhodolite.R.id.tvPosPrice);
        viewHolder.colorView = (TextView) rowView.findViewById(com.ixsalia.rhodolite.R.id.v_product_color);
        viewHolder.sizeView = (TextView) rowView.findViewById(com.ixsalia.rhodolite.R.id.tv_product_size);
        viewHolder.imageView = (ImageView) rowView.findViewById(R.id.iv_product_search_left);
    }

    private void bindProduct(ProductEntity product, ProductSearchViewHolder viewHolder) {
        viewHolder.barcodeView.setText(product.barcode);
        viewHolder.nameView.setText(product.nameOfListShow);
        viewHolder.priceView.setText(product.getPriceString());
        // Images load only when enabled. Otherwise the view is GONE, so the row collapses and a
        // recycled row's earlier image stays hidden.
        if (showImages) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            ProductHelper.INSTANCE.loadProductImage(RootApplication.getInstance(), product.getImgUrls(), viewHolder.imageView);
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
        }
        ClothesSizeInfo clothesSizeInfo = product.getClothesSizeInfo();
        if (clothesSizeInfo != null) {
            int color = clothesSizeInfo.getColor().getColor();
            // A color value of 0 gets the no-color drawable instead of a plain background color.
            if (color == 0) {
                viewHolder.colorView.setBackgroundResource(com.ixsalia.vip.R.drawable.clothes_color_none);
            } else {
                viewHolder.colorView.setBackgroundColor(color);
            }
            viewHolder.sizeView.setText(clothesSizeInfo.getSize().getName());
        } else {
            viewHolder.colorView.setBackgroundResource(0);
            viewHolder.sizeView.setText("");
        }
    }

    public void addProducts(ArrayList<ProductEntity> productList) {
        // A null productList adds nothing, but notifyDataSetChanged still runs.
        if (products == null) {
            products = new ArrayList<>();
        }
        if (productList != null) {
            for (ProductEntity product : productList) {
                products.add(product);
            }
        }
        notifyDataSetChanged();
    }

    static class ProductSearchViewHolder {
        TextView barcodeView;
        TextView nameView;
        TextView priceView;
        TextView colorView;
        TextView sizeView;
        ImageView imageView;
    }
}
