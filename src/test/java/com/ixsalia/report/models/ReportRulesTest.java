/*
 * Checks report rules through the code that builds report SQL and report data. It covers the
 * stock-change reason filter, read as the SQL fragment it appends, and the paging limit a report
 * model adds on each read. It also checks the cash summary's totals by cashier type, over rows
 * inserted straight into the database. A fresh logged-in session is opened before each test and
 * closed after it, so the database and shop id come from that login. The last three tests check
 * StringUtil helpers.
 */
package com.ixsalia.report.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.report.models.cashsummaryreport.CashSummaryDetail;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.util.common.StringUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rules the reports rest on: the stock change reasons chosen by the reason filter, paging of
 * the report models, and the cash summary's cashier types.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    /**
     * Opened before each test and closed after it; the cash summary test reads the shop id from
     * the database this login fills.
     */
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    /**
     * Runs the filter with the given reason ids, then collapses each run of spaces to one and
     * trims, so the expectations below need not match the builder's exact spacing.
     */
    private static String reasons(String... ids) {
        StringBuilder sql = new StringBuilder();
        CheckChangeReport.appendReasonFilter(ids, sql);
        return sql.toString().replaceAll(" +", " ").trim();
    }

    @Test
    public void reasonFilterPicksTransactionTypesAndCheckReasons() {
        // No ids, and the ids 3 and -1, both give the full list of six transaction types, so
        // neither narrows the filter.
        String all = "and tpd.nProductTransacType in(100001,100015,100004,100005,100047,100048)";
        assertEquals(all, reasons());
        assertEquals(all, reasons("3", "-1"));
        // sale and return are types of their own
        assertEquals("and tpd.nProductTransacType in (100001,100015)", reasons("1", "9"));
        // other reasons are check reasons of the stock changes; 0 also takes rows without one
        assertEquals("and (tpd.nPhysicalInventoryID in (0,5) or tpd.nPhysicalInventoryID is null"
                + " and tpd.nProductTransacType in(100004,100005,100047,100048))", reasons("0", "5"));
        // Check reason 5 together with reason 1 joins both clauses with or: rows with check reason
        // 5 among the stock-change types, or rows of type 100001.
        assertEquals("and (tpd.nPhysicalInventoryID in (5) and tpd.nProductTransacType in(100004,100005,100047,100048)"
                + " or tpd.nProductTransacType in (100001))", reasons("5", "1"));
    }

    @Test
    public void pagesAdvanceAndExportReadsEverything() {
        // The anonymous model returns one row holding whatever limit clause getLimitSql gives at
        // that moment, so each call exposes the paging state.
        ReportModel2 model = new ReportModel2(RuntimeEnvironment.getApplication()) {
            @Override
            public ArrayList<HashMap<String, String>> getReportData() {
                HashMap<String, String> row = new HashMap<>();
                row.put("limit", getLimitSql());
                ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                rows.add(row);
                return rows;
            }
        };
        model.setReportInitValue(new ReportInitValueEntity(0, 1));
        // Each getReportData call moves on by a page of 50: the first read gets offset 0, the
        // second offset 50.
        assertEquals(" limit 0,50", model.getReportData().get(0).get("limit"));
        assertEquals(" limit 50,50", model.getReportData().get(0).get("limit"));
        // getAllReportData reads with no limit clause at all, and afterwards isExport is false
        // again.
        assertEquals("", model.getAllReportData().get(0).get("limit"));
        assertFalse(model.isExport());
        // Setting the init value again starts the paging over at offset 0.
        model.setReportInitValue(new ReportInitValueEntity(0, 1));
        assertEquals(" limit 0,50", model.getReportData().get(0).get("limit"));
    }

    @Test
    public void cashSummaryCountsSalesOrChargesByCashierType() {
        // Both documents get the current time, and the report range below runs from one second
        // before to one second after it.
        long now = System.currentTimeMillis();
        ContentValues payment = new ContentValues();
        payment.put("_id", 1);
        payment.put("nShopID", Long.parseLong(shopId()));
        payment.put("sText", "XS-1");
        payment.put("nAccountID", 10001);
        payment.put("sAccountName", "现金");
        payment.put("fAccountAmount", 12.0);
        payment.put("nAccountTransacType", 800001);
        payment.put("nDateTime", now);
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().insert("T_ACCOUNTDOC", null, payment);
        // The second row reuses the values and changes only id, amount and type: 12.00 less the
        // 2.00 refund gives the 10.00 cash total asserted below.
        payment.put("_id", 2);
        payment.put("fAccountAmount", 2.0);
        payment.put("nAccountTransacType", 800002);
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().insert("T_ACCOUNTDOC", null, payment);
        // A charge of 100.00 received against 120.00 charged, on the same account id as the
        // payments; the 20.00 difference is what the gift amount assertion expects.
        ContentValues charge = new ContentValues();
        charge.put("_id", 3);
        charge.put("nShopID", Long.parseLong(shopId()));
        charge.put("nChargeType", 370004);
        charge.put("fReceived", 100.0);
        charge.put("fChargeAmount", 120.0);
        charge.put("nSpareField2", 10001);
        charge.put("nDateTime", now);
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().insert("T_BPARTNER_CHARGEDOC", null, charge);

        CashSummaryDetail model = new CashSummaryDetail(RuntimeEnvironment.getApplication(), false);
        // all cashiers: cash sales less the refund, plus the charge; turnover leaves the charge out
        model.setInitValue(new ReportInitValueEntity.Builder(now - 1000, now + 1000).withCashierType(0).build());
        ArrayList<HashMap<String, String>> rows = model.getReportData();
        assertEquals("现金", rows.get(0).get("收款方式"));
        assertEquals("10.00", rows.get(0).get("合计"));
        // Show type 2 adds the charge: 10.00 from sales plus 100.00 received gives 110.00.
        model.setShowType(2);
        assertEquals("110.00", model.getCachedItems().get(0).amount);
        assertEquals(110.0, model.getTotalReceipts(), 0.001);
        assertEquals(20.0, model.getMemberChargeGiftAmount(), 0.001);
        // charge cashiers: only the charge, and no turnover tab
        model.setInitValue(new ReportInitValueEntity.Builder(now - 1000, now + 1000).withCashierType(2).build());
        model.setShowType(1);
        assertTrue(model.getReportData().isEmpty());
        assertEquals(0.0, model.getSaleAmount(), 0.001);
        assertFalse(model.isStatisticTypeVisible());
        // clearData drops the cached items, so getCachedItems gives null rather than an empty
        // list.
        model.clearData();
        assertNull(model.getCachedItems());
    }

    @Test
    public void aTextOfOnlySpacesIsBlank() {
        // as the online-pay report reads a row's pay and show types
        assertTrue(StringUtil.isBlankOrNull("  "));
        // A text that trims to the word null also counts as blank.
        assertTrue(StringUtil.isBlankOrNull(" null "));
        assertFalse(StringUtil.isBlankOrNull(" 2 "));
    }

    @Test
    public void aDoubleIsWrittenAsItsPlainDecimal() {
        // Each double comes out in plain notation, with no exponent and no trailing zeros: 1.0E-5
        // gives 0.00001 and 100.0 gives 100.
        assertEquals("0.1", StringUtil.toPlainString2(0.1));
        assertEquals("0.00001", StringUtil.toPlainString2(1.0E-5));
        assertEquals("100", StringUtil.toPlainString2(100.0));
    }

    @Test
    public void newItemsAreThoseTheOldListLacks() throws Exception {
        JSONArray before = new JSONArray("[\"WM-1\",\"WM-2\"]");
        // Only items of the new array that the old one lacks are counted: WM-3 gives 1, and a
        // shorter or empty new array gives 0.
        assertEquals(1, StringUtil.countNewItems(before, new JSONArray("[\"WM-1\",\"WM-2\",\"WM-3\"]")));
        assertEquals(0, StringUtil.countNewItems(before, new JSONArray("[\"WM-2\"]")));
        assertEquals(0, StringUtil.countNewItems(before, new JSONArray()));
    }

    /**
     * The shop id as kept by the login's database helper, parsed to long for the nShopID columns
     * above.
     */
    private static String shopId() {
        return com.ixsalia.basic.RootApplication.getDbHelper().getShopId();
    }
}
