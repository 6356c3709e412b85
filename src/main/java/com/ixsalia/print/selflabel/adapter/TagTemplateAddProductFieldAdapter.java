/*
 * Binds each product-field check entity to a list row, showing its checkName as the radio button's
 * text and its isChecked flag as the button's checked state.
 */
package com.ixsalia.print.selflabel.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity;
import com.ixsalia.rhodolite.R;

public class TagTemplateAddProductFieldAdapter extends BaseQuickAdapter<TagTemplateItemCheckEntity, BaseViewHolder> {
    public TagTemplateAddProductFieldAdapter() {
        super(R.layout.item_tag_template_add_product_field);
    }

    @Override
    protected void convert(BaseViewHolder helper, TagTemplateItemCheckEntity item) {
        helper.setText(R.id.apb_radio, item.checkName)
                .setChecked(R.id.apb_radio, item.isChecked);
    }
}
