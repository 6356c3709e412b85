/*
 * Turns a finished settlement into print jobs on a background thread. The constructors copy the
 * settlement into a receipt detail, and the order variant also rebuilds a pending order from it.
 * run then sends receipt, kitchen and tag contents to the printers. The order variant prints
 * nothing when the settlement has no table number; with a caller order it saves an order group and
 * prints kitchen and tag tickets plus the receipt, and without one only the receipt. The plain
 * variant prints tag labels, the receipt and kitchen tickets from the detail alone. Every job gets
 * a status callback that reports failures and tracks the job with the print monitor.
 */
package com.ixsalia.main;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.Attribute;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.db.entity.ExtraDiscount;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.product.AttributeRuleDao;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.print.PrintSettingsLoader;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.monitor.FailedPrintJob;
import com.ixsalia.print.monitor.PrintFailureRecorder;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintModel;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.util.PosUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Print settlement.
 *
 */
public class SettlementPrinter extends Thread {

    private Context context = null;
    /**
     * Selects the branch in run. It is true only through the constructor that takes a pending
     * order, which is also the only one that fills orderBundle and order.
     */
    private boolean withOrder = false;
    /**
     * Order rebuilt from the settlement by buildOrder. Its table numbers decide whether the order
     * branch of run prints anything, and it supplies the editing order for the saved order group.
     */
    private PendingOrder orderBundle = null;
    /**
     * Caller's pending order, which may be null. When present, its products form the order group
     * that is saved and printed on kitchen and tag printers; when null, only the receipt prints.
     */
    private PendingOrder order = null;
    /**
     * Receipt data built in either constructor and shared by the receipt, settlement tag and
     * settlement kitchen contents in run.
     */
    private SettleOrderDetail detail = null;

    /**
     * Prints the settlement receipt together with the kitchen and tag tickets
     * of the given order.
     */
    public SettlementPrinter(Context context, PosActivitySettementEntity settlementBundle, @Nullable PendingOrder order) {
        this.context = context;
        withOrder = true; // with order
        this.order = order;
        // Both are built here on the constructing thread, so the settlement is read before run
        // starts.
        detail = buildSettleDetail(settlementBundle);
        orderBundle = buildOrder(settlementBundle);
    }

    /**
     * Prints the settlement receipt, tag labels and kitchen tickets.
     */
    public SettlementPrinter(Context context, PosActivitySettementEntity settlementBundle) {
        this.context = context;

        // No pending order is built here, so orderBundle and order stay null; run never reads them
        // because withOrder is false.
        detail = buildSettleDetail(settlementBundle);
        withOrder = false;

    }

    /**
     * Builds a pending order from the settlement for tag and kitchen printing.
     */
    private PendingOrder buildOrder(PosActivitySettementEntity settlementBundle) {
        PendingOrder pendingOrder = new PendingOrder();
        // The order is stamped with the time of construction, not with the settlement's own date
        // time used by the receipt detail.
        pendingOrder.editingOrder.date = new Date(System.currentTimeMillis());

        IxsaliaPreferenceManager manager = new IxsaliaPreferenceManager(context);
        String strShopID = manager.getShopId();
        String strOper = manager.getUserId();
        manager.close();

        // Long.valueOf throws NumberFormatException when the stored user or shop id is null or not
        // a decimal number, which aborts the constructor.
        pendingOrder.editingOrder.operatorUserId = Long.valueOf(strOper);
        pendingOrder.editingOrder.shopId = Long.valueOf(strShopID);
        // The type and source codes are fixed for every order built here.
        pendingOrder.editingOrder.typeCode = 100001L;
        pendingOrder.editingOrder.sourceCode = 300002L;
        pendingOrder.editingOrder.orderNo = settlementBundle.orderNo;
        pendingOrder.editingOrder.tableNumbers = settlementBundle.tableNumbers;

        for (PosActivityProductEntity posActivityProductEntity : settlementBundle.productList) {
            OrderProduct orderProduct = new OrderProduct();

            orderProduct.productId = posActivityProductEntity.ID;
            orderProduct.quantity = posActivityProductEntity.getSalesVolumes();

            orderProduct.name = posActivityProductEntity.name;
            ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities = posActivityProductEntity.getProductAttributeRuleEntities();
            // Attribute names are appended in brackets only when the product has attribute rules,
            // so a plain product keeps its bare name; the receipt detail builds its names the same
            // way.
            if (productAttributeRuleEntities.size() != 0) {
                orderProduct.name += "[" + ProductAttributeRuleEntity.getNames(null, productAttributeRuleEntities) + "]";
            }
            // The product's second name goes into the remark, not into the name.
            orderProduct.remark = posActivityProductEntity.name2;
            orderProduct.price = posActivityProductEntity.getSalesPrice();

            // The price rule setting is queried once per product. Attribute.calculationValue
            // combines it with the sales price and the product's rules to get the value added to
            // the price.
            AttributePriceRuleSetting attributePriceRuleSetting = new AttributeRuleDao().query(new AttributeRuleDao.AttributeRuleFilter()).getPriceRuleSetting();
            orderProduct.price+=Attribute.calculationValue(posActivityProductEntity.getSalesPrice(),productAttributeRuleEntities,attributePriceRuleSetting);

            // sortNo is filled with the product type id, not with a separate sort index.
            orderProduct.sortNo = posActivityProductEntity.typeID;
            orderProduct.categoryId = posActivityProductEntity.getCategory();

            pendingOrder.orderProducts.add(orderProduct);
        }
        return pendingOrder;
    }

