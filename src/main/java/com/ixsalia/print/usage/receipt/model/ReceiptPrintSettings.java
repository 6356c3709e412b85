/*
 * Holds one set of receipt printing options with their defaults, the static range checks callers
 * run before setting a value, and a field-by-field equality used to detect unsaved edits. The
 * price display is kept in two forms, an int priceType and the showUnitPrice and showOriginalPrice
 * flags, and the setters convert between them. Instances are Serializable. The default footer text
 * is read from the application's string resources through RootApplication whenever an instance is
 * constructed.
 */
package com.ixsalia.print.usage.receipt.model;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.infrastructure.R;
import com.ixsalia.print.printtype.PrintType;
import com.ixsalia.print.usage.PrintUsageSettings;
import com.ixsalia.util.StringUtil;

import java.io.Serializable;

public class ReceiptPrintSettings implements Serializable, PrintUsageSettings, PrintType {
  /**
   * Fixed at 1 for Java serialization; changing it makes instances serialized under the old value
   * fail to deserialize.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Image type codes shared by logoType and qrCodeType.
   */
  public final static int IMAGE_NONE = 0;
  public final static int IMAGE_STORE = 1;
  public final static int IMAGE_CUSTOM = 2;

  /**
   * The only two values isValidFontSize accepts.
   */
  public final static int FONT_SIZE_SMALL = 1;
  public final static int FONT_SIZE_BIG = 2;

  /**
   * Price type codes; setPriceType(int) derives the two show-price flags from them.
   */
  public final static int DEFAULT_PRICE = 0;
  public final static int UNIT_PRICE = 1;
  public final static int ORIGINAL_PRICE = 2;

  public final static int COLUMN_QTY    = 0;
  public final static int COLUMN_WEIGHT = 1;

  /**
   * The manager's top-up and refund layouts use 48 text columns only when this is exactly 80, and
   * 32 for any other value, including this default of 58.
   */
  private int width = 58;
  private int copies = 1;
  /**
   * Null until set. The manager fills it from the shop name on load while it is still null, and
   * isValidHeader keeps the presenter from setting null.
   */
  private String title = null;
  private String rfc = "";
  private String bottom = RootApplication.getInstance().getString(R.string.printer_usage_bottom_value);
  private int bottomLines = 4;
  private @Size
    int productFontSize = FONT_SIZE_SMALL;
  private @Size
    int titleFontSize = FONT_SIZE_BIG;
  private int logoType = IMAGE_NONE;
  private String logoString = null;

  private int qrCodeType = IMAGE_NONE;
  private String qrCodeString = null;
  /**
   * Seconds between jobs: buildPrintJob converts it with TimeUnit.SECONDS.toMillis, so the default
   * of 1 becomes 1000 ms.
   */
  private int delay = 1;
  /**
   * The default ORIGINAL_PRICE agrees with the flag defaults below, where unit price is false and
   * original price is true.
   */
  private int priceType = ORIGINAL_PRICE;
  private boolean showUnitPrice = false;
  private boolean showOriginalPrice = true;
  private boolean showMemberPrice = false;
  private boolean showBarcode = false;
  private boolean showAddress = true;
  /**
   * Left unset, so it starts at 0, which is COLUMN_QTY.
   */
  private int columnType;

  /**
   * 1 to 20 inclusive, so 0 bottom lines is rejected.
   */
  public static boolean isValidBottomLine(int lines) {
    return lines > 0 && lines <= 20;
  }

  /**
   * 0 to 10 inclusive, so zero copies passes.
   */
  public static boolean isValidCopies(int copies) {
    return copies >= 0 && copies <= 10;
  }

  public static boolean isValidFontSize(int fontSize) {
    return fontSize == FONT_SIZE_BIG || fontSize == FONT_SIZE_SMALL;
  }

  public static boolean isValidFooter(String receiptFooter) {
    return receiptFooter != null;
  }

  public static boolean isValidHeader(String receiptHeader) {
    return receiptHeader != null;
  }

  /**
   * Strictly between 10 and 100, so 11 through 99; the default 58 and the width 80 both pass.
   */
  public static boolean isValidWidth(int width) {
    return width > 10 && width < 100;
  }

  public String getBottom() {
    return bottom;
  }

  public int getBottomLines() {
    return bottomLines;
  }

  public int getLogoType() {
    return logoType;
  }

  public int getColumnType() {
    return columnType;
  }

  public int getPriceType() {
    return priceType;
  }

  public @Size
  int getProductFontSize() {
    return productFontSize;
  }

  public int getQrCodeType() {
    return qrCodeType;
  }

  public String getRfc() {
    return rfc;
  }

  public String getTitle() {
    return title;
  }

