/*
 * Lets the cashier pick one whole-order promotion. setProducts first totals the cart and pending
 * products by category into two maps and stores an optional candidate list. showDialog then keeps
 * the candidates that are in time, allowed by the member setting and met by those totals, and
 * lists their names as single-choice rows. Tapping a row closes the dialog and passes the row
 * position and its promotion to the listener; the cancel button only cancels.
 */
package com.ixsalia.main.promotion;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.entity.EntityCache;
import com.ixsalia.entity.EntityHelper;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.promotion.util.PromotionCalculator;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 整单促销选择：列出当前时间有效、购物车满足条件的整单促销，选中后交给回调
 */
public class PromotionDialog extends BaseDialog {

    public interface OnPromotionSelectListener {
        /**
         * @param position 选中的促销在列表中的位置
         */
        void onItemSelected(PromotionDialog dialog, int position, PromotionEntity promotion);
    }

    private final OnPromotionSelectListener listener;
    private final ListView listView;
    private final TextView emptyView;
    /**
     * The promotions currently on screen, in row order, so a tapped position maps straight back to
     * its entity.
     */
    private final List<PromotionEntity> shownPromotions = new ArrayList<>();

    /** 各商品分类的数量和金额（挂单中已有的商品也计入） */
    private final HashMap<Long, Double> quantityByType = new HashMap<>();
    private final HashMap<Long, Double> amountByType = new HashMap<>();
    @Nullable
    private List<PromotionEntity> candidates;

    public PromotionDialog(Context context, OnPromotionSelectListener listener) {
        super(context, R.layout.pos_promotion_dialog);
        this.listener = listener;
        listView = contentView.findViewById(R.id.promotion_list);
        emptyView = contentView.findViewById(R.id.promotion_empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            PromotionEntity promotion = shownPromotions.get(position);
            // The dialog is dismissed before the listener runs, so the listener sees it already
            // closed.
            dismiss();
            this.listener.onItemSelected(this, position, promotion);
        });
        contentView.findViewById(R.id.promotion_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            cancel();
        });
    }

    /**
     * 设置购物车商品，按分类汇总数量和金额（赠品不计）
     *
     * @param promotions 可选的促销；为 null 时使用已加载的全部整单促销
     */
    public void setProducts(List<PosActivityProductEntity> products, @Nullable List<PosActivityProductEntity> pendingProducts,
                            @Nullable List<PromotionEntity> promotions) {
        // Both maps are emptied first so that totals never carry over from an earlier call.
        quantityByType.clear();
        amountByType.clear();
        addProducts(products);
        if (pendingProducts != null) {
            addProducts(pendingProducts);
        }
        candidates = promotions;
    }

    /**
     * Gifts and lines with zero or negative volume add nothing. For example, two lines of category
     * 7 with volumes 2 and 3 and amounts 10 and 15 give quantity 5 and amount 25 for that
     * category.
     */
    private void addProducts(List<PosActivityProductEntity> products) {
        for (PosActivityProductEntity product : products) {
            if (product.isGiftProduct() || product.getSalesVolumes() <= 0) {
                continue;
            }
            long typeId = product.getTypeID();
            Double quantity = quantityByType.get(typeId);
            Double amount = amountByType.get(typeId);
            quantityByType.put(typeId, (quantity == null ? 0 : quantity) + product.getSalesVolumes());
            amountByType.put(typeId, (amount == null ? 0 : amount) + product.getAmount());
        }
    }

    /**
     * 列出可用的促销并显示
     *
     * @param vip             本单会员
     * @param memberPromotion 为 false 时只列出非会员也能参加的促销
     * @param position        默认选中的位置
     * @param channel         收银渠道编号（收银台为 "86003"），显示在标题中
     * @param returnOrder     退货单不参加促销，列表为空
     */
    public void showDialog(@Nullable VipEntity vip, boolean memberPromotion, int position, String channel, boolean returnOrder) {
        // The list is cleared on every call, so a return order shows no rows and the empty view
        // appears.
        shownPromotions.clear();
        if (!returnOrder) {
            List<PromotionEntity> all = candidates;
            if (all == null) {
                EntityHelper helper = EntityCache.getPromotions();
                all = helper == null ? new ArrayList<>() : helper.getPromotions();
            }
            for (PromotionEntity promotion : all) {
                if (!PromotionCalculator.isInTime(promotion.getTime())) {
                    continue;
                }
                if (!memberPromotion && isMemberOnly(promotion)) {
                    continue;
                }
                double[] sums = PromotionCalculator.calculate(promotion, quantityByType, amountByType);
                // Only the three values from calculate decide eligibility: the third must equal 1,
                // and the first and second must reach the minimum amount and count. With minimums
                // 100 and 2, results {120, 1, 1} are dropped because 1 is below 2.
                if (sums[2] == 1 && sums[0] >= promotion.getMinBuyAmount() && sums[1] >= promotion.getMinBuyNum()) {
                    shownPromotions.add(promotion);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (PromotionEntity promotion : shownPromotions) {
            names.add(promotion.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A default position outside the rows, such as -1, leaves no row checked.
        if (position >= 0 && position < names.size()) {
            listView.setItemChecked(position, true);
        }
        TextView titleView = contentView.findViewById(R.id.promotion_title);
        titleView.setText(getContext().getString(R.string.promotion_dialog_title, channel));
        show();
    }

    /**
     * 顾客分类编号以 "002" 结尾的促销只给会员
     */
    private boolean isMemberOnly(PromotionEntity promotion) {
        // A promotion without a customer type counts as open to everyone.
        if (promotion.getPeopleTypeEntity() == null) {
            return false;
        }
        String type = String.valueOf(promotion.getPeopleTypeEntity().getIdOfItem());
        return type.endsWith("002");
    }
}