    /**
     * Flattens the settlement into a SettleOrderDetail: one map per product, keyed as the receipt
     * layouts read them, followed by order totals, discounts, payments, member data and taxes. The
     * context field must be set before this runs, as both constructors do.
     */
    private SettleOrderDetail buildSettleDetail(PosActivitySettementEntity settlementBundle) {
        SettleOrderDetail settleOrderDetail = new SettleOrderDetail();

        Date datetime = new Date(settlementBundle.getDateTime());
        settlementBundle.getTaxOfSettement();

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        for (PosActivityProductEntity product : settlementBundle.productList) {
            // sumFitProductAmount depends only on the settlement, so each pass gets the same
            // total. It is the base for spreading an amount-off promotion across products in
            // putProductDiscount.
            double orderAmount = sumFitProductAmount(settlementBundle);

                HashMap<String, Object> map = new HashMap<String, Object>();
                String proName = product.name;
                ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities = product.getProductAttributeRuleEntities();
                if (productAttributeRuleEntities.size() != 0) {
                    proName += "[" + ProductAttributeRuleEntity.getNames(null, productAttributeRuleEntities) + "]";
                }
                // Only the first matching promotion mark is appended, checked in the order
                // discount, discount price, gift.
                if (product.isDiscountProduct()) {
                    proName += context.getString(R.string.pos_product_promotion_mark_disount);
                } else if (product.isDiscountPriceProduct()){
                    proName += context.getString(R.string.pos_product_promotion_mark_disount_price);
                } else if (product.isGiftProduct()) {
                    proName += context.getString(R.string.pos_product_promotion_mark_gift);
                }
                // Products without clothes size info get empty size and color strings, so both
                // keys are always present.
                if (product.getClothesSizeInfo() != null) {
                    map.put("sizeName", product.getClothesSizeInfo().getSize().getName());
                    map.put("colorName", product.getClothesSizeInfo().getColor().getName());
                }else{
                    map.put("sizeName", "");
                    map.put("colorName", "");
                }
                map.put("sProductName", proName);//商品名字
                map.put("productBarcode", product.barcode);//商品条码
                map.put("sSpareField5", product.name2);
                map.put("nProductQty", "" + product.getSalesVolumes());//商品数量
                // fPrice undoes the product discount before removing tax. A sales price of 18 with
                // no attribute amount at a product discount of 90 gives 18 / 0.9 = 20, which
                // getValueRemoveTax then reduces.
                map.put("fPrice", product.getValueRemoveTax((product.getSalesPrice() + product.getProductAttributeAmount()) / (product.getProductDiscount() / 100.0)));
                map.put("fOriginalPrice", "" + product.getSalesPriceContainAttribute());
                map.put("fAmount", "" + product.getAmount());// 商品实收金额 或 商品应收金额
                map.put("fOriginalPrice", "" + product.getSalesPriceContainAttribute());
                map.put("isScaleCodeAmountProduct", product.isScaleCodeAmountProduct());
                // Adds productDiscount to the map only when the order-level discount or promotion
                // yields a value other than 0 or 100.
                putProductDiscount(settlementBundle, product, map, orderAmount);


                map.put("nProductType", "" + product.typeID);

                String tableNumber = settlementBundle.tableNumbers;
                if (tableNumber != null) { // 是有桌号的订单
                    map.put("tableNo", tableNumber);
                }
                map.put("fMemberPrice", product.getMemberPrice());
                // The member price discount line needs a member, the setting not hiding it, and a
                // sales price equal to the member price within PosUtil.isZero. The amount printed
                // is the list price minus the member price.
                if (settlementBundle.vipEntity != null && !LQKConfiguration.getInstance().isMemberPriceDiscountHidden() && PosUtil.isZero(product.getSalesPrice() - product.getMemberPrice())) {
                    map.put("fMemberPriceDiscount", product.getPrice() - product.getMemberPrice());
                }
                // For a manually changed price, the difference between list price and sales price
                // is printed; a list price of 25 sold at 20 gives 5.
                if (product.isChangeProductPrice()) {
                    map.put("changePriceAmount", product.getPrice() - product.getSalesPrice());
                }
                // A negative attribute amount is dropped here. A price of 10 with attributes of -2
                // prints 10, while attributes of +3 print 13.
                map.put("fDbOrigPrice", product.getPrice() + (product.getProductAttributeAmount() >=0?product.getProductAttributeAmount():0));
                map.put("taxList", product.getTaxList());
                map.put("noDiscount", product.isNotDiscount());
                map.put("nFoodCategory", product.getCategory());
                items.add(map);

        }

        double totalGST = 0;

        settleOrderDetail.rounding = settlementBundle.amountRounding;//抹零金额
        // A settlement that is neither a sale nor a replenishment is treated as a return.
        settleOrderDetail.isReturn = !settlementBundle.isReplenishment && !settlementBundle.isSaleOrder;
        settleOrderDetail.time = datetime;
        settleOrderDetail.isReplenishment = settlementBundle.isReplenishment;
        settleOrderDetail.tableNumber = settlementBundle.tableNumbers;
        settleOrderDetail.hyCouponAmount = settlementBundle.hyCouponAmount;
        // The point deduction line is always added and holds the deduction negated. When points
        // changed, its label also shows the member's points minus the change, for example 500 -
        // 100 = 400, which needs vipEntity to be non-null.
        if (!PosUtil.isZero(settlementBundle.pointsChange)) {
            settleOrderDetail.extraDiscounts.add(new ExtraDiscount(context.getString(com.ixsalia.vip.R.string.print_content_point_deduction) + "(" + (settlementBundle.vipEntity.point - settlementBundle.pointsChange) + context.getString(com.ixsalia.vip.R.string.pos_member_accumulate_point) + ")", -settlementBundle.pointsDeduction));
        } else {
            settleOrderDetail.extraDiscounts.add(new ExtraDiscount(context.getString(com.ixsalia.vip.R.string.print_content_point_deduction), -settlementBundle.pointsDeduction));
        }

        // The small-change amount is added as a discount line without changing its sign.
        settleOrderDetail.extraDiscounts.add(new ExtraDiscount(context.getString(com.ixsalia.vip.R.string.neglect_the_small_changes), settlementBundle.getNeglectSmallChanges()));
        VipEntity vipEntity = settlementBundle.vipEntity;
        settleOrderDetail.vipEntity = vipEntity;
        if (vipEntity != null) {
            // The owner name falls back from member name to phone to card, taking the first
            // non-empty one; the card is used even when it is empty.
            if (!TextUtils.isEmpty(settlementBundle.vipEntity.name)) {
                settleOrderDetail.ownerName = settlementBundle.vipEntity.name;
            } else {
                if (!TextUtils.isEmpty(settlementBundle.vipEntity.phone)) {
                    settleOrderDetail.ownerName = settlementBundle.vipEntity.phone;
                } else {
                    settleOrderDetail.ownerName = settlementBundle.vipEntity.card;
                }

            }
            // Point data is copied only for members and is left unset for settlements without one.
            settleOrderDetail.point = settlementBundle.vipEntity.point;
            settleOrderDetail.pointsChange = settlementBundle.pointsChange;
            settleOrderDetail.pointsDeduction = settlementBundle.pointsDeduction;
        }
        settleOrderDetail.payTypeList.addAll(settlementBundle.payTypeList);


        settleOrderDetail.amount = settlementBundle.oldSumAmountContainTaxOfAddPriceAndProductPromotion;//商品总金额带附加费
        PromotionEntity promotionEntity = settlementBundle.orderPromotionEntity;
        if (promotionEntity != null) {
            settleOrderDetail.orderPromotionEntity = promotionEntity;
        }

        settleOrderDetail.serviceCharge = settlementBundle.getAmountServiceCharge();

        settleOrderDetail.orderPromotionAmount = settlementBundle.orderPromotionAmount;
        settleOrderDetail.discountAmount = settlementBundle.orderDiscountAmount;
        settleOrderDetail.productSumSalesVolume = settlementBundle.productSumSalesVolume;
        settleOrderDetail.discount = settlementBundle.discount;    //打折

        settleOrderDetail.shouldReceive = settlementBundle.sumAmont;
        settleOrderDetail.actualReceive = settlementBundle.receivedAmount;
        settleOrderDetail.orderNo = settlementBundle.orderNo;
        settleOrderDetail.billNumber = settlementBundle.billNumber;
        // guiderUser must be non-null here. Its phone is looked up by the first value only when
        // that value is non-empty, and the DAO is closed right after.
        if (!StringUtil.isEmpty(settlementBundle.guiderUser.first)) {
            GuiderUserDao guiderUserDao = new GuiderUserDao(RootApplication.getInstance());
            settleOrderDetail.guiderUserPhone = guiderUserDao.getPhone(settlementBundle.guiderUser.first);
            guiderUserDao.close();
        }
        settleOrderDetail.orderRemark = settlementBundle.orderRemark;
        settleOrderDetail.productSumExtraCoupon = settlementBundle.productSumExtraCoupon;
        settleOrderDetail.items.addAll(items);
        // Each tax amount is rounded with PosUtil.round before summing, so totalGst is the sum of
        // rounded lines and can differ slightly from rounding the raw total. With no tax map,
        // totalGst keeps its initial value.
        if (settlementBundle.getTaxOfSettement() != null) {
            settleOrderDetail.appliedTaxes.addAll(settlementBundle.getTaxOfSettement().values());
            for (TaxInSettementEntity taxInSettement : settlementBundle.getTaxOfSettement().values()) {
                totalGST += PosUtil.round(taxInSettement.getAmountOfTax());
            }
            settleOrderDetail.totalGst = totalGST;
        }

        // The operator comes from the database helper's current user, not from the preference user
        // id used in buildOrder.
        settleOrderDetail.operator = RootApplication.getDbHelper().getUserName();
        settleOrderDetail.operatorUserID = RootApplication.getDbHelper().getUserId();
        settleOrderDetail.returnedInfoEntity = settlementBundle.returnedInfoEntity;
        return settleOrderDetail;
    }

