/*
 * Builds the list of selectable payment types. It first adds the built-in types from
 * PayTypeProvider, skipping any that are null, then appends the shop-defined types from
 * PayTypeModel. The combined entities are converted to PayTypeItem with a per-account detail id.
 * Afterwards account 10014 is always removed, and account 10006 is removed unless includeAllTypes
 * is set.
 */
package com.ixsalia.report.interactor.changepayment;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.BaseUseCase;
import com.ixsalia.db.chaininventory.PayTypeModel;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.paytype.model.PayTypeProvider;
import com.ixsalia.util.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有支付方式列表查询
 * 根据需要可配置参数是否包含指定支付方式
 */
public class GetPayTypeListUseCase extends BaseUseCase<GetPayTypeListUseCase.PayTypeListParam, GetPayTypeListUseCase.PayTypeListResult> {

    @Override
    public PayTypeListResult execute(PayTypeListParam param) {

        List<PayTypeEntity> items = loadPayTypes();

        List<PayTypeItem> payTypeItems = toPayTypeItems(items);
        if (!param.includeAllTypes) {
            removeByAccountId(payTypeItems, 10006);
        }
        // 10014 is taken out of the selectable list regardless of the flag;
        // CheckOrderStatusUseCase counts a 10014 payment as matching.
        removeByAccountId(payTypeItems, 10014);
        return new PayTypeListResult(payTypeItems);
    }

    /**
     * Order of the result is fixed: the built-in types in the sequence listed, followed by the
     * query results.
     */
    public static List<PayTypeEntity> loadPayTypes() {
        List<PayTypeEntity> payTypeItems = new ArrayList<>();
        PayTypeProvider payTypes = new PayTypeProvider(RootApplication.getInstance(), 1);

        addIfNotNull(payTypeItems, payTypes.getCashPayType());
        addIfNotNull(payTypeItems, payTypes.getWechatPayType());
        addIfNotNull(payTypeItems, payTypes.getAlipayPayType());
        addIfNotNull(payTypeItems, payTypes.getUnionPayPayType());
        addIfNotNull(payTypeItems, payTypes.getMealVoucherPayType());
        addIfNotNull(payTypeItems, payTypes.getGiftPayType());
        addIfNotNull(payTypeItems, payTypes.getOnAccountPayType());
        addIfNotNull(payTypeItems, payTypes.getMemberPayType());

        // Try-with-resources closes the PayTypeModel even if the query throws; the exception still
        // propagates to the caller.
        try (PayTypeModel shopInventoryService = new PayTypeModel(RootApplication.getInstance())) {
            List<PayTypeEntity> payTypeEntities = shopInventoryService.queryPayTypes(true, false);
            payTypeItems.addAll(payTypeEntities);
        }
        return payTypeItems;
    }

    /**
     * Removes only the first item with the id. The break also stops the loop right after the
     * removal, so the index shift caused by remove is never hit.
     */
    private void removeByAccountId(List<PayTypeItem> list, int accountID) {
        for (int i = 0; i < list.size(); i++) {
            PayTypeItem payTypeItem = list.get(i);
            if (payTypeItem.accountId == accountID) {
                list.remove(payTypeItem);
                break;
            }
        }
    }

    /**
     * Picks the detail id per account: 10007 and 10009 use specificPayTypeID, 10013 uses the
     * entity ID, and all others get an empty Optional. This mirrors the detail checks that
     * CheckOrderStatusUseCase applies to 10007 and 10009.
     */
    private List<PayTypeItem> toPayTypeItems(List<PayTypeEntity> list) {
        List<PayTypeItem> items = new ArrayList<>();
        for (PayTypeEntity entity : list) {
            int accountID = entity.accountID;
            if (accountID == 10007
                    || accountID == 10009) {
                PayTypeItem item = PayTypeItem.of(entity.accountID, Optional.of(entity.specificPayTypeID), entity.name);
                items.add(item);
                continue;
            }
            if (accountID == 10013) {
                PayTypeItem item = PayTypeItem.of(accountID, Optional.of(entity.ID), entity.name);
                items.add(item);
                continue;
            }
            items.add(PayTypeItem.of(accountID, Optional.empty(), entity.name));
        }
        return items;
    }

    /**
     * A null list is also tolerated and simply ignored.
     */
    private static <T> void addIfNotNull(List<T> list, T item) {
        if (null != list && null != item) {
            list.add(item);
        }
    }
    public static class PayTypeListParam implements Request {

        boolean includeAllTypes;

        public PayTypeListParam(boolean includeAllTypes) {
            this.includeAllTypes = includeAllTypes;
        }

    }

    public static class PayTypeListResult implements Response {

        public List<PayTypeItem> payTypes;

        public PayTypeListResult(List<PayTypeItem> payTypes) {
            this.payTypes = payTypes;
        }
    }
}
