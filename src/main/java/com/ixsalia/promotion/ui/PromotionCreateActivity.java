/*
 * Form screen for one promotion. onCreate reads typeId, which defaults to
 * PromotionStore.TYPE_PRODUCT_PROMOTION, and shows only the fields that type uses. A nonzero
 * promotionID switches to editing: load fills the fields and the state held in productId, bundles,
 * startTime, endTime and weekdays from PromotionStore. The time, product and multi-buy dialogs
 * write back into that same state. save checks the input, builds a PromotionEntity and a
 * PromotionDetailQuery, and passes them to savePromotion or updatePromotion on the PromotionModel.
 * That model is closed in onDestroy.
 */
package com.ixsalia.promotion.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.BundleDiscountEntity;
import com.ixsalia.db.entity.GiftProductConfig;
import com.ixsalia.db.promotion.PromotionStore;
import com.ixsalia.db.promotion.entity.GiftAndDiscountProductInfoEntity;
import com.ixsalia.db.promotion.entity.PromotionDetailQuery;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.db.util.StringUtil;
import com.ixsalia.promotion.R;
import com.ixsalia.promotion.contract.PromotionModel;
import com.ixsalia.promotion.repository.PromotionRepository;
import com.ixsalia.promotion.ui.datePicker.DateSettingDialog;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.LayoutLeftTextRightEditText;
import com.ixsalia.ui.container.LayoutLeftTextRightTextWithArrow;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.util.ParseUtil;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 新建（intent 带 typeId、typeName）或修改（再带 promotionID）一个促销活动：名称和活动时间，按类型填写
 * 折扣（1 整单打折、5 单品促销）、最低消费（2 整单满减、3 充值赠送、4 满额赠）、减免或赠送金额（2、3）、
 * 商品（5 促销的商品、4 赠品）、赠品数量（4）和买多件的折扣（5）。保存到本店促销并同步到云端，对所有顾客有效
 */
