/*
 * Base for stock operations: subclasses turn a list of string maps plus remarks into a String
 * result and set the mode.
 */
package com.ixsalia.product.importing;

import android.content.Context;

import com.ixsalia.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

public abstract class StockOperation {
    protected Context context;
    /**
     * Static, so a mode set through any subclass's setMode is seen by every instance of every
     * subclass.
     */
    public static int stockMode;

    public StockOperation(Context context) {
        this.context = context;
    }

    /**
     * 出入库操作
     */
    public abstract String operate(List<HashMap<String,String>> dataList, String remarks);

    public abstract void setMode(int mode);

    public void showToast(String msg) {
        ToastUtil.show(msg);
    }
}
