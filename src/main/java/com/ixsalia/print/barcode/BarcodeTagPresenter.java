/*
 * Drives a barcode label printing screen. It fills the section containers of BarcodeTagViews with
 * rows for template choice, product search, an optional creation date, reverse printing and copy
 * count. It renders a preview of the first selected product through an off-screen LabelView and
 * prints on a background thread. The template, the product list (shared with the caller and
 * emptied when the search box is cleared), weight and createDate are state read by both preview
 * and printing. initViews must run before printing, because canPrint and printTags read the copy
 * and reverse rows it creates.
 */
package com.ixsalia.print.barcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.PosConfiguration;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.util.DateTimeUtil;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.model.settings.PrintSettings;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.selflabel.adapter.LabelCommandBuilder;
import com.ixsalia.print.selflabel.editor.LabelView;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.dialog.DateTimePickerDialog;
import com.ixsalia.ui.layout.CheckItemLayout;
import com.ixsalia.ui.layout.CreateDateLayout;
import com.ixsalia.ui.layout.ProductSelectLayout;
import com.ixsalia.ui.layout.TagNameLayout;
import com.ixsalia.ui.layout.TemplateSelectLayout;
import com.ixsalia.util.DisplayUtil;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.vip.R;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeTagPresenter {

    private BarcodeTagViews viewHolder;
    /**
     * Callback into the hosting screen for the template and multi-product pickers, product search,
     * scale-code creation and the loading view.
     */
    private TagPrintView listener;

    private Activity activity;
    /**
     * Read once in the constructor from PosConfiguration and then used by the label command
     * filter; later changes to the setting are not seen by this instance.
     */
    private boolean memberPriceEnabled;//会员价开关
    private TagNameLayout copiesRow;
    private CheckItemLayout reversePrintRow;
    /**
     * Null until setTemplate is called; while it is null, canPrint refuses to print and
     * refreshPreview draws nothing.
     */
    private TagTemplateEntity template;

    //步骤1，选商品模块
    private List<ProductEntity> products;
    private ProductSelectLayout productSelectRow;
    /**
     * Used for the amount and weigh fields of every label; it stays 0 until setWeight is called.
     */
    private double weight;

    /**
     * A single hidden LabelView, built on the first refreshPreview and reused for every later
     * preview; buildPrintContent makes its own LabelView instead.
     */
    private final LazyHolder<LabelView> labelViewFactory = new LazyHolder<LabelView>() {
        @Override
        protected LabelView create() {
            LabelView labelView = new LabelView(activity, 2);
            labelView.setVisibility(View.GONE);
            return labelView;
        }
    };

    public BarcodeTagPresenter(final Activity activity,
                               BarcodeTagViews viewHolder,
                               TagPrintView listener,
                               List<ProductEntity> products) {
        this.activity = activity;
        this.viewHolder = viewHolder;
        this.listener = listener;
        // The caller's list is kept by reference, not copied: clearing the search box empties it
        // in place, so printTags takes its own copy before leaving the main thread.
        this.products = products;
        memberPriceEnabled = PosConfiguration.getInstance().isMemberPriceEnabled();

        setupDefaults();
    }

    private void setupDefaults() {

    }

    /**
     * Checks run in this order and the first failure shows its toast and returns false: no
     * printer, no template, no products, an unpicked creation date when the template prints one,
     * then a bad copy count.
     */
    private boolean canPrint(){
        if (PrintersProvider.getInstance(activity).getPrinters().size() == 0) {
            ToastUtil.showToast(activity.getString(R.string.printer_notify_usb_print_failed));
            return false;
        }
        if (template == null) {
            ToastUtil.showToastRes(com.ixsalia.rhodolite.R.string.pos_please_select_template_print);
            return false;
        }
        if (products.size() == 0){
            ToastUtil.showToastRes(com.ixsalia.rhodolite.R.string.pos_please_select_product_to_print);
            return false;
        }

        // createDateRow exists only if initCreateDateRow saw this item on the current template;
        // the row still showing the please-select text means no date was picked.
        if (template.haveItem("productCreateDate")) {
            final String s = createDateRow.valueText.getText().toString().trim();
            if (activity.getString(com.ixsalia.rhodolite.R.string.pos_tag_template_please_select).equals(s)) {
                ToastUtil.showToastRes(com.ixsalia.rhodolite.R.string.pos_please_select_create_date_to_print);
                return false;
            }
        }

        String copies = copiesRow.inputText.getText().toString().trim();
        // Rejects empty text, a parsed 0 and anything over 100, so at most 100 copies of each
        // product go out; for example, "150" fails here.
        if (TextUtils.isEmpty(copies) || 0 == ToastUtil.parseInt(copies) || 100 < ToastUtil.parseInt(copies)) {
            ToastUtil.showToast(activity.getString(com.ixsalia.db.R.string.input_print_copies));
            return false;
        }
        return true;
    }

    /**
     * Builds the rows in this order into their containers; the print button goes through canPrint
     * before anything is sent.
     */
    void initViews(){
        initTemplateRow();
        addProductSelectRow();
        initCreateDateRow();
        addOptionRows();
        viewHolder.printButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            printTags();
        });
    }

    private void hideNoBarcodeHint() {
        viewHolder.noBarcodeText.setVisibility(View.INVISIBLE);
    }

    private void showNoBarcodeHint() {
        viewHolder.noBarcodeText.setVisibility(View.VISIBLE);
    }

    void showMultiSelectButton() {
        productSelectRow.multiButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the preview image to transparent first, so with no template the preview stays empty.
     * With products, only the first one is rendered; with none, the bare template is rendered,
     * converted first when its labelList is empty.
     */
    void refreshPreview() {
        //初始化图片载入屏幕
        LabelView labelView = labelViewFactory.get();
        viewHolder.labelImage.setImageResource(com.ixsalia.db.R.color.transparent);
        labelView.requestLayout();
        if (template != null) {
            hideNoBarcodeHint();
            final TagTemplateEntity tagEntity;
            if (products.size() > 0) {
                final ProductEntity product = products.get(0);
                listener.checkToCreateProductScaleCode(product);//如果需要打印称重码但又不存在，先去产生它
                tagEntity = buildTagEntity(product);
                // This runs after hideNoBarcodeHint, so the hint shows only for a template with a
                // barcode item and a first product whose barcode is empty.
                if (template.haveItem("productBarcode") && TextUtils.isEmpty(product.barcode)) {
                    showNoBarcodeHint();
                }
            } else {
                tagEntity = template.labelList.isEmpty() ? template.convert() : template;
            }
            labelView.setTemplate(tagEntity);//初始化图片载入屏幕
            Bitmap bitmap = labelView.renderBitmap(1);
            viewHolder.labelImage.setImageBitmap(bitmap);//设置到预览图片上去
        }
    }

    private void addProductSelectRow() {
        productSelectRow = ProductSelectLayout.inflate(activity.getLayoutInflater());
        productSelectRow.titleText.setText(activity.getString(com.ixsalia.rhodolite.R.string.pos_barcode_tag_select_product));
        productSelectRow.confirmButton.setText(activity.getString(com.ixsalia.rhodolite.R.string.pos_barcode_tag_confirm));
        productSelectRow.multiButton.setText(activity.getString(com.ixsalia.rhodolite.R.string.pos_barcode_tag_multi));
        productSelectRow.searchEdit.setHint(activity.getString(com.ixsalia.db.R.string.pos_product_product_query_hint));
        productSelectRow.confirmButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            listener.searchProduct(productSelectRow.searchEdit.getText().toString().trim());
        });
        productSelectRow.searchEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied box acts: the shared product list is cleared, the listener drops
                // its IDs, and the preview falls back to the bare template.
                if (s.length() == 0) {
                    products.clear();
                    listener.clearProductIDs();
                    refreshPreview();
                }
            }
        });
        productSelectRow.multiButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            listener.jumpSelectMultiProduct();
        });
        viewHolder.groupOneTouch.addView(productSelectRow.root);
    }

    /**
     * Null until initCreateDateRow builds it; canPrint reads it and CreateDateListener writes to
     * it.
     */
    CreateDateLayout createDateRow;
    /**
     * -1 means no date has been chosen; in that case buildTagEntity prints the current time.
     */
    long createDate = -1;

    public void initCreateDateRow(){
        // Clearing first lets this method run again after a template change without stacking rows;
        // a template without productCreateDate leaves the group empty.
        viewHolder.groupTwoTouch.clear();
        if (template != null && template.haveItem("productCreateDate")) {
            createDateRow =
                    CreateDateLayout.inflate(activity.getLayoutInflater());
            createDateRow.titleText.setText(activity.getString(com.ixsalia.rhodolite.R.string.pos_tag_template_label_product_createDate));
            createDateRow.valueText.setText(activity.getString(com.ixsalia.rhodolite.R.string.pos_tag_template_please_select));
            createDateRow.root.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                // createDate becomes the click time before the dialog opens; CreateDateListener
                // then overwrites it with the picked stamp.
                createDate = System.currentTimeMillis();
                createDateRow.valueText.setTag(createDate);
                DateTimePickerDialog dateSelectDialog = new DateTimePickerDialog(activity, RootApplication.getInstance().getResources().getString(com.ixsalia.db.R.string.pos_pos_SimpleDF));
                dateSelectDialog.setOnDateTimeSelectListener(new CreateDateListener(this));
                dateSelectDialog.showFor(createDateRow.valueText);
            });
            viewHolder.groupTwoTouch.addView(createDateRow.root);
        }
    }
    
    /**
     * Builds the reverse-print checkbox and the copies row, each 56dp high; canPrint and
     * buildPrintContent read these rows, so they must exist before printing.
     */
    private void addOptionRows() {
        //构建通用画面布局参数
        LinearLayout.LayoutParams rootParmes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(activity, 56f));
        rootParmes.topMargin = -1;
        //反向出纸选项
        reversePrintRow = CheckItemLayout.inflate(activity.getLayoutInflater());
        reversePrintRow.titleText.setText(activity.getString(R.string.printer_usage_reverse_print));
        viewHolder.markTouch.addItem(reversePrintRow.root, rootParmes, false);
        //份数
        copiesRow = TagNameLayout.inflate(activity.getLayoutInflater());
        // Defaults to one copy of each product.
        copiesRow.inputText.setText("1");
        copiesRow.inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        copiesRow.titleText.setText(activity.getString(R.string.printer_usage_copies));
        viewHolder.markTouch.addItem(copiesRow.root, rootParmes, true);
    }

    /**
     * Rebuilds the row from scratch on each call. The value shows name(widthXheight), so a
     * template named A, 40 wide and 30 high, reads A(40X30); with no template it shows the
     * please-select text.
     */
    protected void initTemplateRow() {
        viewHolder.templateTouch.clear();
        TemplateSelectLayout templateSelectRow =
                TemplateSelectLayout.inflate(activity.getLayoutInflater());
        templateSelectRow.titleText.setText(HtmlFormatter.format("%s<br>%s",
                new String[]{
                        activity.getString(com.ixsalia.rhodolite.R.string.pos_activity_title_tag_template_choose),
                        " *"},
                new HtmlFormatter.ColorSpanSpec[]{
                        HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(activity, com.ixsalia.db.R.color.setting_text_color1)),
                        HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(activity, com.ixsalia.db.R.color.red_color_1033))
                }));
        templateSelectRow.valueText.setTextColor(activity.getResources().getColor(com.ixsalia.db.R.color.brown_black_color));
        templateSelectRow.valueText.setText(activity.getString(com.ixsalia.rhodolite.R.string.pos_tag_template_please_select));
        if (template != null) {
            templateSelectRow.valueText.setText(String.format("%s(%dX%d)", template.tagTemplateName, template.sizeWidth, template.sizeHigh));
        }
        templateSelectRow.root.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            listener.jumpSelectTemplate();
        });
        viewHolder.templateTouch.addView(templateSelectRow.root);
    }

    /**
     * Printing runs on Schedulers.io(). All UI work inside it goes back through runOnMainThread.
     */
    private void printTags() {
        // Validation runs on the main thread before the loading view appears, so a refused print
        // never shows it.
        if (!canPrint()) {
            return;
        }
        listener.showPreparePrintContentLoadingView();
        // A snapshot taken here, so emptying products from the search box while printing runs does
        // not change this loop.
        final List<ProductEntity> productsToPrint = new ArrayList<>(products);
        Schedulers.io().scheduleDirect(() -> {
            try {
                PrintManager printManager = PrintManager.INSTANCE;
                List<PrinterInfo> printerInfoList = BarCodeTagPrintSettingStore.getInstance(RootApplication.getInstance()).getPrinters();
                PrintMonitor2 printMonitor = PrintMonitor2.getInstance();
                // Reads the copies again, with a default of 1; canPrint has already refused empty
                // text, 0 and values over 100.
                int copies = ToastUtil.parseIntOrDefault(copiesRow.inputText.getText().toString().trim(), 1);
                //遍历所有商品
                for (ProductEntity productEntity : productsToPrint) {
                    //遍历所有份数，每5份打印一次
                    for (int j = 0; j < copies; j += 5) {
                        // Copies go out in batches of five, with the remainder last. For 12 copies
                        // this gives 5, then 5, then 12 - 10 = 2 < 5, so 12 % 5 = 2. For 10 copies
                        // the loop ends after two full batches, so an empty batch is never sent.
                        if (copies - j < 5) {
                            printProduct(printManager, printerInfoList, printMonitor, copies % 5, productEntity);
                        } else {
                            printProduct(printManager, printerInfoList, printMonitor, 5, productEntity);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the whole loop, so products after the failing one are not
                // printed; the toast and hiding the loading view are posted to the main thread.
                TrackLogger.INSTANCE.trackException(e);
                PrintTableUtil.runOnMainThread(() -> {
                    com.ixsalia.util.common.ToastUtil.INSTANCE.show(com.ixsalia.rhodolite.R.string.print_exception);
                    listener.hidePreparePrintContentLoadingView();
                });
            }
        });
    }

    /**
     * Sends one job per entry in printerInfoList for this batch of count labels, each with default
     * PrintSettings, then posts the hiding of the loading view to the main thread. With an empty
     * printer list nothing is sent, but the view is still hidden.
     */
    private void printProduct(PrintManager printManager, List<PrinterInfo> printerInfoList, PrintMonitor2 printMonitor, int count, ProductEntity productEntity) {
        for (PrinterInfo printerInfo : printerInfoList) {
            PrintContent printContent = buildPrintContent(printerInfo, count, productEntity);
            PrintJob printJob = new PrintJob(printerInfo, printContent, new PrintSettings());
            // Every status callback passes the job to printMonitor; the failure toast is posted
            // only once the job reports completed with a status other than STATUS_SUCCESS.
            printJob.setStatusCallback((responsePrinter, status) -> {
                //打印不成功，告诉用户
                if (printJob.isCompleted() && status != PrintJob.STATUS_SUCCESS) {
                    PrintTableUtil.runOnMainThread(() -> com.ixsalia.util.common.ToastUtil.INSTANCE.show(com.ixsalia.rhodolite.R.string.printer_notify_connected_failed));
                }
                printMonitor.track(printJob);
            });
            printManager.print(printJob);
        }
        PrintTableUtil.runOnMainThread(() -> listener.hidePreparePrintContentLoadingView());
    }

    /**
     * Builds the bytes for one printer. Picture printers (a null printerInfo or print type 0) get
     * one rendered label with the batch count as the command's copies. Other printers get copies =
     * 1 and the label rendered count times, so count 3 gives three identical entries.
     */
    @NonNull
    private PrintContent buildPrintContent(PrinterInfo printerInfo, int count, ProductEntity productEntity) {
        PrintContent printContent = new PrintContent();
        //构建打印内容
        LabelCommandBuilder labelCommandBuilder = new LabelCommandBuilder(checkItem -> !checkItem.checkName.equals("productVipPrice")
                || !memberPriceEnabled);
        boolean byPicture = printerInfo == null || printerInfo.getPrintType() == 0;
        // A checked reverse-print box sets rotate to 1, otherwise 0.
        labelCommandBuilder.rotate = reversePrintRow.checkBox.isChecked() ? 1 : 0;
        if (byPicture) {
            labelCommandBuilder.copies = count;
        } else {
            labelCommandBuilder.copies = 1;
        }
        // A new hidden LabelView for each call keeps rendering off the shared preview view used by
        // refreshPreview.
        final LabelView labelView = new LabelView(activity, 2);
        labelView.setVisibility(View.GONE);
        if (byPicture) {
            labelView.setTemplate(buildTagEntity(productEntity));//渲染图片
            printContent.add(labelCommandBuilder.buildBytes(
                    template,
                    labelView.renderBitmap(2),//打印图片标签
                    printerInfo), 0, 0);
        } else {
            for (int i = 0; i < count; i++) {
                labelView.setTemplate(buildTagEntity(productEntity));//渲染图片
                printContent.add(labelCommandBuilder.buildBytes(
                        template,
                        labelView.renderBitmap(2),//打印图片标签
                        printerInfo), 0, 0);
            }
        }
        return printContent;
    }

    /**
     * Only stores the template; the template row, the date row and the preview are not rebuilt
     * here.
     */
    public void setTemplate(TagTemplateEntity template) {
        this.template = template;
    }

    public TagTemplateEntity getTemplate() {
        return template;
    }

    /**
     * Maps template item names to display text and hands the map with the template to
     * TagTemplateEntity.replaceContentToBuilder. Needs a non-null template, which both callers
     * check before calling.
     */
    @NonNull
    private TagTemplateEntity buildTagEntity(ProductEntity productEntity) {
        HashMap<String, String> productMap = new HashMap<>();
        String barcode = productEntity.getBarcode();
        // The default amount is weight × price, so 0.5 × 20 gives 10; with weight left at 0 it is
        // 0.
        String productAmount = ToastUtil.formatAmount(weight * productEntity.getPrice(), true, false);
        // Weigh templates replace that amount with the second string from BarcodeFormatUtil and
        // use the first string as the weigh barcode.
        if (template.haveItem("productWeigh")
                || template.haveItem("productWeighBarcode")) {
            //取称重码
            double weighAmount = weight * productEntity.getPrice();
            String[] printBarCodeStr = BarcodeFormatUtil.buildPrintStrings(productEntity, weight, weighAmount);
            String weightBarcode = printBarCodeStr[0];
            productAmount = ToastUtil.formatAmountText(null, printBarCodeStr[1], true, false);
            productMap.put("productWeighBarcode", weightBarcode);
        }

        productMap.put("productName", productEntity.getName());
        productMap.put("productPrice", productEntity.getPriceString());
        productMap.put("productVipPrice", productEntity.getMemberPriceString());
        productMap.put("productBarcode", barcode);
        productMap.put("productAmount", productAmount);
        productMap.put("productWeigh", ToastUtil.formatNumber(weight, 3));
        // The -1 sentinel falls back to now, and the time is printed as a date only, as
        // yyyy-MM-dd.
        long dateToPrint = createDate == -1 ? System.currentTimeMillis() : createDate;
        productMap.put("productCreateDate", DateTimeUtil.stampToDate(dateToPrint, "yyyy-MM-dd"));

        // 保质期（产品额外字段）
        ProductExtModel productExtModel = new ProductExtModel(activity);
        // The extra-field model is opened and closed around this one lookup on each call, keyed by
        // the product ID as decimal text.
        ProductDialogEntity itemEntity = productExtModel.loadProductDialog(String.format("%d", productEntity.getID()));
        productExtModel.close();
        //解析产地和配料表
        String originPlace = "";
        String formulaDesc = "";
        String productExtJson = productEntity.getsSpareField1();
        // Origin and ingredients come from JSON in the first spare field; an empty field, missing
        // keys or unparsable JSON all leave them as empty strings.
        if (!TextUtils.isEmpty(productExtJson)) {
            try {
                JSONObject jsonObject = new JSONObject(productExtJson);
                originPlace = jsonObject.optString("placeOfOrigin", "");
                formulaDesc = jsonObject.optString("ingredientDescription", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A guarantee period of 0 prints nothing; otherwise the number is followed by the day
        // string.
        productMap.put("productGuaranteePeriod", String.format("%s", itemEntity.getGuaranteePeriod() != 0 ? itemEntity.getGuaranteePeriod() + activity.getString(com.ixsalia.rhodolite.R.string.pos_product_day) : ""));
        productMap.put("productOriginPlace", originPlace);
        productMap.put("productIngredientDescription", formulaDesc);
        //规格
        ClothesSizeInfo clothesSizeInfo = productEntity.getClothesSizeInfo();
        // Without size info, the size, color and specification keys are never set; the
        // specification reads color/size.
        if (clothesSizeInfo != null) {
            productMap.put("productSize", clothesSizeInfo.getSize().getName());
            productMap.put("productColor", clothesSizeInfo.getColor().getName());
            productMap.put(
                    "productSpecification",
                    clothesSizeInfo.getColor().getName()
                            + "/"
                            + clothesSizeInfo.getSize().getName());
        }

        return TagTemplateEntity.replaceContentToBuilder(template, productMap);
    }

    void hideMultiSelectButton() {
        productSelectRow.multiButton.setVisibility(View.INVISIBLE);
    }

    void setSearchText(String inputContent) {
        productSelectRow.searchEdit.setText(inputContent);
    }

    /**
     * Only stores the value; the next preview or print uses it.
     */
    void setWeight(double weight) {
        this.weight = weight;
    }
}
