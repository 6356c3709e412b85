/*
 * Describes the receipt preview screen's view tree as nested containers, each built from a layout
 * resource id. A ScrollView root holds a preview panel with the preview text and a settings panel
 * with one row per receipt setting. Each row's container type follows the kind of setting it
 * holds: editable containers for the free-text header, RFC and footer, and checkable ones for the
 * barcode, address and member-price toggles.
 */
package com.ixsalia.print.usage.receipt;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.container.CheckContainer;
import com.ixsalia.ui.container.EditContainer;
import com.ixsalia.ui.container.LayoutSlot;
import com.ixsalia.ui.container.ViewContainer;

public class ReceiptPreviewLayout extends ViewContainer<ScrollView> {
  public PreviewLayout previewLayout = new PreviewLayout(R.id.layout_preview);
  public SettingsLayout settingsLayout = new SettingsLayout(R.id.layout_settings);

  public ReceiptPreviewLayout(int id) {
    super(id);
  }

  public static class SettingsLayout extends ViewContainer<RelativeLayout> {
    /**
     * Assigned in the instance initializer at the end of this class. That block runs after
     * super(id) and after all the field initializers above it, so the button is non-null once the
     * constructor returns.
     */
    public ViewContainer<Button> testPrintButton;

    public SettingsLayout(int id) {
      super(id);
    }
    /**
     * LayoutSlot rows carry the numeric and type-code settings. These are width, copies, delay,
     * logo, the two font sizes, price type, QR code and bottom lines, matching the int setters in
     * ReceiptPreviewView.
     */
    public LayoutSlot widthRow = new LayoutSlot(R.id.layout_width);
    public LayoutSlot copiesRow = new LayoutSlot(R.id.layout_copies);
    public LayoutSlot delayRow = new LayoutSlot(R.id.layout_delay);
    public LayoutSlot logoRow = new LayoutSlot(R.id.layout_logo);
    /**
     * This id comes from the com.ixsalia.meituan R class, unlike the neighbouring rows.
     */
    public EditContainer headerRow = new EditContainer(com.ixsalia.meituan.R.id.layout_header);
    public EditContainer rfcRow = new EditContainer(R.id.layout_rfc);
    public LayoutSlot titleSizeRow = new LayoutSlot(R.id.layout_title_size);
    public LayoutSlot fontSizeRow = new LayoutSlot(R.id.layout_font_size);
    public LayoutSlot unitPriceRow = new LayoutSlot(R.id.layout_show_unit_price);
    public CheckContainer barcodeRow = new CheckContainer(R.id.layout_barcode);
    public CheckContainer addressRow = new CheckContainer(R.id.layout_address);
    public CheckContainer memberPriceRow = new CheckContainer(R.id.layout_member_price);
    public LayoutSlot qrCodeRow = new LayoutSlot(R.id.layout_qrcode);
    public EditContainer footerRow = new EditContainer(R.id.layout_footer);
    public LayoutSlot bottomRow = new LayoutSlot(R.id.layout_bottom);

    {
      // The button id comes from the com.ixsalia.db R class.
      testPrintButton = new ViewContainer<Button>(com.ixsalia.db.R.id.btn_test_print);
    }
  }
  public static class PreviewLayout extends ViewContainer<RelativeLayout>{

    public PreviewLayout(int id) {
      super(id);
    }
    public ViewContainer<TextView> previewText = new ViewContainer(R.id.tv_preview);
  }
}