    /**
     * Hands jobs to the print manager; each job's status callback later reports the outcome.
     * Printer lists and the tag setting are read before branching.
     */
    @Override
    public void run() {
        PrintManager printManager = PrintManager.INSTANCE;
        BarCodeTagPrintSettingStore tagPrintSettingStore = BarCodeTagPrintSettingStore.getInstance(context);
        KitchenPrintModel kitchenPrintModel = KitchenPrintModel.getInstance(context);
        ReceiptPrintModel receiptPrintModel = ReceiptPrintModel.getInstance(context);
        List<PrinterInfo> tagPrinters = tagPrintSettingStore.getPrinters();
        List<PrinterInfo> kitchenPrinters = kitchenPrintModel.getPrinters();
        // The tag print setting is read here but only used in the branch without an order.
        boolean printTag = new PrintSettingsLoader(context).load().isPrintTag();

        final PrintFailureRecorder recorder = PrintFailureRecorder.getInstance(context);
        final PrintMonitor2 printMonitor = PrintMonitor2.getInstance();
        if (withOrder) {
            PendingOrderDao pendingOrderDao = new PendingOrderDao(context);

            // Without a table number nothing prints in the order branch, not even the receipt; the
            // DAO is closed before returning.
            if (orderBundle.editingOrder.tableNumbers == null) {
                pendingOrderDao.close();
                return;
            }

            // printOrderMode decides how tag printers are used: per order group when on, and from
            // the settlement detail when off.
            boolean printOrderMode = LQKConfiguration.getInstance().isPrintOrderMode();

            if (order != null) {

                // The order group is built from the rebuilt order and the caller's order products,
                // then saved before any ticket prints; the DAO is closed right after saving.
                OrderGroup orderGroup = pendingOrderDao.buildOrderGroup(orderBundle, order.orderProducts);
                pendingOrderDao.saveOrderGroup(orderGroup);
                pendingOrderDao.close();

                // An empty order group skips the order-based tag and kitchen tickets, while
                // settlement tags and the receipt still print.
                if (orderGroup.products.size() > 0) {
                    PrintOrderContext printContext = new PrintOrderContext(orderBundle.editingOrder, orderGroup, orderBundle.getPrintExtras());
                    if (printOrderMode && LQKVersion.isTagPrintSupported()) {
                        for (PrinterInfo printer : tagPrinters) {
                            // A null content list means this printer has nothing to print for the
                            // order, so it is skipped.
                            ArrayList<PrintContent> printContents = tagPrintSettingStore.buildOrderContents(printContext, printer.getIdentifier());
                            if (printContents == null) {
                                continue;
                            }
                            PrintJob printJob = PrintManager.INSTANCE.getPrinter(printer).createJob(printContents);
                            printJob.setStatusCallback(new PrintJob.StatusCallback() {
                                @Override
                                public void onStatusChanged(PrintJob job, int status) {
                                    // Tag failures are only shown as a toast; unlike kitchen
                                    // failures, they are not recorded.
                                    if (printJob.isCompleted() && status != PrintJob.STATUS_SUCCESS) {
                                        PrintTableUtil.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.instance.showToast(context, context.getString(com.ixsalia.vip.R.string.printer_notify_tag_print_failed));
                                            }
                                        });
                                    }
                                    printMonitor.track(printJob);
                                }
                            });
                            printManager.print(printJob);
                        }
                    }

                    for (PrinterInfo printer : kitchenPrinters) {
                        ArrayList<PrintContent> printContents = kitchenPrintModel.buildOrderContents(printContext, printer.getIdentifier());
                        if (printContents == null) {
                            continue;
                        }
                        PrintJob printJob = PrintManager.INSTANCE.getPrinter(printer).createJob(printContents);
                        printJob.setStatusCallback(new PrintJob.StatusCallback() {
                            @Override
                            public void onStatusChanged(PrintJob job, int status) {
                                // Kitchen failures are recorded with the job's printer and
                                // contents in PrintFailureRecorder instead of being shown as a
                                // toast.
                                if (printJob.getStatus() == PrintJob.STATUS_FAILED) {
                                    FailedPrintJob failedPrintJob = new FailedPrintJob(printJob.getPrinterInfo(), printJob.getContents());
                                    recorder.record(failedPrintJob);
                                }
                                printMonitor.track(printJob);
                            }
                        });
                        printManager.print(printJob);
                    }
                }
                // With print order mode off, tag printers get settlement contents built from
                // detail instead, whether or not the order group had products.
                if (!printOrderMode && LQKVersion.isTagPrintSupported()) {
                    for (PrinterInfo printer : tagPrinters) {
                        ArrayList<PrintContent> printContents = tagPrintSettingStore.buildSettleContents(printer.getIdentifier(), detail);
                        if (printContents == null) {
                            continue;
                        }
                        PrintJob printJob = PrintManager.INSTANCE.getPrinter(printer).createJob(printContents);
                        printJob.setStatusCallback(new PrintJob.StatusCallback() {
                            @Override
                            public void onStatusChanged(PrintJob job, int status) {
                                if (printJob.isCompleted() && status != PrintJob.STATUS_SUCCESS) {
                                    PrintTableUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.instance.showToast(context, context.getString(com.ixsalia.vip.R.string.printer_notify_tag_print_failed));
                                        }
                                    });
                                }
                                printMonitor.track(printJob);
                            }
                        });
                        printManager.print(printJob);
                    }
                }
                // The receipt prints after all tag and kitchen jobs are handed over. createJobs
                // turns one content list into the receipt jobs, so no printer list is passed here.
                ArrayList<PrintContent> printContents = receiptPrintModel.buildContents(detail);
                if (printContents != null) {
                    List<PrintJob> printJobs = receiptPrintModel.createJobs(printContents);
                    for (PrintJob printJob : printJobs) {
                        printJob.setStatusCallback(new PrintJob.StatusCallback() {
                            @Override
                            public void onStatusChanged(PrintJob job, int status) {
                                // Receipt callbacks test for STATUS_FAILED, whereas tag callbacks
                                // test for any completed status other than success.
                                if (job.getStatus() == PrintJob.STATUS_FAILED) {
                                    PrintTableUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.instance.showToast(context, context.getString(com.ixsalia.vip.R.string.printer_notify_receipt_print_failed));
                                        }
                                    });
                                }
                                printMonitor.track(job);
                            }
                        });
                        printManager.print(printJob);
                    }
                }
            } else {
                // With no caller order, only the DAO is closed and the receipt printed; no order
                // group is saved and no kitchen or tag tickets print.
                pendingOrderDao.close();
                ArrayList<PrintContent> printContents = receiptPrintModel.buildContents(detail);
                if (printContents != null) {
                    List<PrintJob> printJobs = receiptPrintModel.createJobs(printContents);
                    for (PrintJob printJob : printJobs) {
                        printJob.setStatusCallback(new PrintJob.StatusCallback() {
                            @Override
                            public void onStatusChanged(PrintJob job, int status) {
                                if (job.getStatus() == PrintJob.STATUS_FAILED) {
                                    PrintTableUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.instance.showToast(context, context.getString(com.ixsalia.vip.R.string.printer_notify_receipt_print_failed));
                                        }
                                    });
                                }
                                printMonitor.track(job);
                            }
                        });
                        printManager.print(printJob);
                    }
                }
            }
        } else {
            // 商品标签打印
            if (!detail.isReturn && printTag && !detail.isReplenishment) {
                // Tag labels are skipped for returns, for replenishments and when tag printing is
                // off in the print settings. They go to PrintersProvider's printers rather than
                // the tag store's list.
                printTagLabels(detail);
            }
            // In this branch the receipt prints after the tag labels and before the kitchen
            // tickets.
            ArrayList<PrintContent> printContents = receiptPrintModel.buildContents(detail);
            if (printContents != null) {
                List<PrintJob> printJobs = receiptPrintModel.createJobs(printContents);
                for (PrintJob printJob : printJobs) {
                    printJob.setStatusCallback(new PrintJob.StatusCallback() {
                        @Override
                        public void onStatusChanged(PrintJob job, int status) {
                            if (job.getStatus() == PrintJob.STATUS_FAILED) {
                                PrintTableUtil.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.instance.showToast(context, context.getString(com.ixsalia.vip.R.string.printer_notify_receipt_print_failed));
                                    }
                                });
                            }
                            PrintMonitor2.getInstance().track(job);
                        }
                    });
                    printManager.print(printJob);
                }
            }

            for (PrinterInfo printer : kitchenPrinters) {
                // Kitchen contents come from the settlement detail for each printer; null means
                // nothing for that printer.
                ArrayList<PrintContent> kitchenPrintContents = kitchenPrintModel.buildSettleContents(detail, printer.getIdentifier());
                if (kitchenPrintContents == null) {
                    continue;
                }
                PrintJob kitchenPrintJob = PrintManager.INSTANCE.getPrinter(printer).createJob(kitchenPrintContents);
                kitchenPrintJob.setStatusCallback(new PrintJob.StatusCallback() {
                    @Override
                    public void onStatusChanged(PrintJob kitchenPrintJob, int status) {
                        // The callback's own parameter shadows the outer job variable, so failure
                        // is checked on the job passed in.
                        if (kitchenPrintJob.getStatus() == PrintJob.STATUS_FAILED) {
                            FailedPrintJob failedPrintJob = new FailedPrintJob(kitchenPrintJob.getPrinterInfo(), kitchenPrintJob.getContents());
                            recorder.record(failedPrintJob);
                        }
                        PrintMonitor2.getInstance().track(kitchenPrintJob);
                    }
                });
                printManager.print(kitchenPrintJob);
            }
        }
    }

    /**
     * Sums the amounts of products that an amount-off promotion (type 2) applies to. With no
     * listed product types it takes all products; otherwise it adds each product whose type
     * matches a listed type, once per matching type. Any other promotion, or none, gives 0.
     * Products of 30 and 70 with no listed types give 100.
     */
    public double sumFitProductAmount(PosActivitySettementEntity posActivitySettement) {
        double orderAmount = 0;
        String vipPriceCode = PosUtil.getVipPriceCode();
        PromotionEntity promotionEntity = posActivitySettement.orderPromotionEntity;
        if (promotionEntity != null && promotionEntity.getPromotionType() == 2) {
            if (promotionEntity.getFitProductType().isEmpty()) {
                for (PosActivityProductEntity product : posActivitySettement.productList) {
                    orderAmount += product.getAmount();
                }
            } else {
                for (ProductTypeEntity productType : promotionEntity.getFitProductType()) {
                    for (PosActivityProductEntity product : posActivitySettement.productList) {
                        // A type matches by equal id or by PosUtil.isTypeMatch with the member
                        // price code.
                        if (productType.ID == product.typeID || PosUtil.isTypeMatch(productType.ID, product.typeID, vipPriceCode)) {
                            orderAmount += product.getAmount();
                        }
                    }
                }
            }
        }
        return orderAmount;
    }

    /**
     * Puts the product's printed discount percentage into the map, derived from the settlement
     * discount and the order promotion. A value of 100 means no discount, and several cases skip
     * products that carry their own product promotion.
     */
    private void putProductDiscount(PosActivitySettementEntity posActivitySettement,
                                    PosActivityProductEntity product,
                                    HashMap<String, Object> pMap,
                                    double orderAmount) {
        double productDiscount = posActivitySettement.discount;
        PromotionEntity promotionEntity = posActivitySettement.orderPromotionEntity;
        String vipPriceCode = PosUtil.getVipPriceCode();
        if (promotionEntity != null) {
            if (promotionEntity.getPromotionType() == 1) {
                double discount = -1;
                // With idOfItem 1 the discount comes per product type. When several listed types
                // match, the last one wins; no match leaves -1.
                if (promotionEntity.getStorewideTypeEntity().getIdOfItem() == 1L) {
                    for (ProductTypeEntity productType : promotionEntity.getFitProductType()) {
                        if (productType.ID == product.typeID || PosUtil.isTypeMatch(productType.ID, product.typeID, vipPriceCode)) {
                            discount = productType.getTypeDiscount();
                        }
                    }
                    // 无优惠分类
                    if (discount < 0) {
                        if (productDiscount != 100L && product.getPosActivityProductPromotionEntity() == null) {
                            putDiscountValue(productDiscount, pMap);
                        }  // 不归属到该折扣中的商品要打印正常价格
                    } else { // 有优惠分类
                        if (product.getPosActivityProductPromotionEntity() == null) {
                            // Percentages combine by multiplication: a settlement discount of 90
                            // and a type discount of 80 give 90 / 100 * 80 / 100 * 100 = 72.
                            putDiscountValue(productDiscount / 100 * discount / 100 * 100, pMap);
                        }
                    }
                } else {
                    // Storewide discounts apply to every product except those that have their own
                    // promotion and are also gifts. A promotion discount of 100 prints nothing.
                    if (promotionEntity.getDiscount() != 100L &&
                            (product.getPosActivityProductPromotionEntity() == null || !product.isGiftProduct())) {
                        putDiscountValue(productDiscount / 100 * promotionEntity.getDiscount() / 100 * 100, pMap);
                    }
                }
            } else if (promotionEntity.getPromotionType() == 2) {
                double deductAmount;
                if (promotionEntity.getFitProductType().isEmpty()) {
                    // Spreads the deduct amount by this product's share of orderAmount, then turns
                    // the result into a percentage. A price of 20 in an order of 100 with 10 off
                    // takes 2, giving (20 - 2) / 20 * 100 = 90.
                    deductAmount = product.getSalesPrice() / orderAmount * promotionEntity.getDeductAmount();
                    deductAmount = (product.getSalesPrice() - deductAmount) / product.getSalesPrice() * 100;
                } else {
                    // -1 marks a product outside every listed type, which then falls back to the
                    // settlement discount below.
                    deductAmount = -1;
                    for (ProductTypeEntity productType : promotionEntity.getFitProductType()) {
                        if (productType.ID == product.typeID || PosUtil.isTypeMatch(productType.ID, product.typeID, vipPriceCode)) {
                            deductAmount = product.getSalesPrice() / orderAmount * promotionEntity.getDeductAmount();
                            deductAmount = (product.getSalesPrice() - deductAmount) / product.getSalesPrice() * 100;
                        }
                    }
                }

                // Products outside the promotion print only the settlement discount, and only when
                // it is not 100 and they have no promotion of their own.
                if (deductAmount < 0) {
                    if (productDiscount != 100L && product.getPosActivityProductPromotionEntity() == null) {
                        putDiscountValue(productDiscount, pMap);
                    }  // 不归属到该折扣中的商品要打印正常价格
                } else { // 有优惠分类
                    if (product.getPosActivityProductPromotionEntity() == null) {
                        // Combined as in the percentage case: a settlement discount of 100 and a
                        // share of 90 print 90.
                        putDiscountValue(productDiscount / 100 * deductAmount / 100 * 100, pMap);
                    }
                }
            }
        } else if (productDiscount != 100L) {
            putDiscountValue(productDiscount, pMap);
        }
    }

    /**
     * 打印商品标签
     */
    private void printTagLabels(SettleOrderDetail settleOrderDetail) {

        PrintMonitor2 printMonitor = PrintMonitor2.getInstance();
        BarCodeTagPrintSettingStore tagPrintSettingStore = BarCodeTagPrintSettingStore.getInstance(context);
        PrintManager printManager = PrintManager.INSTANCE;
        PrintersProvider printersProvider = PrintersProvider.getInstance(context);
        // The tag store decides for each of these printers whether it gets contents; a null list
        // skips that printer.
        List<com.ixsalia.print.model.PrinterInfo> printers = printersProvider.getPrinters();
        for (PrinterInfo printer : printers) {
            ArrayList<PrintContent> tagPrintContents =
                    tagPrintSettingStore.buildSettleContents(printer.getIdentifier(), settleOrderDetail);
            if (tagPrintContents == null) {
                continue;
            }
            PrintJob printJob = PrintManager.INSTANCE.getPrinter(printer).createJob(tagPrintContents);
            printJob.setStatusCallback(new PrintJob.StatusCallback() {
                @Override
                public void onStatusChanged(PrintJob printJob, int status) {
                    // Any completed status other than STATUS_SUCCESS shows the tag failure toast on the
                    // main thread.
                    if (printJob.isCompleted() && status != PrintJob.STATUS_SUCCESS) {
                        PrintTableUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.instance.showToast(context, context.getString(com.ixsalia.vip.R.string.printer_notify_tag_print_failed));
                            }
                        });
                    }
                    printMonitor.track(printJob);
                }
            });
            printManager.print(printJob);
        }

    }

    /**
     * Stores only real discounts: for 0 and 100 the key stays absent, so 72 is stored and 100 is
     * not.
     */
    private void putDiscountValue(double discountValue, HashMap<String, Object> pMap) {
        if (discountValue != 0 && discountValue != 100) {
            pMap.put("productDiscount", discountValue);
        }
    }


}
