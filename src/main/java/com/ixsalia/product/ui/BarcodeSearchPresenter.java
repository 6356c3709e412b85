/*
 * Connects the scan screen to barcode lookups and product data. queryBarcode registers this
 * presenter as the shared BarcodeService listener. onResult shows a single name directly, or a
 * picker dialog when there are several, and a pick there goes through itemClickListener. The other
 * methods read values and counts from a DefaultProductSource or ask ProductExtModel for free hot
 * keys, scale codes and PLUs. queryBarcodeAsync checks the source off the main thread and answers
 * through handler.
 */
package com.ixsalia.product.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.ixsalia.print.ProductListAdapter;
import com.ixsalia.product.BarcodeService;
import com.ixsalia.product.inventory.ProductSource;
import com.ixsalia.product.inventory.impl.DefaultProductSource;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.ui2.CheckProductView;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.util.ToastUtil;

import java.util.List;
import java.util.Map;

public class BarcodeSearchPresenter implements BarcodeService.ResultListener {
  private ProductSource dataSource;
  private CheckProductView callback;
  private Activity activity;
  private AccountPickerDialog<List<Map<String, Object>>> resultDialog;
  
  public BarcodeSearchPresenter(Activity context, CheckProductView callback) {
    this.activity = context;
    this.callback = callback;
    dataSource = new DefaultProductSource(context);
  }
  
  public void queryBarcode(String barcode) {
    // The service is one shared instance with one listener field, so this replaces whichever
    // presenter was listening before.
    BarcodeService barcodeService = BarcodeService.getInstance(activity);
    barcodeService.queryBarcodeAsync(barcode);
    barcodeService.setListener(this);
  }
  
  @Override
  public void onResult(List<Map<String, Object>> result) {
    // A null or empty list means neither the local nor the remote lookup matched, and a toast
    // reports it.
    if (result != null && result.size() > 0) {
      if (result.size() == 1) {
        callback.showMessage(result.get(0).get("sProductName").toString().trim());
      } else if (result.size() > 1) {
        try {
          // Each row shows the name as the main line with the barcode under it. resultDialog is
          // kept so the click listener can read the same list by index.
          ProductListAdapter adapter = new ProductListAdapter(activity, result, itemClickListener);
          adapter.setPrimaryKey("sProductName");
          adapter.setSecondaryKey("sBarcode");
          adapter.setShowIcon(false);
          resultDialog = new AccountPickerDialog<>(activity);
          resultDialog.setAdapter(adapter);
          resultDialog.setCancelableOutside(true);
          resultDialog.setData(result);
          resultDialog.setMaxHeight(500);
          resultDialog.show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      ToastUtil.showToast(R.string.pos_query_barcode_no_result);
    }
  }
  
  /** 扫描到条码：查条码库中的商品名称 */
  public void searchBarcode(String barcode) {
    queryBarcode(barcode);
  }

  /** 按条码查条码库中的商品资料 */
  public void queryProductInfo(String barcode) {
    queryBarcode(barcode);
  }

  /** 商品分类的名称 */
  public String getTypeName(String typeCode) {
    return dataSource.getValue(typeCode);
  }

  /** 还没有商品使用的热键，都已使用时为 0 */
  public int autoCreateHotKey() {
    // The model is closed in finally, even when the lookup throws; the two methods below follow
    // the same pattern.
    ProductExtModel model = new ProductExtModel(activity);
    try {
      return model.findFreeHotKey();
    } finally {
      model.close();
    }
  }

  /** 还没有商品使用的称重码，从 1 开始找 */
  public int autoCreateScaleCode() {
    ProductExtModel model = new ProductExtModel(activity);
    try {
      return model.findFreeCode(1);
    } finally {
      model.close();
    }
  }

  /** 还没有商品使用的 PLU，从 1 开始找 */
  public int autoCreatePlu() {
    ProductExtModel model = new ProductExtModel(activity);
    try {
      return model.findFreeId(1);
    } finally {
      model.close();
    }
  }

  public String getBarcodeInfo(String barcode) {
    return dataSource.getValue(barcode);
  }
  
  public int getSuccessCount() {
    return dataSource.getTotal();
  }
  
  public int getFailCount() {
    // Derived count, e.g. getCount 10 and getTotal 7 give 3.
    return getTotalCount() - getSuccessCount();
  }
  
  public int getTotalCount() {
    return dataSource.getCount();
  }
  
  AccountPickerDialog.AccountSelectListener itemClickListener = new AccountPickerDialog.AccountSelectListener() {
    @Override
    public void onSelect(int index) {
      // A negative index is ignored and the dialog stays open.
      if (index >= 0) {
        callback.showMessage(
          resultDialog.getData().get(index).get("sProductName").toString().trim());
        resultDialog.cancel();
      }
    }
  };
  
  /**
   * Created without a Looper argument, so it runs on the thread that builds the presenter. obj
   * must be a Boolean, and true ends editing.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      super.handleMessage(message);
      if ((Boolean) message.obj) {
        callback.finishEdit();
      }
    }
  };
  
  public void queryBarcodeAsync(String barcode) {
    // Each call runs contains on a new thread, and the answer comes back through handler.
    new Thread(() -> {
      Message message = handler.obtainMessage();
      message.obj = dataSource.contains(barcode);
      handler.sendMessage(message);
    }).start();
  }
}