public class PromotionCreateActivity extends ActivityRoot {
    /**
     * Opened in onCreate and closed in onDestroy; used by delete and save.
     */
    private PromotionModel repository;
    /**
     * The promotion being edited; it stays null for a new one, and that decides both the id and
     * whether save creates or updates.
     */
    private PromotionEntity old;
    /**
     * Drives which fields are visible and which checks save applies.
     */
    private int typeId;
    /**
     * A value of 0 means no product is chosen, and save rejects that for types 4 and 5. load sets
     * it from a rule or a gift product, and pickProduct sets it from the list.
     */
    private long productId;
    /**
     * Multi-buy tiers. The bundle dialog replaces the whole list, while load appends the stored
     * tiers.
     */
    private List<BundleDiscountEntity> bundles = new ArrayList<>();
    /**
     * Start and end default to now and StringUtil.getFutureTime(100) until load or the time dialog
     * replaces them.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime = StringUtil.getFutureTime(100);
    /**
     * 1-based day positions taken from the time dialog's holiday string or from the stored
     * promotion.
     */
    private final List<Integer> weekdays = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_promotion_create);
        // A missing typeId falls back to the product promotion type.
        typeId = getIntent().getIntExtra("typeId", PromotionStore.TYPE_PRODUCT_PROMOTION);
        setTitleTextView(getIntent().getStringExtra("typeName"));
        repository = new PromotionRepository(this);
        // Each field shows only for the types that use it; for example, type 4 shows minimum
        // amount, product and gift quantity, and hides discount, deduction and tiers.
        show(R.id.promotion_discount, typeId == 1 || typeId == 5);
        show(R.id.promotion_min_amount, typeId >= 2 && typeId <= 4);
        show(R.id.promotion_deduct_amount, typeId == 2 || typeId == 3);
        show(R.id.promotion_product, typeId == 4 || typeId == 5);
        show(R.id.promotion_gift_num, typeId == 4);
        show(R.id.promotion_bundle, typeId == 5);
        // A promotionID of 0 means a new promotion, so the delete button stays hidden.
        long promotionId = getIntent().getLongExtra("promotionID", 0);
        show(R.id.promotion_delete, promotionId != 0);
        if (promotionId != 0) {
            // load runs before showTime so that stored times are displayed. If load finishes the
            // activity, the rest of onCreate still runs.
            load(promotionId);
        }
        showTime();
        findViewById(R.id.promotion_time).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            DateSettingDialog dialog = new DateSettingDialog(this);
            dialog.setListener(entity -> {
                startTime = entity.getStartTime();
                endTime = entity.getEndTime();
                // The weekdays are cleared before being rebuilt, so earlier picks do not build up
                // across dialogs.
                weekdays.clear();
                for (int i = 0; entity.getHoliday() != null && i < entity.getHoliday().length(); i++) {
                    // Each '1' at index i adds day i + 1; for example "0110000" gives [2, 3]. A
                    // null holiday string leaves the list empty.
                    if (entity.getHoliday().charAt(i) == '1') {
                        weekdays.add(i + 1);
                    }
                }
                showTime();
            });
            dialog.show();
        });
        findViewById(R.id.promotion_product).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            pickProduct();
        });
        findViewById(R.id.promotion_bundle).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            BundleDiscountDialog dialog = new BundleDiscountDialog(this);
            dialog.setCallback(rules -> {
                // The tiers are copied into a new list. The callback returns Unit because the
                // dialog takes a Kotlin function.
                bundles = new ArrayList<>(rules);
                showBundles();
                return kotlin.Unit.INSTANCE;
            });
            // The dialog opens with the current tiers.
            dialog.showWithRules(bundles);
        });
        findViewById(R.id.promotion_delete).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Delete is shown only when editing, and it relies on old having been set by load.
            boolean deleted = repository.deletePromotion(old.getID());
            ToastUtil.showToast(this, deleted ? R.string.pos_promotion_delete_success : R.string.pos_promotion_delete_fail);
            // The screen closes only when the delete succeeded; otherwise the user stays on the
            // form.
            if (deleted) {
                finish();
            }
        });
        setTitleTextViewRight(getString(R.string.save), v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The repository is closed after super.onDestroy.
        repository.close();
    }

    /**
     * GONE also removes the field from the layout, so hidden fields take no space.
     */
    private void show(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The id must name a LayoutLeftTextRightEditText, or the cast throws.
     */
    private EditText field(int id) {
        return ((LayoutLeftTextRightEditText) findViewById(id)).getEditText();
    }

    private void setRight(int id, CharSequence text) {
        ((LayoutLeftTextRightTextWithArrow) findViewById(id)).setRightText(text);
    }

    /** 修改时读入原活动（进行中的活动）及其商品规则或赠品 */
    private void load(long promotionId) {
        // store.load must come before the store's getters are read.
        PromotionStore store = new PromotionStore(this);
        try {
            store.load();
            // Both whole-order and product promotions are searched. There is no break, so a later
            // entry with the same id overwrites an earlier one.
            List<PromotionEntity> promotions = new ArrayList<>(store.getOrderPromotions());
            promotions.addAll(store.getProductPromotions().values());
            for (PromotionEntity promotion : promotions) {
                if (promotion.getID() == promotionId) {
                    old = promotion;
                }
            }
            // Every product rule is scanned. Each rule with this promotion id sets productId, so
            // the last match wins, and appends its tiers to bundles.
            for (List<GiftAndDiscountProductInfoEntity> rules : store.getProductRules().values()) {
                for (GiftAndDiscountProductInfoEntity rule : rules) {
                    if (rule.getPromotionID() == promotionId) {
                        productId = rule.getProductID();
                        for (BundleDiscountEntity tier : rule.getBundleDiscountEntities()) {
                            // The quantity is cast to int for both count arguments and the
                            // discount is kept; for example quantity 3.0 with discount 80 becomes
                            // (3, 3, 80).
                            bundles.add(new BundleDiscountEntity((int) tier.getQuantity(), (int) tier.getQuantity(), tier.getDiscount()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A read failure is rethrown unchecked, so onCreate fails instead of showing an empty
            // form.
            throw new IllegalStateException(e);
        } finally {
            store.close();
        }
        // If no stored promotion has this id, the screen closes without filling the form.
        if (old == null) {
            finish();
            return;
        }
        field(R.id.promotion_name).setText(old.getName());
        // Discount, minimum and deduction are filled whatever the type, even into hidden fields.
        field(R.id.promotion_discount).setText(ToastUtil.formatNumber(old.getDiscount()));
        field(R.id.promotion_min_amount).setText(ToastUtil.formatNumber(old.getMinBuyAmount()));
        field(R.id.promotion_deduct_amount).setText(ToastUtil.formatNumber(old.getDeductAmount()));
        // A gift product takes priority over a product found in the rules; only the first gift id
        // is used.
        if (old.getGiftProduct() != null && old.getGiftProduct().getProductIds().length > 0) {
            productId = old.getGiftProduct().getProductIds()[0];
            field(R.id.promotion_gift_num).setText(ToastUtil.formatNumber(old.getGiftProduct().getGiftNum()));
        }
        startTime = old.getTime().getStartTime();
        endTime = old.getTime().getEndTime();
        // weekdays is empty at this point, because load runs before any dialog.
        weekdays.addAll(old.getTime().getWeekdays());
        // productName returns an empty string when productId is 0 or not in this shop.
        setRight(R.id.promotion_product, productName(productId));
        showBundles();
    }

    private void showTime() {
        // The millisecond times are turned into strings and formatted with DATE_PATTERN as "start
        // ~ end".
        setRight(R.id.promotion_time, StringUtil.formatTime("" + startTime, StringUtil.DATE_PATTERN) + " ~ "
                + StringUtil.formatTime("" + endTime, StringUtil.DATE_PATTERN));
    }

    private void showBundles() {
        StringBuilder text = new StringBuilder();
        for (BundleDiscountEntity tier : bundles) {
            // The tiers are joined with a full-width comma and no leading separator; no tiers
            // gives empty text.
            text.append(text.length() == 0 ? "" : "，").append(getString(R.string.promotion_bundle_tier,
                    ToastUtil.formatQuantity(tier.getQuantity()), ToastUtil.formatNumber(tier.getDiscount())));
        }
        setRight(R.id.promotion_bundle, text);
    }

    /** 从本店在售的商品中选一个 */
    private void pickProduct() {
        List<Long> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The query lists products of the current shop with nProductStatus 600001, ordered by _id,
        // so ids and names stay aligned by position.
        Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery("select _id, sProductName from T_PRODUCT "
                + "where nShopID = ? and nProductStatus = 600001 order by _id", new String[]{getIxsaliaPreferenceManager().getShopId()});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        // The chosen position indexes back into ids, which works because both lists were filled in
        // the same order.
        ItemSelectDialog<String> dialog = new ItemSelectDialog<>(this, names, (d, position, item) -> {
            productId = ids.get(position);
            setRight(R.id.promotion_product, item);
        });
        dialog.setTitle(R.string.promotion_product);
        dialog.show();
    }

    private String productName(long id) {
        Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery("select sProductName from T_PRODUCT "
                + "where _id = ? and nShopID = ?", new String[]{String.valueOf(id), getIxsaliaPreferenceManager().getShopId()});
        try {
            // An unknown id or a product from another shop gives an empty name.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    private void save() {
        // The name is trimmed, so a name of only spaces counts as empty.
        String name = field(R.id.promotion_name).getText().toString().trim();
        double discount = ParseUtil.parseDouble(field(R.id.promotion_discount).getText().toString());
        double giftNum = ParseUtil.parseDouble(field(R.id.promotion_gift_num).getText().toString());
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(this, R.string.promotion_name_empty);
            return;
        }
        // Emptiness is checked on the raw text, not on the parsed value. Types 1 and 5 need a
        // discount from 0 to 100 inclusive: 85 passes and 120 is rejected.
        if ((typeId == 1 || typeId == 5) && (TextUtils.isEmpty(field(R.id.promotion_discount).getText()) || discount < 0 || discount > 100)) {
            ToastUtil.showToast(this, R.string.pos_promotion_discount_must_not_be_out_of_range);
            return;
        }
        // Gift and product promotions need a chosen product.
        if ((typeId == 4 || typeId == 5) && productId == 0) {
            ToastUtil.showToast(this, R.string.promotion_product_empty);
            return;
        }
        // A new promotion gets the current time in milliseconds as its id, while an edit keeps the
        // old id. Types other than 1 and 5 get discount 100; type 2, for example, is stored with
        // 100.
        PromotionEntity promotion = new PromotionEntity(old == null ? System.currentTimeMillis() : old.getID(), name, typeId,
                typeId == 1 || typeId == 5 ? discount : 100, ParseUtil.parseDouble(field(R.id.promotion_deduct_amount).getText().toString()),
                Collections.emptyList(), new PromotionEntity.StorewideTypeEntity(0, getString(R.string.promotion_storewide)));
        PromotionDetailQuery detail = new PromotionDetailQuery();
        // Only type 5 carries a product discount with its tiers, and only type 4 carries a gift;
        // other types send an empty detail.
        if (typeId == 5) {
            detail.addProductDiscount(productId, discount, bundles);
        } else if (typeId == 4) {
            detail.setGiftProduct(productId, giftNum);
        }
        // The people-type id is the preference prefix followed by "111003", parsed as a long, so a
        // non-numeric prefix throws NumberFormatException. The gift config is set only for type 4.
        promotion.setConditions(0, ParseUtil.parseDouble(field(R.id.promotion_min_amount).getText().toString()), 0, giftNum,
                typeId == 4 ? new GiftProductConfig(new long[]{productId}, giftNum) : null,
                new PromotionEntity.PeopleTypeEntity(Long.parseLong(getIxsaliaPreferenceManager().getPeopleTypePrefix() + "111003"),
                        getString(R.string.promotion_all_customers)),
                new PromotionEntity.PromotionTime(startTime, endTime, -1, -1, weekdays));
        // old decides between creating and updating; the screen closes only on success.
        boolean saved = old == null ? repository.savePromotion(promotion, detail) : repository.updatePromotion(old, promotion, detail);
        ToastUtil.showToast(this, saved ? R.string.pos_save_success : R.string.save_settings_failed);
        if (saved) {
            finish();
        }
    }
}
