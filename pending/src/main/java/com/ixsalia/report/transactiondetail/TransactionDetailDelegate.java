/*
 * Serves transaction-detail queries by forwarding every TransactionDetailQuery call to one backing
 * implementation. That implementation is created on first use, as a TransactionDetailDao built
 * from the Context given to the constructor. After that, the same instance answers every later
 * call. No call changes its arguments or results on the way through.
 */
package com.ixsalia.report.transactiondetail;

import android.content.Context;
import android.util.Pair;

import com.ixsalia.db.entity.PayTypeRecord;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.RecordEntity;
import com.ixsalia.report.models.ProductDocEntity;

import java.util.ArrayList;

public class TransactionDetailDelegate implements TransactionDetailQuery {
    @Override
    public ProductDocEntity findProductDoc(String orderId,String productOrderNum,boolean useOldProductOrderTable) {
        // Each method here resolves its target through getDelegate on every call, so whichever
        // query runs first triggers creation of the DAO.
        return getDelegate().findProductDoc(orderId,productOrderNum,useOldProductOrderTable);
    }

    @Override
    public ArrayList<PayTypeRecord> findPayTypes(String orderId, String productOrderNum) {
        return getDelegate().findPayTypes(orderId, productOrderNum);
    }

    @Override
    public ProductDocEntity findProductDocSummary(String orderId, String productOrderNum) {
        return getDelegate().findProductDocSummary(orderId, productOrderNum);
    }

    @Override
    public Pair<String, String> findAmountPair(String strProductOrderNum, String mAll_id) {
        return getDelegate().findAmountPair(strProductOrderNum, mAll_id);
    }

    @Override
    public boolean hasRecord(String orderId, String shopId) {
        return getDelegate().hasRecord(orderId, shopId);
    }

    @Override
    public boolean isAllowed(String orderId, String shopId) {
        return getDelegate().isAllowed(orderId, shopId);
    }

    @Override
    public boolean isAvailable(String productDocumentId) {
        return getDelegate().isAvailable(productDocumentId);
    }

    @Override
    public OrderHeadEntity findOrderHead(String strProductOrderNum, String mAll_id) {
        return getDelegate().findOrderHead(strProductOrderNum, mAll_id);
    }

    @Override
    public ArrayList<PayTypeRecord> findPayTypesFiltered(String productDocumentID, String shopID, boolean isRefundLargeSheet) {
        return getDelegate().findPayTypesFiltered(productDocumentID, shopID, isRefundLargeSheet);
    }

    @Override
    public RecordEntity findRecordById(String mAll_id, long mId) {
        return getDelegate().findRecordById(mAll_id, mId);
    }

    /**
     * Package-private and only filled in when still null, so code in the same package that assigns
     * it before the first query replaces the DAO for all later calls.
     */
    TransactionDetailQuery impl;
    /**
     * Kept only so the DAO can be built lazily; it is not used for anything else here.
     */
    private Context context;

    public TransactionDetailDelegate(Context context) {
        this.context = context;
    }

    /**
     * Returns the cached implementation, creating a TransactionDetailDao from the stored context
     * only when impl is still null; repeated calls return the same object.
     */
    public TransactionDetailQuery getDelegate() {
        if (impl == null) {
            impl = new TransactionDetailDao(context);
        }
        return impl;
    }
}
