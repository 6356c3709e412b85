/*
 * Finds which entry of the shop's pay type list should be preselected at settlement. The list
 * comes from GetPayTypeListUseCase, and the lookup tries the stored pay mode first and then a
 * fallback id given by the caller.
 */
package com.ixsalia.paytype;

import android.util.Pair;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.report.interactor.changepayment.GetPayTypeListUseCase;

import java.util.List;

/**
 * 默认支付方式：结算弹窗打开时应收金额填入的支付方式（IxsaliaPreferenceManager 的 pay_mode）。
 */
public final class DefaultPayTypeHelper {
    private DefaultPayTypeHelper() {
    }

    /**
     * 店铺开启的支付方式，次序同结算弹窗
     */
    public static List<PayTypeEntity> getPayTypeList() {
        return GetPayTypeListUseCase.loadPayTypes();
    }

    /**
     * 设置的默认支付方式在列表中的位置和名称；没有设置（或已关闭）时为 fallbackId（如现金 10001）的支付方式，
     * 也没有时为 (-1, "")
     */
    public static Pair<Integer, String> findDefaultPayType(long fallbackId, List<PayTypeEntity> payTypes) {
        // The array order is the priority. Example: if the stored pay mode is not in the list and
        // the fallback matches index 2, the result is index 2 with that entry's name.
        long[] ids = {RootApplication.getDbHelper().getPayMode(), fallbackId};
        for (long id : ids) {
            for (int i = 0; i < payTypes.size(); i++) {
                if (payTypes.get(i).getIdOfItem() == id) {
                    return new Pair<>(i, payTypes.get(i).name);
                }
            }
        }
        return new Pair<>(-1, "");
    }
}
