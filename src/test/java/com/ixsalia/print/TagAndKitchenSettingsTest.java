/*
 * Robolectric tests of the tag and kitchen printing settings and of the print model they feed. The
 * tag test turns tag printing on and picks the second of four templates. It checks that the
 * template is stored, shown and uploaded to the fake cloud server, then sends a test print and
 * reads its barcode back. The kitchen tests mark a product type as not printed, either by ticking
 * it on the types screen or by adding its id to the saved settings. They then check that a sale or
 * a built ticket leaves that type's products out.
 */
package com.ixsalia.print;

import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.main.SettlementDialog;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.pos.settings.KitchenPrintSetting;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.selflabel.TagTemplateListActivity;
import com.ixsalia.print.selflabel.adapter.TagTemplateListAdapter;
import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.print.usage.kitchen.KitchenPreviewActivity;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintModel;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintSettings;
import com.ixsalia.print.usage.tag.TagPreviewActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/** 标签打印设置 and 厨房打印设置: the settings the settlement's tags and kitchen tickets follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagAndKitchenSettingsTest {
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void tagSettingsChooseTheSettlementTemplateAndPrintASampleTag() throws Exception {
        try (PosScreen.Printer labels = new PosScreen.Printer("标签机", PrinterInfo.USAGE_TAG)) {
            TagPreviewActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_tag);
            screen.findViewById(R.id.cbl_print_tag).performClick();
            // Reads the settings back through a fresh loader, so the tap must have been stored and
            // not only shown.
            assertTrue(new PrintSettingsLoader(screen).load().isPrintTag());

            screen.findViewById(R.id.layout_tag_template).performClick();
            TagTemplateListActivity list = Screens.follow(screen);
            RecyclerView grid = list.findViewById(R.id.rv_temp_list);
            TagTemplateListAdapter adapter = (TagTemplateListAdapter) grid.getAdapter();
            // The template list fills in later, so the test waits until all four templates are
            // listed before picking one.
            waitFor(() -> adapter.getItemCount() == 4);
            Screens.shot(list, "tag-template-list");
            // The item is taken before the tap so its id and name can be checked once the list
            // returns its result.
            TagTemplateItem second = adapter.getData().get(1);
            PrinterPage.tap(grid, 1);
            PrinterPage.titleRight(list);
            // Hands the list's result back to the settings screen; the stored template id and the
            // label are checked only after this.
            PrinterPage.returnResult(list, screen);
            assertEquals(second.entity.tagTemplateID, LQKConfiguration.getInstance().getTemplateId());
            // startsWith allows the label to carry more text after the template name.
            assertTrue(((TextView) screen.findViewById(R.id.tv_tag_template)).getText().toString().startsWith(second.entity.tagTemplateName));
            waitFor(() -> uploaded(session.server, second.entity.tagTemplateID));
            Screens.shot(screen, "tag-settings");

            screen.findViewById(R.id.btn_test_print).performClick();
            waitFor(() -> labels.text().contains("PRINT"));
            assertEquals("6900000000001", PrinterPage.barcode(labels.bytes()));
        }
    }

    /**
     * Returns true if any request the fake server received has a path starting with oss: and
     * ending with /<templateId>.zip, and false if none does, including when nothing was received.
     */
    private static boolean uploaded(CloudServer server, long templateId) {
        for (CloudServer.Received received : server.received()) {
            if (received.path.startsWith("oss:") && received.path.endsWith("/" + templateId + ".zip")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void productTypesLeftOutOfKitchenPrintingGetNoTicket() throws Exception {
        // The fourth argument, 500000, is the value the row search below matches against each
        // row's _id.
        new ProductTypeDao(RuntimeEnvironment.getApplication()).createType("饮料", "", "0", "500000", "", 0);
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        try (PosScreen.Printer receipt = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT);
             PosScreen.Printer kitchen = new PosScreen.Printer("后厨", PrinterInfo.USAGE_KITCHEN)) {
            KitchenPreviewActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_kitchen);
            assertTrue(((TextView) screen.findViewById(R.id.tv_preview)).getText().toString().contains("示例商品一"));
            screen.findViewById(R.id.btn_test_print).performClick();
            waitFor(() -> kitchen.text().contains("示例商品一"));

            screen.findViewById(R.id.layout_kitchen_types).performClick();
            KitchenPrintSetting types = Screens.follow(screen);
            ListView list = types.findViewById(R.id.lvKitchenPrint);
            // The loop does not stop at the first match, so if several rows carry the id, the last
            // one wins.
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("500000".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("_id"))) {
                    position = i;
                }
            }
            ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.openProductType)).performClick();
            Screens.shot(types, "kitchen-types");
            // The tick takes effect with no separate save step: the model's settings already list
            // the type as not printed.
            assertTrue(KitchenPrintModel.getInstance(types).getSettings().getNotPrintTypeIds().contains("500000"));

            PosActivity pos = session.openPos();
            PosScreen.tapProduct(pos, "可乐");
            SettlementDialog settlement = PosScreen.openSettlement(pos);
            PosScreen.pay(settlement, "现金", "5");
            PosScreen.confirm(settlement);
            waitFor(() -> receipt.text().contains("可乐"));
            // An absence can't be polled for, so the test sleeps half a second to give any kitchen
            // ticket time to arrive before asserting that none did.
            Thread.sleep(500);
            assertTrue(kitchen.text(), !kitchen.text().contains("可乐"));
        }
    }

    @Test
    public void kitchenTicketsKeepOnlyTheProductsOfPrintedTypes() throws Exception {
        try (PosScreen.Printer kitchen = new PosScreen.Printer("后厨", PrinterInfo.USAGE_KITCHEN)) {
            KitchenPrintModel model = KitchenPrintModel.getInstance(RuntimeEnvironment.getApplication());
            KitchenPrintSettings settings = model.getSettings();
            settings.getNotPrintTypeIds().add("7");
            model.saveSettings(settings);
            // Identifier of the first printer the model lists, read after the kitchen printer
            // above is opened.
            String printer = model.getPrinters().get(0).getIdentifier();

            SettleOrderDetail detail = new SettleOrderDetail();
            detail.items.add(item("宫保鸡丁", "7"));
            // With its only item in an excluded type, the order gives no ticket at all: null, not
            // an empty list.
            assertNull(model.buildSettleContents(detail, printer));
            detail.items.add(item("鱼香肉丝", "8"));
            // Once an item of a printed type is added, a ticket is built and only that item is on
            // it.
            String ticket = model.buildSettleContents(detail, printer).get(0).getText();
            assertTrue(ticket, ticket.contains("鱼香肉丝") && !ticket.contains("宫保鸡丁"));
        }
    }

    /**
     * Builds an order line in the map shape that SettleOrderDetail items use, with quantity 1 and
     * the given product type id; every value is a string.
     */
    private static HashMap<String, Object> item(String name, String type) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("sProductName", name);
        item.put("nProductQty", "1");
        item.put("nProductType", type);
        return item;
    }
}
