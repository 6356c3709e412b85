/*
 * Settings screen for product tag printing. A checkbox saves the print-after-checkout flag as it
 * changes, a template row opens the template list and takes back the chosen template, and a test
 * button prints one sample product. loadTemplate reads the template whose id LQKConfiguration
 * holds, then shows its name and size and renders a preview from the sample product. It runs at
 * creation and again after a template is chosen.
 */
package com.ixsalia.print.usage.tag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.print.PrintSettingsLoader;
import com.ixsalia.print.selflabel.TagTemplateListActivity;
import com.ixsalia.print.selflabel.editor.LabelView;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateReaderProxy;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.layout.CheckBoxLayoutInMainSetting;
import com.ixsalia.util.TagTemplatePrinter;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 标签打印设置：结账后是否打印商品标签，结账标签用的模板（默认模板）及其示例预览，打印测试（发给各台标签打印机）。
 */
public class TagPreviewActivity extends ActivityRoot {
    /**
     * Matched in onActivityResult to recognise the result coming back from the template list.
     */
    private static final int REQUEST_CODE_TEMPLATE = 1;

    private TextView templateText;
    private ImageView previewImage;
    /**
     * Set only by loadTemplate; null when no template matches the configured id.
     */
    private TagTemplateEntity template;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_tag_preview);
        setTitleTextView(R.string.printer_page_tag);
        templateText = findViewById(R.id.tv_tag_template);
        previewImage = findViewById(R.id.iv_tag_preview);
        // Writes go to the file and key named by PrintSettingsLoader, while the initial checkbox
        // state comes from its load().
        SharedPreferences prefs = getSharedPreferences(PrintSettingsLoader.PREFS_NAME, MODE_PRIVATE);
        CheckBoxLayoutInMainSetting printTag = findViewById(R.id.cbl_print_tag);
        printTag.setChecked(new PrintSettingsLoader(this).load().isPrintTag());
        // apply() saves each toggle at once in the background, with no separate confirm step.
        printTag.setOnCheckedChangeListener((box, isChecked) ->
                prefs.edit().putBoolean(PrintSettingsLoader.KEY_PRINT_TAG, isChecked).apply());
        findViewById(R.id.layout_tag_template).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            Intent intent = new Intent(this, TagTemplateListActivity.class);
            // The extra is added only when a template is loaded, so the list screen gets none when
            // nothing is selected.
            if (template != null) {
                intent.putExtra("tagTemplateEntity", template);
            }
            startActivityForResult(intent, REQUEST_CODE_TEMPLATE);
        });
        findViewById(R.id.btn_test_print).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // With no label printer configured, it shows a toast and sends nothing.
            if (BarCodeTagPrintSettingStore.getInstance(this).getPrinters().isEmpty()) {
                ToastUtil.INSTANCE.showToast(R.string.tag_preview_no_printer);
                return;
            }
            ArrayList<HashMap<String, String>> products = new ArrayList<>();
            products.add(sampleProduct());
            // Prints a one-item list holding the same sample product used for the preview.
            TagTemplatePrinter.INSTANCE.printTags(products);
        });
        // Runs last because it writes into templateText and previewImage, which are looked up
        // above.
        loadTemplate();
    }

    // 默认模板，没有时为内置的第一个模板
    private void loadTemplate() {
        TagTemplateItem item = new TagTemplateReaderProxy(this).getTemplateById(LQKConfiguration.getInstance().getTemplateId());
        template = item == null ? null : item.entity;
        // Covers both a missing item and an item without an entity: it shows the please-select
        // prompt and clears any earlier preview bitmap.
        if (template == null) {
            templateText.setText(R.string.pos_tag_template_please_select);
            previewImage.setImageDrawable(null);
            return;
        }
        // The format arguments are name, width and height, in that order.
        templateText.setText(getString(R.string.tag_preview_template, template.tagTemplateName, template.sizeWidth, template.sizeHigh));
        HashMap<String, String> product = sampleProduct();
        // Maps the sample's keys to the template field names that buildSettleContents also fills.
        // productAmount reuses fPrice because the sample quantity is 1 (10.00 × 1 = 10.00).
        HashMap<String, String> fields = new HashMap<>();
        fields.put("productName", product.get("sProductName"));
        fields.put("productPrice", product.get("fPrice"));
        fields.put("productVipPrice", product.get("fMemberPrice"));
        fields.put("productBarcode", product.get("sBarcode"));
        fields.put("productAmount", product.get("fPrice"));
        LabelView labelView = new LabelView(this, 2);
        labelView.setTemplate(TagTemplateEntity.replaceContentToBuilder(template, fields));
        previewImage.setImageBitmap(labelView.renderBitmap(1));
    }

    // 示例商品，字段同结账打印标签时的商品
    private HashMap<String, String> sampleProduct() {
        HashMap<String, String> product = new HashMap<>();
        product.put("nProductID", "0");
        // Takes the first entry of the sample products array, so that array must not be empty or
        // this throws ArrayIndexOutOfBoundsException.
        product.put("sProductName", getResources().getStringArray(R.array.print_receipt_sample_products)[0]);
        product.put("sBarcode", "6900000000001");
        product.put("nProductQty", "1");
        product.put("fPrice", "10.00");
        product.put("fMemberPrice", "9.00");
        return product;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or missing data leaves the setting and preview unchanged.
        if (requestCode == REQUEST_CODE_TEMPLATE && resultCode == RESULT_OK && data != null) {
            TagTemplateEntity chosen = (TagTemplateEntity) data.getSerializableExtra("tagTemplateEntity");
            if (chosen != null) {
                // Stores the new id, uploads it, then loadTemplate re-reads the configured id to
                // refresh the text and preview.
                LQKConfiguration.getInstance().setDefaultTagTemplateId(chosen.tagTemplateID);
                TagTemplatePrinter.INSTANCE.uploadDefaultTemplate(chosen.tagTemplateID);
                loadTemplate();
            }
        }
    }
}
