package com.ixsalia.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintModel;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A settlement detail becomes a receipt on the receipt printer and a ticket on the kitchen printer;
 * both printers are sockets on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class SettlementReceiptPrintTest {

    @Test
    public void settlementReceiptAndKitchenTicketArePrinted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ServerSocket receiptPrinter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket kitchenPrinter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AtomicReference<byte[]> receipt = new AtomicReference<>();
            AtomicReference<byte[]> kitchen = new AtomicReference<>();
            Thread r1 = new Thread(() -> receipt.set(readAll(receiptPrinter)));
            Thread r2 = new Thread(() -> kitchen.set(readAll(kitchenPrinter)));
            r1.start();
            r2.start();
            context.getSharedPreferences(PrintersProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PrintersProvider.KEY_PRINTERS, "["
                            + "{\"name\":\"收银台\",\"connectionType\":1,\"address\":\"127.0.0.1\",\"port\":" + receiptPrinter.getLocalPort() + ",\"usages\":1},"
                            + "{\"name\":\"后厨\",\"connectionType\":1,\"address\":\"127.0.0.1\",\"port\":" + kitchenPrinter.getLocalPort() + ",\"usages\":2,\"paperWidth\":80}]")
                    .commit();
            context.getSharedPreferences(ReceiptPrintModel.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(ReceiptPrintModel.KEY_TITLE, "测试小店").commit();

            SettleOrderDetail detail = new SettleOrderDetail();
            detail.billNumber = "20240501001";
            detail.time = new Date();
            detail.tableNumber = "A3";
            detail.operator = "张三";
            HashMap<String, Object> item = new HashMap<>();
            item.put("sProductName", "可乐");
            item.put("nProductQty", "2.0");
            item.put("fPrice", 3.5);
            item.put("fAmount", "7.0");
            item.put("sizeName", "");
            item.put("colorName", "");
            detail.items.add(item);
            detail.amount = 7.0;
            detail.shouldReceive = 7.0;
            detail.actualReceive = 10.0;
            detail.payTypeList.add(new PosActivityPayTypeItem(10001, 10.0, "现金", 0));

            ReceiptPrintModel receiptModel = ReceiptPrintModel.getInstance(context);
            ArrayList<PrintContent> receiptContents = receiptModel.buildContents(detail);
            String text = receiptContents.get(0).getText();
            assertTrue(text, text.contains("测试小店"));
            assertTrue(text, text.contains("找零"));
            assertTrue(text, text.contains("3.00"));
            List<PrintJob> jobs = receiptModel.createJobs(receiptContents);
            assertEquals(1, jobs.size());

            KitchenPrintModel kitchenModel = KitchenPrintModel.getInstance(context);
            String kitchenId = kitchenModel.getPrinters().get(0).getIdentifier();
            assertNull(kitchenModel.buildSettleContents(detail, jobs.get(0).getPrinterInfo().getIdentifier()));
            ArrayList<PrintContent> ticket = kitchenModel.buildSettleContents(detail, kitchenId);
            PrintJob kitchenJob = PrintManager.INSTANCE.getPrinter(kitchenModel.getPrinters().get(0)).createJob(ticket);

            CountDownLatch done = new CountDownLatch(2);
            jobs.get(0).setCallback((j, code) -> done.countDown());
            kitchenJob.setCallback((j, code) -> done.countDown());
            PrintManager.INSTANCE.print(jobs.get(0));
            PrintManager.INSTANCE.print(kitchenJob);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            r1.join(5000);
            r2.join(5000);
            assertEquals(PrintJob.STATUS_SUCCESS, jobs.get(0).getStatus());
            assertEquals(PrintJob.STATUS_SUCCESS, kitchenJob.getStatus());
            assertTrue(new String(receipt.get(), "GB18030").contains("可乐"));
            String kitchenText = new String(kitchen.get(), "GB18030");
            assertTrue(kitchenText, kitchenText.contains("桌号：A3"));
            assertTrue(kitchenText, kitchenText.contains("x2"));
        }
    }

    @Test
    public void heldOrderTicketListsOnlyTheNewGroup() {
        Context context = RuntimeEnvironment.getApplication();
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

    private static byte[] readAll(ServerSocket server) {
        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
