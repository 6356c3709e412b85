/*
 * Builds the settings panel for a label template and keeps the label preview in step with it.
 * setupViews fills three sections: a name editor that writes straight into the entity, then one
 * checkbox row for each field whose isShow flag is set, split between a product group and an extra
 * group. bindCheckListeners must come after setupViews, because it attaches listeners only to
 * checkboxes already recorded. Unchecking a row moves that field's items off the label view into a
 * cache. Checking it again restores the cached items or, if there are none, adds the field's
 * labels to the entity and applies the template again.
 */
package com.ixsalia.print.selflabel;

import android.app.Activity;
import android.text.Editable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ixsalia.print.selflabel.editor.LabelItem;
import com.ixsalia.print.selflabel.entity.TagLabel;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.SectionContainer;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.layout.CheckItemLayout;
import com.ixsalia.ui.layout.TagNameLayout;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.HtmlFormatter.ColorSpanSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TagTemplateViewModel {

    private Activity activity;
    private TagTemplateEntity entity;
    private TagTemplateEditViews views;
    /**
     * Filled by addCheckItem and read once by bindCheckListeners; a row created after binding
     * would get no listener.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();
    // Items removed by unchecking, kept by label name so they can be restored when checked again
    private Map<String, LabelItem> labelCache = new HashMap<>();
    public TagTemplateViewModel(Activity activity, TagTemplateEditViews views, TagTemplateEntity entity) {
        this.activity = activity;
        this.views = views;
        this.entity = entity;
    }

    public void bindEntity() {
        // With no entity, the label view keeps whatever it already shows.
        if (entity != null) {
            views.labelView.setTemplate(entity);
        }
    }

    public void setupViews() {
        addNameField();
        addProductFields();
        addExtraFields();
    }

    public void bindCheckListeners() {
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                TrackViewHelper.trackViewOnClick(buttonView);
                // The field was stored as the checkbox tag in addCheckItem, so each listener finds
                // its own field without a lookup.
                TagTemplateItemCheckEntity field = (TagTemplateItemCheckEntity) buttonView.getTag();
                for (TagLabel labelEntity : field.labelList) {
                    if (!isChecked) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the item list. If several items share a label name, only
                        // the last one removed stays in the cache.
                        for (Iterator<LabelItem> iterator = views.labelView.getItems().iterator(); iterator.hasNext(); ) {
                            LabelItem labelItem = iterator.next();
                            if (labelItem.getTagLabel().labelName.equals(labelEntity.labelName)) {
                                labelCache.put(labelItem.getTagLabel().labelName, labelItem);
                                iterator.remove();
                                views.labelView.invalidateView();
                            }
                        }
                    } else {
                        // A cached entry is never cleared on restore; the same object goes back
                        // onto the view, and the next uncheck overwrites the entry.
                        if (labelCache.containsKey(labelEntity.labelName)) {
                            LabelItem item = labelCache.get(labelEntity.labelName);
                            views.labelView.addItem(item);
                        } else {
                            // There is no cached item when the label has not been removed since
                            // the screen opened, so it is appended to the entity and the whole
                            // template is applied to the view again.
                            entity.labelList.add(labelEntity);
                            views.labelView.setTemplate(entity);
                        }
                    }
                }
                // Mirrors the checkbox on the field, although saveTemplate recomputes every field
                // from the items left on the view anyway.
                field.isChecked = isChecked;
            });
        }
    }

    private void addNameField() {
        // Clearing first keeps a repeated call from stacking a second name row.
        views.nameSection.clear();
        TagNameLayout itemRoot = TagNameLayout.inflate(activity.getLayoutInflater());
        // Shows the label text, then a line break and " *"; the two strings and two colors pair up
        // by position, so the asterisk gets the red color.
        itemRoot.labelText.setText(HtmlFormatter.format(
            "%s<br>%s",
            new String[]{
                activity.getString(R.string.pos_tag_template_label_name), " *"
            },
            new ColorSpanSpec[]{
                ColorSpanSpec.of(ContextCompat.getColor(activity, com.ixsalia.db.R.color.setting_text_color1)),
                ColorSpanSpec.of(ContextCompat.getColor(activity, com.ixsalia.db.R.color.red_color_1033))
            }
        ));
        itemRoot.nameEdit.setText(entity.tagTemplateName);
        // Each edit goes straight into the entity, so a save picks up the current name without
        // reading the field.
        itemRoot.nameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                entity.tagTemplateName = s.toString();
            }
        });
        views.nameSection.addView(itemRoot.root);
    }

    private void addCheckItem(TagTemplateItemCheckEntity field, int label, boolean hasTopLine, SectionContainer section) {
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(activity, 56f));
        // The negative top margin pulls each row one pixel up over the row above it.
        paramsLeft.topMargin = -1;
        CheckItemLayout itemRoot = CheckItemLayout.inflate(activity.getLayoutInflater());
        // Sets the initial state before any listener exists, so it does not touch the label view.
        itemRoot.checkBox.setChecked(field.isChecked);
        itemRoot.checkBox.setTag(field);
        itemRoot.titleText.setText(label);
        // The first row added to each section passes false for the top line and later rows pass
        // true.
        section.addItem(itemRoot.root, paramsLeft, hasTopLine);
        checkBoxes.add(itemRoot.checkBox);
    }

    private void addProductFields() {
        if (entity.productName.isShow) {
            addCheckItem(entity.productName, R.string.pos_tag_template_label_product_name, false, views.groupOneSection);
        }
        if (entity.productPrice.isShow) {
            addCheckItem(entity.productPrice, R.string.pos_tag_template_label_product_price, true, views.groupOneSection);
        }
        if (entity.productVipPrice.isShow) {
            addCheckItem(entity.productVipPrice, R.string.pos_tag_template_label_product_vip_price, true, views.groupOneSection);
        }
        if (entity.productAmount.isShow) {
            addCheckItem(entity.productAmount, R.string.pos_tag_template_label_product_amount, true, views.groupOneSection);
        }
        if (entity.productWeigh.isShow) {
            addCheckItem(entity.productWeigh, R.string.pos_tag_template_label_product_weigh, true, views.groupOneSection);
        }
        if (entity.productBarcode.isShow) {
            addCheckItem(entity.productBarcode, R.string.pos_tag_template_label_product_barcode, true, views.groupOneSection);
        }
    }

    private void addExtraFields() {
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(activity, 56f));
        paramsLeft.topMargin = -1;
        if (entity.productCreateDate.isShow) {
            // Starts the second section, so, like the product name row, it is added without a top
            // line.
            addCheckItem(entity.productCreateDate, R.string.pos_tag_template_label_product_createDate, false, views.groupTwoSection);
        }
        if (entity.productGuaranteePeriod.isShow) {
            addCheckItem(entity.productGuaranteePeriod, R.string.pos_tag_template_label_product_guarantee_period, true, views.groupTwoSection);
        }
        if (entity.productSpecification.isShow) {
            addCheckItem(entity.productSpecification, R.string.pos_tag_template_label_product_specification, true, views.groupTwoSection);
        }
        if (entity.productIngredientDescription.isShow) {
            addCheckItem(entity.productIngredientDescription, R.string.pos_tag_template_label_product_ingredient_description, true, views.groupTwoSection);
        }
        if (entity.productOriginPlace.isShow) {
            addCheckItem(entity.productOriginPlace, R.string.pos_tag_template_label_product_origin_place, true, views.groupTwoSection);
        }
    }
}
