/*
 * View container for two rows, business category and target crowd. When bound, it gives each row a
 * label ending in a red required-field asterisk and a rounded background, the "up" shape on the
 * first row and the "down" shape on the second.
 */
package com.ixsalia.pos.settings;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.container.ItemContainer;
import com.ixsalia.ui.container.ViewContainer;

public class ShopCategoryBlock extends ViewContainer<ViewGroup> {
    public ItemContainer categoryLayout = new ItemContainer(R.id.item_layout_business_category);
    public ItemContainer crowdLayout = new ItemContainer(R.id.item_layout_facing_the_crowd);


    public ShopCategoryBlock(int id) {
        super(id);
    }

    @Override
    public void bindView(View view) {
        // The base bind runs first so the rows' views are available before their text and
        // backgrounds are set.
        super.bindView(view);
        this.bindTexts();
        this.bindBackgrounds();
    }

    private void bindTexts() {
        categoryLayout.label.getView().setText(formatRequiredLabel(R.string.shop_business_category));
        crowdLayout.label.getView().setText(formatRequiredLabel(R.string.crowd_oriented));
    }

    private void bindBackgrounds() {
        categoryLayout.getView().setBackgroundResource(R.anim.shape_rounded_rectangle_up_click);
        crowdLayout.getView().setBackgroundResource(R.anim.shape_rounded_rectangle_down_click);
    }

    // 在文本后追加红色的必填标记
    private Spanned formatRequiredLabel(int labalId) {
        // The label text is put into %s and the result parsed as HTML. A label such as "Category"
        // becomes "Category" followed by a red "*", and any markup characters in the label are
        // treated as HTML.
        return Html.fromHtml(String.format("%s<font color='#df554a'>*</font>", getContext().getString(labalId)));
    }
}
