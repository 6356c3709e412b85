/*
 * Mediates between the receipt preview screen and the stored receipt settings. loadSettings reads
 * a ReceiptPrintSettings from ReceiptPrintModel and pushes every field into the view; after that,
 * each change method edits this in-memory copy, updates the matching view field and rebuilds the
 * preview. Nothing is stored until saveSettings, and hasChanges compares the edited copy with a
 * fresh load. loadSettings must run before any change, print or save call, since they all use the
 * settings field it fills.
 */
package com.ixsalia.print.usage.receipt;

import android.content.Context;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintSettings;

import java.util.ArrayList;

public class ReceiptPreviewPresenter {
  private ReceiptPreviewView view;
  private Context context;
  private ReceiptPrintModel settingsRepository;
  private ReceiptPrintSettings settings;

  public ReceiptPreviewPresenter(Context context, ReceiptPreviewView view) {
    this.context = context;
    this.view = view;
    settingsRepository = ReceiptPrintModel.getInstance(this.context);
    PrintManager printManager = PrintManager.INSTANCE;
    PrintersProvider.getInstance(this.context);
  }

  public void loadSettings() {
    settings = settingsRepository.load();

    refreshView();
  }

  public boolean changeHeader(String newHeader) {
    if (ReceiptPrintSettings.isValidHeader(newHeader)) {
      settings.setTitle(newHeader);

      refreshPreview();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Pushes every setting into the view in one pass, ending with the preview built from the current
   * settings. It assumes settings has already been loaded.
   */
  public void refreshView() {
    view.setWidth(settings.getWidth());

    view.setCopies(settings.getCopies());

    view.setPageHeader(settings.getTitle());

    view.setLogo(settings.getLogoType());

    view.setQrCode(settings.getQrCodeType());

    view.setPageFooter(settings.getBottom());

    view.setBottomMargin(settings.getBottomLines());

    view.setTitleSize(settings.getTitleFontSize());

    view.setFontSize(settings.getProductFontSize());

    view.setShowPrice(settings.getPriceType());

    view.setShowBarcode(settings.isShowBarcode());

    view.setRfc(settings.getRfc());

    view.setShowMemberPrice(settings.isShowMemberPrice());

    view.setShowAddress(settings.isShowAddress());

    // Only the first of the built print contents is previewed; when none are built, an empty
    // PrintContent is passed instead.
    view.setPreview(settingsRepository.buildPrintContents(settings).size() > 0 ? settingsRepository.buildPrintContents(settings).get(0) : new PrintContent(), settings.getWidth());

    view.setDelay(settings.getDelay());
  }

  public boolean changeProductFontSize(int newProductFontSize) {
    if (ReceiptPrintSettings.isValidFontSize(newProductFontSize)) {
      settings.setProductFontSize(newProductFontSize);

      view.setFontSize(newProductFontSize);

      refreshPreview();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Builds contents and jobs from the in-memory settings, so unsaved edits are printed just as
   * previewed. All the jobs go to PrintManager in one call.
   */
  public void print() {
    ArrayList<PrintContent> contents = settingsRepository.buildPrintContents(settings);
    ArrayList<PrintJob> printJobs = settingsRepository.buildPrintJobs(contents, settings);
    PrintManager.INSTANCE.print(printJobs);
  }

  public boolean changeTitleFontSize(int newTitleFontSize) {
    if (ReceiptPrintSettings.isValidFontSize(newTitleFontSize)) {
      settings.setTitleFontSize(newTitleFontSize);

      view.setTitleSize(newTitleFontSize);

      refreshPreview();
      return true;
    } else {
      return false;
    }
  }

  public boolean changeWidth(int newWidth) {
    if (ReceiptPrintSettings.isValidWidth(newWidth)) {
      settings.setWidth(newWidth);

      view.setWidth(newWidth);

      refreshPreview();
      return true;
    } else {
      return false;
    }
  }

  public boolean changeFooter(String newFooter) {
    if (ReceiptPrintSettings.isValidFooter(newFooter)) {
      settings.setBottom(newFooter);

      refreshPreview();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Copies from 0 to 10 are accepted. Changing to 1 or 0 also resets the stored delay to 0, but
   * view.setDelay is not called here, so the view is not told of that reset. Changing to 3 leaves
   * the delay as it was.
   */
  public boolean changeCopies(int newCopies) {
    if (ReceiptPrintSettings.isValidCopies(newCopies)) {
      settings.setCopies(newCopies);
      // a single copy needs no delay between prints
      if (newCopies <= 1) {
        settings.setDelay(0);
      }

      view.setCopies(newCopies);

      refreshPreview();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Accepts any price type without a range check and always returns true.
   * ReceiptPrintSettings.setPriceType also derives its unit-price and original-price flags from
   * the value.
   */
  public boolean changePriceType(int newPriceType) {
    settings.setPriceType(newPriceType);
    view.setShowPrice(newPriceType);
    refreshPreview();
    return true;
  }

  /**
   * Called after every change. It rebuilds the contents from the current in-memory settings, so
   * the preview reflects every edit made so far.
   */
  private void refreshPreview() {
    view.setPreview(settingsRepository.buildPrintContents(settings).size() > 0 ? settingsRepository.buildPrintContents(settings).get(0) : new PrintContent(), settings.getWidth());
  }

  public void saveSettings() {
    settingsRepository.save(settings);
  }

  public boolean changeBottomLines(int newLinesCount) {
    if (ReceiptPrintSettings.isValidBottomLine(newLinesCount)) {
      settings.setBottomLines(newLinesCount);
      view.setBottomMargin(newLinesCount);

      refreshPreview();

      return true;
    } else {
      return false;
    }
  }

  public boolean changeQrCode(int newQrCodeType, String newQrCode) {
    settings.setQrCodeType(newQrCodeType);
    settings.setQrcode(newQrCode);

    view.setQrCode(newQrCodeType);

    refreshPreview();

    return true;
  }
  public boolean changeLogo(int newLogoType, String newLogo) {
    settings.setLogoType(newLogoType);
    settings.setLogo(newLogo);

    view.setLogo(newLogoType);

    refreshPreview();

    return true;
  }

  /**
   * Reloads from the repository on every call and compares field by field through
   * ReceiptPrintSettings.equals. A true result means the edits differ from what is stored.
   */
  public boolean hasChanges() {
    ReceiptPrintSettings reloadedSettings = settingsRepository.load();
    return !settings.equals(reloadedSettings);
  }

  public void changeShowAddress(boolean isShow) {
    settings.setShowAddress(isShow);

    view.setShowAddress(isShow);

    refreshPreview();
  }

  public void changeShowBarcode(boolean isShow) {
    settings.setShowBarcode(isShow);

    view.setShowBarcode(isShow);

    refreshPreview();
  }

  /**
   * No validation: any delay, including a negative one, is stored and true is returned.
   */
  public boolean changeDelay(int delay) {
    settings.setDelay(delay);

    view.setDelay(delay);

    refreshPreview();

    return true;
  }

  public void changeShowMemberPrice(boolean isShow) {
    settings.setShowMemberPrice(isShow);

    view.setShowMemberPrice(isShow);

    refreshPreview();
  }

  /**
   * Like the header and footer changes, this updates only the preview and not a separate view
   * field.
   */
  public void changeRfc(String rfc) {
    settings.setRfc(rfc);

    refreshPreview();

  }
}
