/*
 * Wraps a TaxDao, created on first use, to list, count, load, insert, update and delete taxes,
 * moving values between stored tax entities and a TaxForm. loadTax keeps the fetched tax as
 * currentTax and copies it into the form. saveTax and updateTax read the form back and show a
 * success or failure toast.
 */
package com.ixsalia.product;

import android.content.Context;

import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.chaininventory.TaxDao;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;

public class TaxManager {
    private Context context;
    private TaxDao taxDao;
    private TaxEntity currentTax;

    public TaxManager(Context context) {
        this.context = context;
    }

    /**
     * Created on the first call and reused for all later ones; it is never closed here.
     */
    public TaxDao getTaxDao() {
        if (taxDao == null) {
            taxDao = new TaxDao(context);
        }
        return taxDao;
    }

    public ArrayList<TaxEntity> getAllTaxes() {
        return getTaxes(false);
    }

    public int getTaxCount() {
        return getTaxDao().getTaxCount();
    }

    public long[] getTaxItems(long taxID) {

        return getTaxDao().getTaxItemIds(taxID);
    }

    public void loadTax(long id, TaxForm form) {
        currentTax = getTaxDao().getTax(id);
        fillForm(form);
    }

    /**
     * Does nothing when getTax returned null, leaving the form as it was.
     */
    private void fillForm(TaxForm form) {
        if (currentTax != null) {
            form.setName(currentTax.getsName());
            form.setFValue("" + currentTax.getfValue());
            form.setApplicableItems(currentTax.getApplicableItems());
            form.setEnable(currentTax.getnIsClosed());
            form.setItemsPricing(currentTax.getnType());
        }
    }

    /**
     * Returns whatever the DAO gives, including null.
     */
    public ArrayList<TaxEntity> getTaxes(boolean submit) {
        ArrayList<TaxEntity> data = getTaxDao().getTaxList(submit);
        if (data != null) {
            return data;
        }
        return null;
    }

    public boolean deleteTax(long id) {
        return getTaxDao().deleteTax(id);
    }

    public boolean saveTax(long[] items, TaxForm form) {
        // A new tax's id is the current time in milliseconds, as text.
        String id = String.valueOf(System.currentTimeMillis());
        boolean result = getTaxDao().insertTax(id, form.getName(), form.getFValue() + "", form.getItemsPricing(), form.getEnable(), items);
        if (result) {
            ToastUtil.showToast(context.getResources().getString(R.string.pos_um_save_success));
        } else {
            ToastUtil.showToast(context.getResources().getString(R.string.pos_um_save_fail));
        }
        return result;
    }

    public boolean updateTax(long id, long[] newLongIds, long[] deleteIds, TaxForm form) {
        boolean result = false;
        // An exception from the DAO is printed and counted as a failure, so the failure toast
        // shows and false is returned.
        try {
            result = getTaxDao().updateTax(id, form.getName(), form.getFValue() + "", form.getItemsPricing(), form.getEnable(), newLongIds, deleteIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result) {
            ToastUtil.showToast(context.getResources().getString(R.string.pos_um_save_success));
        } else {
            ToastUtil.showToast(context.getResources().getString(R.string.pos_um_save_fail));
        }

        return result;
    }

    public boolean deleteTaxes(String ids) {
        return getTaxDao().deleteTaxes(ids);
    }

}
