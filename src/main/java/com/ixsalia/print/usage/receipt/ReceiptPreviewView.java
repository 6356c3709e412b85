/*
 * Lists the setters the receipt preview presenter uses to push each stored receipt setting into
 * the screen. setPreview receives the first built print content, or an empty one, together with
 * the receipt width.
 */
package com.ixsalia.print.usage.receipt;

import com.ixsalia.print.model.PrintContent;

public interface ReceiptPreviewView {
  void setWidth(int width);
  void setCopies(int copies);
  void setPageHeader(String header);
  void setRfc(String rfc);
  void setLogo(int logo);
  void setQrCode(int qrCode);
  void setPageFooter(String footer);
  void setBottomMargin(int bottomLines);
  void setTitleSize(int titleSize);
  void setFontSize(int fontSize);
  void setShowPrice(int showPrice);
  void setShowBarcode(boolean showBarcode);
  void setPreview(PrintContent contents, int width);
  void setShowAddress(boolean showAddress);
  void setDelay(int delay);
  void setShowMemberPrice(boolean showMemberPrice);
}