  public @Size
  int getTitleFontSize() {
    return titleFontSize;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Compares every stored field except priceType itself; only the two show-price flags stand for
   * the price setting. String fields go through StringUtil.equalsNullSafe.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof ReceiptPrintSettings)) {
      return false;
    }
    ReceiptPrintSettings settings = (ReceiptPrintSettings)o;

    if (this.width != settings.width) {
      return false;
    }

    if (this.copies != settings.copies) {
      return false;
    }

    if (!StringUtil.equalsNullSafe(this.title, settings.title)) {
      return false;
    }

    if (!StringUtil.equalsNullSafe(this.rfc, settings.rfc)) {
      return false;
    }

    if (!StringUtil.equalsNullSafe(this.bottom, settings.bottom)) {
      return false;
    }
    if (this.bottomLines != settings.bottomLines) {
      return false;
    }
    if (this.productFontSize != settings.productFontSize) {
      return false;
    }
    if (this.titleFontSize != settings.titleFontSize) {
      return false;
    }

    if (this.logoType != settings.logoType) {
      return false;
    }
    if (!StringUtil.equalsNullSafe(this.logoString, settings.logoString)) {
      return false;
    }
    if (this.qrCodeType != settings.qrCodeType) {
      return false;
    }
    if (!StringUtil.equalsNullSafe(this.qrCodeString, settings.qrCodeString)) {
      return false;
    }
    if (this.showUnitPrice != settings.showUnitPrice) {
      return false;
    }
    if (this.showOriginalPrice != settings.showOriginalPrice) {
      return false;
    }

    if (this.showMemberPrice != settings.showMemberPrice) {
      return false;
    }

    if (this.columnType != settings.columnType) {
      return false;
    }

    if (this.showAddress != settings.showAddress) {
      return false;
    }

    if (this.delay != settings.delay) {
      return false;
    }

    if (this.showBarcode != settings.showBarcode) {
      return false;
    }
    return true;
  }


  public void setBottom(String bottom) {
    this.bottom = bottom;
  }


  public void setBottomLines(int bottomLines) {
    this.bottomLines = bottomLines;
  }

  public void setLogoType(int logoType) {
    this.logoType = logoType;
  }

  /**
   * Keeps the flags in step. UNIT_PRICE (1) gives unit true and original false, ORIGINAL_PRICE (2)
   * gives the reverse, and DEFAULT_PRICE (0) or any other value clears both.
   */
  public void setPriceType(int priceType) {
    this.priceType = priceType;
    this.showUnitPrice = priceType == UNIT_PRICE;
    this.showOriginalPrice = priceType == ORIGINAL_PRICE;
  }

  public void setProductFontSize(int productFontSize) {
    this.productFontSize = productFontSize;
  }

  public void setQrCodeType(int qrCodeType) {
    this.qrCodeType = qrCodeType;
  }

  public void setRfc(String rfc) {
    this.rfc = rfc;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setTitleFontSize(int titleFontSize) {
    this.titleFontSize = titleFontSize;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getCopies() {
    return copies;
  }

  public void setCopies(int copies) {
    this.copies = copies;
  }

  public String getLogo() {
    return logoString;
  }

  public void setLogo(String logoString) {
    this.logoString = logoString;
  }

  public void setQrcode(String qrCodeString) {
    this.qrCodeString = qrCodeString;
  }

  public String getQrcode() {
    return qrCodeString;
  }


  public void setDelay(int delay) {
    this.delay = delay;
  }

  public int getDelay() {
    return delay;
  }

  public boolean isShowUnitPrice() {
    return showUnitPrice;
  }

  /**
   * Sets its flag and then recomputes priceType from both flags, so priceType follows the flags
   * after this call.
   */
  public void setShowUnitPrice(boolean showUnitPrice) {
    this.showUnitPrice = showUnitPrice;
    this.setPriceType(showUnitPrice, this.showOriginalPrice);
  }

  public boolean isShowOriginalPrice() {
    return showOriginalPrice;
  }

  public void setShowOriginalPrice(boolean showOriginalPrice) {
    this.showOriginalPrice = showOriginalPrice;
    this.setPriceType(this.showUnitPrice, showOriginalPrice);
  }

  /**
   * Unit price wins: (true, true) gives UNIT_PRICE, (false, true) gives ORIGINAL_PRICE and (false,
   * false) gives DEFAULT_PRICE. It writes only priceType, not the two flags.
   */
  public void setPriceType(boolean isShowUnitPrice, boolean isShowOriginal) {
    if (isShowUnitPrice) {
      priceType = UNIT_PRICE;
    } else {
      if (isShowOriginal) {
        priceType = ORIGINAL_PRICE;
      } else {
        priceType = DEFAULT_PRICE;
      }
    }
  }

  public boolean isShowBarcode() {
    return showBarcode;
  }

  public void setShowBarcode(boolean showBarcode) {
    this.showBarcode = showBarcode;
  }

  public void setShowAddress(boolean show) {
    showAddress = show;
  }

  public boolean isShowAddress() {
    return showAddress;
  }

  public void setColumnType(int columnType) {
    this.columnType = columnType;
  }

  public boolean isShowMemberPrice() {
    return showMemberPrice;
  }

  public void setShowMemberPrice(boolean showMemberPrice) {
    this.showMemberPrice = showMemberPrice;
  }

  public @interface Size {
  }

  public @interface ImageType {
  }
}
