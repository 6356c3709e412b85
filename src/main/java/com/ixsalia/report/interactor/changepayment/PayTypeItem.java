/*
 * Immutable value shared by the payment-type list and the payment-record list. of() builds catalog
 * entries with no direction or amount, while ofWithAmount() builds records and rejects missing or
 * out-of-range directions at construction.
 */
package com.ixsalia.report.interactor.changepayment;

import com.ixsalia.db.chaininventory.TableConstants;
import com.ixsalia.util.Optional;

public class PayTypeItem {

    public final long accountId;
    /**
     * Sub-type id whose source depends on the account: a specific pay type id or entity ID for
     * catalog items, and nSpareField1 for payment records.
     */
    public final Optional<Long> detailId;
    public final String accountName;
    public final Optional<Long> moneyDirection;
    public final Optional<Double> amount;

    private PayTypeItem(long accountId, Optional<Long> detailId, String accountName, Optional<Long> nMoneyDirection, Optional<Double> fMoneyTotal) {
        this.accountId = accountId;
        this.detailId = detailId;
        this.accountName = accountName;
        this.moneyDirection = nMoneyDirection;
        this.amount = fMoneyTotal;
    }

    public static PayTypeItem of(long accountId, Optional<Long> detailId, String accountName) {
        return new PayTypeItem(accountId, detailId, accountName, Optional.empty(), Optional.empty());
    }

    /**
     * Both Optionals must be present, and the direction must equal MONEY_DIRECTION_IN or
     * MONEY_DIRECTION_OUT parsed as integers; otherwise an IllegalArgumentException reports the
     * value it received.
     */
    public static PayTypeItem ofWithAmount(long accountId, Optional<Long> detailId, String accountName,
                                           Optional<Long> nMoneyDirection, Optional<Double> fMoneyTotal) {
        if (nMoneyDirection.isEmpty() || fMoneyTotal.isEmpty()) {
            throw new IllegalArgumentException("optionalnMoneyDirection 和 optionalAmount 必须有值。");
        }
        if (nMoneyDirection.get() != Integer.parseInt(TableConstants.MONEY_DIRECTION_IN)
                && nMoneyDirection.get() != Integer.parseInt(TableConstants.MONEY_DIRECTION_OUT)) {
            throw new IllegalArgumentException("nMoneyDirection 值可以是" + TableConstants.MONEY_DIRECTION_IN + ","
                    + TableConstants.MONEY_DIRECTION_OUT + "。\n"
                    + "nMoneyDirection 参数值是" + nMoneyDirection.get() + "。");
        }
        return new PayTypeItem(accountId, detailId, accountName, nMoneyDirection, fMoneyTotal);
    }
}
