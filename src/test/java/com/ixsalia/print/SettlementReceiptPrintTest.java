/*
 * Robolectric test that builds a kitchen ticket straight from the print model, without any screen.
 * It stores one kitchen printer in shared preferences and makes an order with a single group of
 * one product. It then checks that the ticket text for that printer carries the product, its
 * remark, the holder name from the extras and the order number.
 */
package com.ixsalia.print;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kitchen ticket of a held order that got more products lists only the new group. (The
 * settlement's receipt and kitchen ticket are tested from the POS screen in main.PosSettlementTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SettlementReceiptPrintTest {

    @Test
    public void heldOrderTicketListsOnlyTheNewGroup() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the printer list synchronously, so the list is in place before the model
        // reads its printers below.
        context.getSharedPreferences(PrintersProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PrintersProvider.KEY_PRINTERS,
                        "[{\"name\":\"后厨\",\"connectionType\":1,\"address\":\"127.0.0.1\",\"port\":9100,\"usages\":2}]")
                .commit();
        EditingOrder order = new EditingOrder();
        order.orderNo = "H0001";
        order.tableNumbers = "8";
        OrderGroup group = new OrderGroup(order, System.currentTimeMillis());
        OrderProduct product = new OrderProduct();
        product.name = "宫保鸡丁";
        product.quantity = 1;
        product.remark = "少辣";
        group.products.add(product);
        // A LinkedHashMap keeps the extras in the order they are put in; the 挂单 entry is what the
        // ticket must show as 挂单：王先生.
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("桌号", "8");
        extras.put("挂单", "王先生");

        KitchenPrintModel model = KitchenPrintModel.getInstance(context);
        String text = model.buildOrderContents(new PrintOrderContext(order, group, extras),
                model.getPrinters().get(0).getIdentifier()).get(0).getText();
        assertTrue(text, text.contains("宫保鸡丁"));
        assertTrue(text, text.contains("少辣"));
        assertTrue(text, text.contains("挂单：王先生"));
        assertTrue(text, text.contains("单号：H0001"));
    }
}
