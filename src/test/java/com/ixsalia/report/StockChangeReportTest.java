package com.ixsalia.report;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.confirm;
import static com.ixsalia.main.PosScreen.openSettlement;
import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.tapProduct;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.report.ui.CheckDetails;
import com.ixsalia.report.ui.CheckReport;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The stock change history (库存变化记录) on a stock-in and a sale made in this run: both rows with
 * their stock before and after, sorted by time either way; a product found by the scan field gives
 * the begin and end stock with the quantities in and out; a row opens its document's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockChangeReportTest {
    Session session;
    PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        addProduct(1001, "可乐", "3.5", "20");
        addProduct(1002, "雪碧", "3", "8");
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void historyListsStockInAndSaleAndSumsTheScannedProduct() throws Exception {
        HashMap<String, String> row = new HashMap<>();
        row.put("nProductID", "1001");
        row.put("sProductName", "可乐");
        row.put("nProductQty", "10");
        row.put("fStockPrice", "1");
        row.put("sOrderNo", "RK-0001");
        RetailProductBusinessModel products = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        assertEquals("", products.operateStock(Arrays.asList(row), 5, "进货"));
        products.close();
        Thread.sleep(5);
        pos = session.openPos();
        tapProduct(pos, "可乐");
        tapProduct(pos, "可乐");
        confirm(openSettlement(pos));
        String saleNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER").get(0);

        CheckReport report = open("库存变化记录");
        ListView list = report.findViewById(R.id.report_list);
        int headers = list.getHeaderViewsCount();
        waitFor(() -> list.getAdapter().getCount() == headers + 2);
        Screens.shot(report, "report-stock-changes");
        // newest first: the sale, then the stock-in (20 before, 30 after; its reason is the stock-in mode, 5)
        String stockIn = report.getResources().getStringArray(R.array.check_product_reason)[5];
        assertTrue(line(list, 0), line(list, 0).matches(".*\\|可乐\\|691001\\|0.000\\|-2.000\\|-2\\|销售\\|.*"));
        assertTrue(line(list, 1), line(list, 1).matches(".*\\|可乐\\|691001\\|20.000\\|\\+10.000\\|30\\|" + stockIn + "\\|.*"));

        // the time column toggles to oldest first
        report.findViewById(R.id.ll_date).performClick();
        waitFor(() -> list.getAdapter().getCount() == headers + 2 && line(list, 0).contains(stockIn));
        assertTrue(report.findViewById(R.id.date_sort_up).isSelected());

        // a scanned product narrows the list and gives its totals: 20 + 10 in - 2 sold = 28
        ((EditText) report.findViewById(R.id.scan_productName)).setText("可乐");
        report.findViewById(R.id.iv_product_check_search).performClick();
        TextView end = report.findViewById(R.id.sum_amount);
        waitFor(() -> !end.getText().toString().isEmpty() && end.isShown());
        Screens.shot(report, "report-stock-changes-product");
        assertEquals("20|28|10|0|2", ((TextView) report.findViewById(R.id.sum_qty)).getText() + "|" + end.getText() + "|"
                + ((TextView) report.findViewById(R.id.add_qty)).getText() + "|" + ((TextView) report.findViewById(R.id.sub_qty)).getText()
                + "|" + ((TextView) report.findViewById(R.id.sale_qty)).getText());

        // a row opens its document
        View sale = list.getAdapter().getView(headers + 1, null, list);
        list.performItemClick(sale, headers + 1, headers + 1);
        Activity details = Screens.follow(report);
        assertTrue(details instanceof CheckDetails);
        assertEquals(saleNo, details.getIntent().getStringExtra("sOrderNo"));
        waitFor(() -> text(details.getWindow().getDecorView()).contains(saleNo));
    }

    private static String line(ListView list, int index) {
        return text(list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list));
    }

    private <T extends Activity> T open(String entry) throws Exception {
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        ViewGroup entries = setting.findViewById(R.id.ll_main_setting_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (entry.equals(((TextView) entries.getChildAt(i)).getText().toString())) {
                entries.getChildAt(i).performClick();
                return Screens.follow(setting);
            }
        }
        throw new AssertionError("no entry " + entry);
    }
}
