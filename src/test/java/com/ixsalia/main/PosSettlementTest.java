package com.ixsalia.main;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.product.models.RetailProductBusinessModel;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosSettlementTest {
    Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void explore() throws Exception {
        ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AtomicReference<byte[]> receipt = new AtomicReference<>();
        Thread reader = new Thread(() -> receipt.set(readAll(printer)));
        reader.start();
        PrintersProvider.getInstance(RuntimeEnvironment.getApplication()).addPrinter(
                new PrinterInfo("收银台", PrinterInfo.CONNECTION_NET, "127.0.0.1", printer.getLocalPort(), PrinterInfo.USAGE_RECEIPT));
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        System.out.println("add: " + model.addProduct(new ProductDialogEntity.Builder().productId("1001").productName("可乐").barcode("6901234567890")
                .price("3.5").qty("20").costPrice("2").stockPrice("2").type2("500000").isStockManage2(true).build()));
        PosActivity pos = session.openPos();
        idle(2000);
        RecyclerView rv = pos.findViewById(com.ixsalia.vip.R.id.recyclerView);
        System.out.println("grid items: " + rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 500);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            System.out.println("child " + i + " " + text(c));
        }
        for (int i = 0; i < rv.getChildCount(); i++) if (text(rv.getChildAt(i)).contains("可乐")) rv.getChildAt(i).performClick();
        idle(500);
        System.out.println("cart: " + ((android.widget.ListView) pos.findViewById(R.id.product_body_selected)).getAdapter().getCount() + " toast " + ShadowToast.getTextOfLatestToast());
        Screens.shot(pos, "explore-cart");
        pos.findViewById(R.id.rlSettle).performClick();
        idle(1000);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + d + " " + (d == null ? "" : d.isShowing()));
        Screens.shot(d, "explore-settle");
        dump(d.getWindow().getDecorView(), "");
        android.view.ViewGroup payTypes = d.findViewById(R.id.settlement_pay_types);
        ((android.widget.EditText) payTypes.getChildAt(0).findViewById(R.id.pay_type_amount)).setText("10");
        System.out.println("paid " + ((TextView) d.findViewById(R.id.settlement_paid)).getText() + " change " + ((TextView) d.findViewById(R.id.settlement_change)).getText());
        Screens.shot(d, "explore-settle");
        d.findViewById(R.id.settlement_confirm).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (d.isShowing() && System.currentTimeMillis() < end) idle(100);
        idle(1500);
        System.out.println("dialog showing after: " + d.isShowing());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Screens.shot(pos, "explore-after");
        dump(pos.findViewById(R.id.bottom_operation_left), "");
        long now = android.os.SystemClock.uptimeMillis();
        pos.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 600, 400, 0));
        idle(500);
        System.out.println("cart after touch: " + ((android.widget.ListView) pos.findViewById(R.id.product_body_selected)).getAdapter().getCount());
        Screens.shot(pos, "explore-cleared");
        for (String t : new String[]{"T_PRODUCTDOC_HEADER", "T_PRODUCTDOC", "T_PRODUCTDOC_EXT1", "T_ACCOUNTDOC", "T_PRODUCT"}) {
            rows(t);
        }
        reader.join(30000);
        System.out.println("printer: " + (receipt.get() == null ? null : new String(receipt.get(), "GB18030")));
        for (Object r : session.server.received()) System.out.println("server: " + r);
    }


    void tapProduct(PosActivity pos, String name) throws Exception {
        RecyclerView rv = pos.findViewById(com.ixsalia.vip.R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 500);
        for (int i = 0; i < rv.getChildCount(); i++) if (text(rv.getChildAt(i)).contains(name)) rv.getChildAt(i).performClick();
        idle(300);
    }

    @Test
    public void exploreHold() throws Exception {
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        model.addProduct(new ProductDialogEntity.Builder().productId("1001").productName("可乐").barcode("6901234567890")
                .price("3.5").qty("20").costPrice("2").stockPrice("2").type2("500000").isStockManage2(true).build());
        model.addProduct(new ProductDialogEntity.Builder().productId("1002").productName("薯片").barcode("6901234567891")
                .price("6").qty("10").costPrice("3").stockPrice("3").type2("500000").isStockManage2(true).build());
        PosActivity pos = session.openPos();
        idle(1500);
        tapProduct(pos, "可乐");
        tapProduct(pos, "可乐");
        android.widget.ListView cart = pos.findViewById(R.id.product_body_selected);
        System.out.println("cart count " + cart.getAdapter().getCount() + " footers " + cart.getFooterViewsCount());
        Screens.shot(pos, "hold-cart");
        View hold = pos.findViewById(R.id.pending_order_button);
        System.out.println("hold button " + hold);
        hold.performClick();
        idle(300);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        dump(nameDialog.getWindow().getDecorView(), "");
        ((android.widget.EditText) nameDialog.findViewById(com.ixsalia.vip.R.id.number)).setText("王先生");
        nameDialog.findViewById(com.ixsalia.db.R.id.sure).performClick();
        idle(1000);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " cart " + cart.getAdapter().getCount());
        rowsOf("T_ORDER", "sOrderNo, sOrderName, nOrderID, sProductName, nProductQty, fPrice, fAmount, sIsActive");
        View take = pos.findViewById(R.id.take_orders_button);
        System.out.println("take visible " + (take.getVisibility() == View.VISIBLE) + " " + text(take));
        take.performClick();
        idle(500);
        Dialog list = ShadowDialog.getLatestDialog();
        Screens.shot(list, "hold-list");
        dump(list.getWindow().getDecorView(), "");
        android.widget.ListView lv = list.findViewById(R.id.lv_hold_orders);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        list.findViewById(R.id.btn_hold_take).performClick();
        idle(800);
        System.out.println("after take cart " + cart.getAdapter().getCount() + " footers " + cart.getFooterViewsCount());
        Screens.shot(pos, "hold-taken");
        tapProduct(pos, "薯片");
        System.out.println("after add cart " + cart.getAdapter().getCount());
        dump(pos.findViewById(R.id.product_body_selected), "");
        View again = pos.findViewById(R.id.ll_add_dish_complete);
        if (again == null || !again.isShown()) again = pos.findViewById(R.id.pending_order_button);
        System.out.println("re-hold via " + again);
        again.performClick();
        idle(1000);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " cart " + cart.getAdapter().getCount());
        rowsOf("T_ORDER", "sOrderNo, sOrderName, nOrderID, sProductName, nProductQty, fPrice, fAmount, sIsActive");
        take.performClick();
        idle(500);
        list = ShadowDialog.getLatestDialog();
        dump(list.getWindow().getDecorView(), "");
        lv = list.findViewById(R.id.lv_hold_orders);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        list.findViewById(R.id.btn_hold_settle).performClick();
        idle(800);
        System.out.println("settle cart " + cart.getAdapter().getCount());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("latest " + d + " " + d.isShowing());
        if (!(d instanceof SettlementDialog) || !d.isShowing()) {
            pos.findViewById(R.id.rlSettle).performClick();
            idle(800);
            d = ShadowDialog.getLatestDialog();
        }
        System.out.println("receivable " + ((TextView) d.findViewById(R.id.settlement_receivable)).getText());
        d.findViewById(R.id.settlement_confirm).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (d.isShowing() && System.currentTimeMillis() < end) idle(100);
        idle(1000);
        rowsOf("T_ORDER", "sOrderNo, sOrderName, nOrderID, sProductName, nProductQty, fPrice, fAmount, sIsActive");
        rowsOf("T_PRODUCTDOC", "sOrderNo, sProductName, nProductQty, fAmount");
        System.out.println("take visible " + (take.getVisibility() == View.VISIBLE));
    }


    Dialog settle(PosActivity pos, String cash) throws Exception {
        pos.findViewById(R.id.rlSettle).performClick();
        idle(500);
        Dialog d = ShadowDialog.getLatestDialog();
        if (cash != null) {
            android.view.ViewGroup payTypes = d.findViewById(R.id.settlement_pay_types);
            ((android.widget.EditText) payTypes.getChildAt(0).findViewById(R.id.pay_type_amount)).setText(cash);
        }
        d.findViewById(R.id.settlement_confirm).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (d.isShowing() && System.currentTimeMillis() < end) idle(100);
        idle(500);
        return d;
    }

    @Test
    public void exploreReturn() throws Exception {
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        model.addProduct(new ProductDialogEntity.Builder().productId("1001").productName("可乐").barcode("6901234567890")
                .price("3.5").qty("20").costPrice("2").stockPrice("2").type2("500000").isStockManage2(true).build());
        PosActivity pos = session.openPos();
        idle(1500);
        tapProduct(pos, "可乐");
        tapProduct(pos, "可乐");
        settle(pos, null);
        rowsOf("T_PRODUCTDOC_HEADER", "sOrderNo, nProductTransacType, fAmount, fReceived, sFlowNo, sText");
        rowsOf("T_PRODUCT", "_id, nStockQty");
        pos.findViewById(R.id.llMore).performClick();
        idle(300);
        Dialog more = ShadowDialog.getLatestDialog();
        System.out.println("more " + more);
        more.findViewById(R.id.ll_pos_navigation_bar_sale_return).performClick();
        idle(300);
        android.app.Activity report = Screens.follow(pos);
        idle(1000);
        dump(report.getWindow().getDecorView(), "");
        android.widget.ListView lv = findList(report.getWindow().getDecorView());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        idle(300);
        android.app.Activity details = Screens.follow(report);
        idle(1500);
        Screens.shot(details, "return-details");
        dump(details.getWindow().getDecorView(), "");
        details.findViewById(R.id.btnFullReturn).performClick();
        idle(1500);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " " + (d == null ? "" : d.isShowing()) + " toast " + ShadowToast.getTextOfLatestToast());
        if (d != null) { Screens.shot(d, "return-dialog"); dump(d.getWindow().getDecorView(), ""); }
    }

    static android.widget.ListView findList(View v) {
        if (v instanceof android.widget.ListView && v.isShown()) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.widget.ListView l = findList(g.getChildAt(i)); if (l != null) return l; }
        }
        return null;
    }

    static void rowsOf(String table, String columns) {
        try (Cursor c = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery("SELECT " + columns + " FROM " + table, null)) {
            System.out.println("== " + table + " " + c.getCount());
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                System.out.println("  " + b);
            }
        }
    }

    static void rows(String table) {
        try (Cursor c = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery("SELECT * FROM " + table, null)) {
            System.out.println("== " + table + " " + c.getCount());
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) if (!c.isNull(i)) b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                System.out.println("  " + b);
            }
        }
    }

    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
    }

    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) b.append(text(g.getChildAt(i))).append('|');
        }
        return b.toString();
    }

    static void dump(View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
        if (v.getVisibility() == View.VISIBLE) System.out.println(indent + v.getClass().getSimpleName() + " " + id + t);
        if (v instanceof android.view.ViewGroup && v.getVisibility() == View.VISIBLE) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + " ");
        }
    }

    private static byte[] readAll(ServerSocket server) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            server.setSoTimeout(25000);
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    System.out.println("printer connection");
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    System.out.println("printer connection closed, total " + out.size());
                }
            }
        } catch (Exception e) {
            System.out.println("printer reader: " + e);
        }
        return out.toByteArray();
    }
}
