/*
 * Drives the report screens end to end under Robolectric. Each test first makes sales through the
 * POS screen, or a replenishment through the clothing replenishment screen. It then reaches a
 * report through the settings hub and checks the report's rows, totals, printed slip and exported
 * workbook; the staff commission report is covered as well. The session and the cola product made
 * in setUp feed every test. open always navigates from the pos field, so that field must hold the
 * POS screen currently in front. Each exported workbook is located by reading its path out of the
 * latest toast and is then opened with jxl.
 */
package com.ixsalia.report;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.confirm;
import static com.ixsalia.main.PosScreen.openSettlement;
import static com.ixsalia.main.PosScreen.pay;
import static com.ixsalia.main.PosScreen.tapProduct;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.main.ClothingShop;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.main.ReplenishmentTest;
import com.ixsalia.main.SettlementDialog;
import com.ixsalia.main.replenishment.ProductReplenishmentActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.report.ui.CashSummaryActivity;
import com.ixsalia.report.ui.EmployeeCommissionReportActivity;
import com.ixsalia.report.ui.OperateReport;
import com.ixsalia.report.ui.ReplenishmentDetails;
import com.ixsalia.report.ui.ReplenishmentReport;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The reports of the settings hub's 报表 group, each on sales and a replenishment made in this run
 * from the POS screen: operations by day, the cash summary by pay type (printed and exported), and
 * the replenishment report, one of whose orders opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportScreensTest {
    /**
     * Logged in before each test and closed after it in tearDown.
     */
    Session session;
    PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        // Cola, id 1001, priced 3.5 with a stock of 20; sell only ever taps this product, so every
        // amount here is a multiple of 3.5.
        addProduct(1001, "可乐", "3.5", "20");
        // Opened after the product exists; open and sell both act on this instance.
        pos = session.openPos();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void operateReportGivesEachDaysTakingsAndCustomers() throws Exception {
        // Two sales, 2 colas for 7 and then 1 for 3.5, so the day has 10.50 in takings over 2
        // orders and 3 items.
        sell(2, "现金", "7");
        sell(1, "现金", "3.5");
        OperateReport report = open("营业报表");
        ListView list = report.findViewById(R.id.report_list);
        // All sales fall on today, so exactly one data row should follow the header views.
        waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 1);
        Screens.shot(report, "report-operate");
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Traced: takings 10.50, 2 orders, 10.50 / 2 = 5.25 per order, 3 items, 3 / 2 = 1.5 items
        // per order and 10.50 / 3 = 3.50 per item, in the |-joined form that text returns.
        assertEquals(today() + "|10.50|2|5.25|3|1.5|3.50|", text(row));
    }

    @Test
    public void cashSummaryTotalsEachPayTypeAndPrintsAndExportsThem() throws Exception {
        sell(2, "现金", "7");
        sell(1, "微信", "3.5");
        CashSummaryActivity summary = open("收银汇总");
        GridView grid = summary.findViewById(R.id.gridview_payment);
        // One tile per pay type used: cash for 7 and WeChat for 3.5.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        Screens.shot(summary, "report-cash-summary");
        assertEquals("现金|7.00|", text(grid.getAdapter().getView(0, null, grid)));
        assertEquals("微信|3.50|", text(grid.getAdapter().getView(1, null, grid)));
        // sum_qty holds the sale count, 2, and sum_count holds the takings, 7.00 + 3.50 = 10.50.
        assertEquals("2.00", ((TextView) summary.findViewById(R.id.sum_qty)).getText().toString());
        assertEquals("10.50", ((TextView) summary.findViewById(R.id.sum_count)).getText().toString());

        // Captures what is printed on the receipt printer named 收银台; try-with-resources closes it
        // before the export step.
        try (PosScreen.Printer printer = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT)) {
            titleButton(summary, "打印").performClick();
            // The member-card refund line is what the wait looks for, so the slip is checked only
            // once printing has reached it.
            waitFor(() -> printer.text().contains("会员卡退款"));
            String slip = printer.text();
            // The patterns use " +" to allow for padding, escaped dots, and a trailing \s after
            // the count so that a number such as 20 could not pass for 2.
            for (String expected : new String[]{"收银汇总", "现金 +7\\.00", "微信 +3\\.50", "实收合计 +10\\.50", "销售单数 +2\\s"}) {
                assertTrue(expected + " in\n" + slip, java.util.regex.Pattern.compile(expected).matcher(slip).find());
            }
        }

        titleButton(summary, "导出").performClick();
        // String.valueOf turns a null toast text, present before any toast has been shown, into a
        // string the check can use.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已导出到"));
        // Drops the prefix together with its single space, leaving the file path.
        File file = new File(ShadowToast.getTextOfLatestToast().toString().substring("已导出到 ".length()));
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals("收银汇总", sheet.getCell(0, 0).getContents());
        // Cells are (column, row) from zero, so this reads A7 and B7, the cash line of the sheet.
        assertEquals(Arrays.asList("现金", "7.00"), Arrays.asList(sheet.getCell(0, 6).getContents(), sheet.getCell(1, 6).getContents()));
    }

    @Test
    public void replenishmentReportListsTheReplenishmentAndOpensIt() throws Exception {
        // Makes sizes S and M; only S, at index 0, gets a variant.
        List<SizeInfo> sizes = ClothingShop.sizes(RuntimeEnvironment.getApplication(), "上衣尺码", "S", "M");
        // A shirt in black, size S, starting with 2 in stock; it needs a throwaway activity as its
        // context.
        ClothingShop.product(Robolectric.buildActivity(Activity.class).setup().get(),
                ClothingShop.productType(RuntimeEnvironment.getApplication(), "上衣"), "纯棉T恤", "6901234567892", "59", "30",
                Arrays.asList(ClothingShop.variant(ClothingShop.color(RuntimeEnvironment.getApplication(), "黑色"), sizes.get(0), 2)));
        // The POS screen is opened again after the shirt is created, and every later open starts
        // from this new instance.
        pos = session.openPos();
        ProductReplenishmentActivity replenish = open("服装补货");
        // Lets the replenishment screen finish loading before its tile is looked up.
        ReplenishmentTest.idle();
        ReplenishmentTest.tile(replenish, "纯棉T恤").performClick();
        ReplenishmentTest.idle();
        Dialog sizesDialog = ShadowDialog.getLatestDialog();
        // 5 of size S at 28 each, 140 in all.
        ReplenishmentTest.enter(sizesDialog, "S", "5", "28");
        sizesDialog.findViewById(com.ixsalia.meituan.R.id.btnPosPaySubmit).performClick();
        ReplenishmentTest.idle();
        replenish.findViewById(R.id.rlSettle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.replenishment_confirm).performClick();
        // Settlement has finished once the success toast appears.
        waitFor(() -> "结算成功".equals(ShadowToast.getTextOfLatestToast()));

        ReplenishmentReport report = open("补货报表");
        ListView list = report.findViewById(R.id.report_list);
        // Two rows are expected, the month and then the order. The wait also requires sum_amount
        // to be filled, because that total is not in the adapter count.
        waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 2
                && !((TextView) report.findViewById(R.id.sum_amount)).getText().toString().isEmpty());
        Screens.shot(report, "report-replenishment");
        // orders, amount, quantity
        assertEquals("1.00", ((TextView) report.findViewById(R.id.sum_qty)).getText().toString());
        // 140 = 5 × 28; sum_qty holds the order count 1.00 and sum_profit the quantity 5.
        assertEquals("140", ((TextView) report.findViewById(R.id.sum_amount)).getText().toString());
        assertEquals("5", ((TextView) report.findViewById(R.id.sum_profit)).getText().toString());
        // the exported file gives the same order count and amount
        titleButton(report, "导出").performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已导出到"));
        Sheet exported = Workbook.getWorkbook(new File(ShadowToast.getTextOfLatestToast().toString().substring("已导出到 ".length()))).getSheet(0);
        // Reads the label and value pairs in A5:B7.
        assertEquals(Arrays.asList("单数", "1", "合计金额", "¥140", "合计", "¥140"), Arrays.asList(exported.getCell(0, 4).getContents(),
                exported.getCell(1, 4).getContents(), exported.getCell(0, 5).getContents(), exported.getCell(1, 5).getContents(),
                exported.getCell(0, 6).getContents(), exported.getCell(1, 6).getContents()));
        // the month's row, then the order
        int first = list.getHeaderViewsCount();
        assertTrue(text(list.getAdapter().getView(first, null, list)), text(list.getAdapter().getView(first, null, list)).contains("1.00 单"));
        View order = list.getAdapter().getView(first + 1, null, list);
        assertTrue(text(order), text(order).contains("纯棉T恤 X5"));
        assertTrue(text(order), text(order).contains("140.00"));

        // Position and id are both the adapter position of the order row.
        list.performItemClick(order, first + 1, first + 1);
        ReplenishmentDetails details = Screens.follow(report);
        waitFor(() -> text(details.getWindow().getDecorView()).contains("纯棉T恤"));
        Screens.shot(details, "report-replenishment-details");
        String shown = text(details.getWindow().getDecorView());
        // The detail line names the variant as color/size with the quantity.
        assertTrue(shown, shown.contains("纯棉T恤 黑色/S |X5|"));
        assertTrue(shown, shown.contains("合计|¥140|"));
    }

    @Test
    public void commissionReportGivesEachStaffsCommissionOnTheirSalesAndExportsIt() throws Exception {
        // a rule for all staff, 10 % in every tier, made on the commission rules screen
        Activity rules = open("提成规则");
        // On an empty list, the placeholder itself leads to the rule-creation screen.
        rules.findViewById(R.id.commission_rule_list_empty).performClick();
        Activity create = Screens.follow(rules);
        create.findViewById(R.id.commission_rule_setting_ratio).performClick();
        // Runs the main looper so the ratio dialog is shown before it is fetched.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Dialog ratios = ShadowDialog.getLatestDialog();
        ViewGroup tiers = ratios.findViewById(R.id.ll_ratios);
        // Every tier the dialog lists gets 10, whatever the number of tiers.
        for (int i = 0; i < tiers.getChildCount(); i++) {
            ((TextView) tiers.getChildAt(i).findViewById(R.id.et_commission_ratio)).setText("10");
        }
        ratios.findViewById(R.id.tv_confirm).performClick();
        // The title's right text saves the rule.
        create.findViewById(R.id.title_right_text).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        sell(2, "现金", "7");
        sell(1, "现金", "3.5");

        EmployeeCommissionReportActivity report = open("员工提成报表");
        ListView list = report.findViewById(R.id.report_list);
        // Two rows past the headers; the owner's line is the second one.
        waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 2);
        Screens.shot(report, "report-commission");
        String owner = new com.ixsalia.db.model.GuiderUserDao(report).getCurrentUserName();
        String row = text(list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list));
        // The owner's name is quoted so it matches literally, the second field may be anything,
        // and the rest reads 2 orders, 10.5 sales and 10.5 × 10% = 1.05.
        assertTrue(row, row.matches(java.util.regex.Pattern.quote(owner) + "\\|[^|]*\\|个人提成\\|2\\|10\\.5\\|1\\.05\\|"));
        assertEquals("1.05", ((TextView) report.findViewById(R.id.sum_amount)).getText().toString());

        titleButton(report, "导出").performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已导出到"));
        Sheet sheet = Workbook.getWorkbook(new File(ShadowToast.getTextOfLatestToast().toString().substring("已导出到 ".length()))).getSheet(0);
        // Title at C4, then the owner's line on row 9 in columns C, E and H.
        assertEquals("员工提成报表", sheet.getCell(2, 3).getContents());
        assertEquals(Arrays.asList(owner, "个人提成", "1.05"), Arrays.asList(sheet.getCell(2, 8).getContents(),
                sheet.getCell(4, 8).getContents(), sheet.getCell(7, 8).getContents()));
        // printed under the registered shop's name
        try (PosScreen.Printer printer = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT)) {
            titleButton(report, "打印").performClick();
            // Waits until the commission total has been printed.
            waitFor(() -> printer.text().contains("1.05"));
            assertTrue(printer.text(), printer.text().contains("小林服装店"));
        }

        // network mode: the same from the sales the stand-in received
        com.ixsalia.db.LQKConfiguration.getInstance().setNetworkMode(1);
        java.util.List<com.ixsalia.commission.EmployeeCommissionReportEntity> online = new java.util.ArrayList<>();
        // The query is retried until the network data shows one line with 10.5 in sales. The list
        // is cleared on each pass so that retries do not pile up.
        waitFor(() -> {
            online.clear();
            // A time range from 0 to Long.MAX_VALUE takes in every sale, checked against the rules
            // currently loaded.
            online.addAll(new com.ixsalia.report.models.commission.CommissionReportProvider(report).queryCommissions(
                    new com.ixsalia.report.models.ReportInitValueEntity(0, Long.MAX_VALUE), com.ixsalia.commission.CommissionRuleManager.INSTANCE.loadRules()));
            return online.size() == 1 && online.get(0).getSaleAmount().equals("10.5");
        });
        assertEquals(Arrays.asList(owner, "个人提成", "2", "1.05"), Arrays.asList(online.get(0).getName(), online.get(0).getCommissionName(),
                online.get(0).getOrderCount(), online.get(0).getCommissionAmount()));
    }

    // ---------------------------------------------------------------- helpers

    /** Sells the cola on the POS screen, paid by one pay type. */
    private void sell(int count, String payType, String amount) throws Exception {
        // Each tap adds one cola, so count is the quantity sold.
        for (int i = 0; i < count; i++) {
            tapProduct(pos, "可乐");
        }
        SettlementDialog dialog = openSettlement(pos);
        // For any other pay type, cash is first given an empty amount before the chosen type
        // receives the whole amount.
        if (!"现金".equals(payType)) {
            pay(dialog, "现金", "");
        }
        pay(dialog, payType, amount);
        confirm(dialog);
        // the next touch clears the paid order from the screen
        long now = android.os.SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (600, 400) on the POS window.
        pos.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 600, 400, 0));
    }

    /** Opens a screen from the settings hub's other-settings page, as the POS screen's 设置 button leads there. */
    private <T extends Activity> T open(String entry) throws Exception {
        // Reaches the settings hub through the POS screen's settings button.
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        // The last page tab is the other-settings page.
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        ViewGroup entries = setting.findViewById(R.id.ll_main_setting_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Entries are matched on their exact text.
            if (entry.equals(((TextView) entries.getChildAt(i)).getText().toString())) {
                entries.getChildAt(i).performClick();
                return Screens.follow(setting);
            }
        }
        // Fails the test when no entry carries that text.
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Finds a button in the report's custom title area whose text contains, rather than equals,
     * the given word.
     */
    private static View titleButton(Activity report, String text) {
        ViewGroup title = report.findViewById(R.id.title_right_customize);
        for (int i = 0; i < title.getChildCount(); i++) {
            if (text(title.getChildAt(i)).contains(text)) {
                return title.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static String today() {
        // Today's date as yyyy-MM-dd in the default locale, the form of the operations report's
        // date column.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date());
    }
}
