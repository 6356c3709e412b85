/*
 * Turns the stored receipt settings into print jobs for every printer registered for receipt use,
 * and writes the member top-up and refund receipts as PrintContent. getSettings reloads from
 * ReceiptSettingsStore on each call and fills a missing title from the shop name. As a result,
 * buildPrintJobs, buildPrintJobsFromList and both receipt builders see the stored values rather
 * than any unsaved edits. Jobs are made through PrintManager.INSTANCE.getPrinter(...).createJob,
 * and buildPrintJob is where the settings delay is applied.
 */
package com.ixsalia.print.usage.receipt.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.infrastructure.R;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintUsage;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.ReceiptSettingsStore;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.print.writer.PrintContentWriter;
import com.ixsalia.print.writer.PrintContentWriterImpl;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import hugo.weaving.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReceiptPrintSettingsManager implements PrintUsage {
  /**
   * The single shared instance, replaced whenever getInstance is called with a context from a
   * different application.
   */
  private static ReceiptPrintSettingsManager instance;
  private PrintersProvider printerRepository;
  private Context context;
  private PrintManager printManager;

  private ReceiptPrintSettingsManager(Context context) {
    this.context = context;
    printManager = PrintManager.INSTANCE;
    printerRepository = PrintersProvider.getInstance(context);
  }

  /**
   * Created lazily on the first call, and again for another application (tests make a new one each
   * time). It keeps the application context so that an activity passed in is not retained.
   */
  public static ReceiptPrintSettingsManager getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new ReceiptPrintSettingsManager(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Reads the stored settings on every call. When the title is null, it opens ShopDataStore and
   * uses the shop name; if that constructor throws, the stack trace is printed and the title stays
   * null.
   */
  public ReceiptPrintSettings getSettings() {
    ReceiptPrintSettings settings = ReceiptSettingsStore.getInstance(context).load();
    if (settings.getTitle() == null) {
      ShopDataStore shopDataStore = null;
      try {
        shopDataStore = new ShopDataStore(context);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (shopDataStore != null) {
        settings.setTitle(shopDataStore.getShopInfo().shopName);
      }
    }
    return settings;
  }

  public List<PrinterInfo> getPrinters() {
    return printerRepository.getPrinters(PrinterInfo.USAGE_RECEIPT);
  }

  /**
   * Makes one job per receipt printer for the same content, all from a single settings load. With
   * no printers the list is empty.
   */
  public ArrayList<PrintJob> buildPrintJobs(PrintContent printContent) {
    ArrayList<PrintJob> printJobs = new ArrayList<PrintJob>();


    List<PrinterInfo> printers = getPrinters();
    ReceiptPrintSettings settings = getSettings();
    for (PrinterInfo printerInfo : printers) {
      printJobs.add(buildPrintJob(printerInfo, printContent, settings));
    }
    return printJobs;
  }

  /**
   * Sends the content straight to each receipt printer, one job at a time, without applying the
   * settings delay that buildPrintJob sets.
   */
  public void printContent(PrintContent printContent) {
    for (PrinterInfo printerInfo : getPrinters()) {
      PrintJob printJob = PrintManager.INSTANCE.getPrinter(printerInfo)
          .createJob(printContent);

      printManager.print(printJob);
    }
  }
  public ArrayList<PrintJob> buildPrintJobsFromList(ArrayList<PrintContent> printContentList) {
    return buildPrintJobsWithSettings(printContentList, getSettings());
  }

  /**
   * With zero or one content, the jobs use the given settings and are ordered printer by printer,
   * and an empty list yields no jobs. With two or more, each content goes through buildPrintJobs,
   * which reloads settings via getSettings instead of using the argument, and the jobs are grouped
   * by content. For example, 2 printers and 3 contents give 6 jobs, the first two for the first
   * content.
   */
  public ArrayList<PrintJob> buildPrintJobsWithSettings(ArrayList<PrintContent> printContentList, ReceiptPrintSettings settings) {
    ArrayList<PrintJob> printJobs = new ArrayList<PrintJob>();
    if (printContentList.size() <= 1) {
      for (PrinterInfo printerInfo : getPrinters()) {
        for (PrintContent printContentModel : printContentList) {
          printJobs.add(buildPrintJob(printerInfo, printContentModel, settings));
        }
      }
    } else {
      for (PrintContent printContentModel : printContentList) {
        printJobs.addAll(buildPrintJobs(printContentModel));
      }
    }

    return printJobs;
  }

  /**
   * Converts the delay from seconds to milliseconds before setting it on the job; a delay of 2
   * becomes 2000.
   */
  public PrintJob buildPrintJob(PrinterInfo printerInfo, PrintContent printContentModel, ReceiptPrintSettings settings) {
    PrintJob printJob = PrintManager.INSTANCE.getPrinter(printerInfo)
        .createJob(printContentModel);

    printJob.setDelay(TimeUnit.SECONDS.toMillis(settings.getDelay()));

    return printJob;
  }

  @DebugLog
  public PrintContent buildChargePrintContent(
      Date createTimestamp,
      String userName,
      String phone,
      String memberNo,
      Double amountBeforeCharge,
      Double amountCharged,
      Double giftAmount,
      Bitmap qrCode,
      String payTypeName) {

    // Null amounts count as 0.0, so the after-balance sum below never unboxes a null.
    if (amountBeforeCharge == null) {
      amountBeforeCharge = 0.0;
    }
    if (amountCharged == null) {
      amountCharged = 0.0;
    }
    if (giftAmount == null) {
      giftAmount = 0.0;
    }

    ReceiptPrintSettings settings = getSettings();
    // Text columns per line: 48 only for a width setting of 80, otherwise 32, for example with the
    // default of 58.
    int width = 32;
    if (settings.getWidth() == 80) {
      width = 48;
    }

    PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
    PrintContentWriter ucWriter = new PrintContentWriterImpl(builder);
    StringBuilder sb = new StringBuilder();
    for (int m=0;m<width;m++) {
      sb.append("-");
    }

    // The divider has one dash per column, so it is 32 or 48 dashes long.
    String divideLine = sb.toString();
    int[] align = new int[]{PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT};
    // Two table columns: 18 wide for the label and the remainder for the value. That gives {18,
    // 14} at 32 columns and {18, 30} at 48.
    int[] rows = new int[]{18, width - 18};

    ucWriter.writeTitle(context.getString(R.string.pos_member_charge_print_title));
    builder.addLine(divideLine);
    //会员充值金额

    PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_charge_amount), ToastUtil.formatMoney(context, amountCharged, true, true)}, 3);
    //会员赠送金额，为0时不打印
    if(!ToastUtil.isZero(giftAmount))
    {
      PrintTableUtil.addRow(builder, rows, align, new String[]{
          context.getString(R.string.pos_member_charge_print_amount_gift),
          ToastUtil.formatMoney(context, giftAmount, true, true)}, 3);
    }
    // The pay-type row shows the charged amount again next to the payment method's name, and only
    // when a name is given.
    if (!StringUtil.isEmpty(payTypeName)) {
      PrintTableUtil.addRow(builder, rows, align, new String[]{
          "" + payTypeName,
          ToastUtil.formatMoney(context, amountCharged, true, true)}, 1);
    }
    builder.addLine(divideLine);

    SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.pos_pos_SimpleDateFormat));
    // The operator name comes from GuiderUserDao and stays empty if opening it throws. The store
    // is closed right after reading.
    GuiderUserDao userDataStore = null;
    try {
      userDataStore = new GuiderUserDao(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
    String name = "";
    if (userDataStore != null) {
      name = userDataStore.getCurrentUserName();
      userDataStore.close();
    }

    PrintTableUtil.addRow(builder, rows, align, new String[]{df.format(createTimestamp), name}, 0);

    //会员姓名[可空]
    if (userName != null && userName.length() > 0) {
      PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_add_member_name_title2), userName}, 0);
    }
    //会员手机
    PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_member_charge_print_phone), phone}, 0);
    //会员卡号
    PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_member_charge_print_card), memberNo}, 0);
    //充值之前余额

    PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_member_charge_print_amount_before), ToastUtil.formatMoney(context, amountBeforeCharge, true, true)}, 0);
    //充值之后余额
    if (qrCode == null) {
      // Without a QR image, the new balance is printed as before plus charged plus gift, for
      // example 100 + 50 + 10 = 160. With an image, the image and the scan tip replace this row.
      PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_member_charge_print_amount_after), ToastUtil.formatMoney(context, amountBeforeCharge + amountCharged + giftAmount, true, false)}, 0);
    } else {
      builder.addImage(qrCode, PrintContent.ALIGN_CENTER);
      builder.addText(context.getString(R.string.print_content_alipay_scan_tip), PrintContent.STYLE_NORMAL, PrintContent.ALIGN_CENTER);
    }
    // Blank lines taken from the settings end the receipt; the default of 4 adds four empty lines.
    for (int i = 0; i < settings.getBottomLines(); i++) {
      builder.addLine("");
    }

    return builder.build();
  }

  /**
   * Builds a refund receipt with the same width, divider, column and operator rules as the top-up
   * receipt. It has a single refunded amount, with no gift or balance rows and no QR image.
   */
  @DebugLog
  public PrintContent buildReturnPrintContent(
      Date createTimestamp,
      String userName,
      String phone,
      String memberNo,
      Double amountCharged,
      String payTypeName) {

    if (amountCharged == null) {
      amountCharged = 0.0;
    }
    ReceiptPrintSettings settings = getSettings();
    int width = 32;
    if(settings.getWidth() == 80) {
      width = 48;
    }

    PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
    PrintContentWriter ucWriter = new PrintContentWriterImpl(builder);
    StringBuilder sb = new StringBuilder();
    for(int m=0;m<width;m++) {
      sb.append("-");
    }
    String divideLine = sb.toString();
    int[] align = new int[]{PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT};
    int[] rows = new int[]{18, width - 18};


    ucWriter.writeTitle(context.getString(R.string.pos_member_return_print_title));
    builder.addLine(divideLine);
    //会员退还金额

    PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_member_return_amount), ToastUtil.formatMoney(context, amountCharged, true, true)}, 3);
    if (!StringUtil.isEmpty(payTypeName)) {
      PrintTableUtil.addRow(builder, rows, align, new String[]{
          "" + payTypeName,
          ToastUtil.formatMoney(context, amountCharged, true, true)}, 1);
    }
    builder.addLine(divideLine);

    SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.pos_pos_SimpleDateFormat));
    GuiderUserDao userDataStore = null;
    try {
      userDataStore = new GuiderUserDao(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
    String name = "";
    if (userDataStore != null) {
      name = userDataStore.getCurrentUserName();
      userDataStore.close();
    }

    PrintTableUtil.addRow(builder, rows, align, new String[]{df.format(createTimestamp), name}, 0);

    //会员姓名[可空]
    if(userName!=null && userName.length()>0) {
      PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_add_member_name_title2), userName}, 0);
    }
    //会员手机
    PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_member_charge_print_phone), phone}, 0);
    //会员卡号
    PrintTableUtil.addRow(builder, rows, align, new String[]{context.getString(R.string.pos_member_charge_print_card), memberNo}, 0);

    for (int i = 0; i < settings.getBottomLines(); i++) {
      builder.addLine("");
    }

    return builder.build();
  }

}
