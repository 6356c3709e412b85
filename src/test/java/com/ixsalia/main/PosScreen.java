package com.ixsalia.main;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: what a cashier does on the POS screen, and what the tests read back. */
public final class PosScreen {
    private PosScreen() {
    }

    /** A product of the "all" type, saved through the product model as the product editor does. */
    public static void addProduct(long id, String name, String price, String stock) {
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        if (!model.addProduct(new ProductDialogEntity.Builder().productId(String.valueOf(id)).productName(name)
                .barcode("69" + id).price(price).qty(stock).costPrice("1").stockPrice("1").type("500000")
                .isStockManage(true).build())) {
            throw new AssertionError(model.getErrorMessage());
        }
    }

    /** Sells one of the product for cash on the POS screen; returns when the order is saved and synced. */
    public static void sell(PosActivity pos, String name, String cash) throws InterruptedException {
        // the cashier's next touch clears the last sale from the screen
        long now = SystemClock.uptimeMillis();
        pos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0));
        PosScreen.tapProduct(pos, name);
        SettlementDialog dialog = PosScreen.openSettlement(pos);
        PosScreen.pay(dialog, "现金", cash);
        PosScreen.confirm(dialog);
    }

    /** Taps the product's tile in the product grid. */
    public static void tapProduct(PosActivity pos, String name) throws InterruptedException {
        RecyclerView grid = pos.findViewById(com.ixsalia.vip.R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() > 1);
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 500);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i)).startsWith(name)) {
                grid.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The cart's lines as "name xQty amount". */
    public static List<String> cart(PosActivity pos) {
        ListView list = pos.findViewById(R.id.product_body_selected);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.ixsalia.entity.PosActivityProductEntity) {
                View row = list.getAdapter().getView(i, null, list);
                lines.add(((TextView) row.findViewById(R.id.product_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.product_quantity)).getText() + " "
                        + ((TextView) row.findViewById(R.id.product_amount)).getText());
            }
        }
        return lines;
    }

    /** Presses 结算 and returns the settlement dialog. */
    public static SettlementDialog openSettlement(PosActivity pos) {
        pos.findViewById(R.id.rlSettle).performClick();
        ShadowLooper.idleMainLooper();
        return (SettlementDialog) ShadowDialog.getLatestDialog();
    }

    /** Types an amount into the settlement dialog's pay type row (e.g. "现金"). */
    public static void pay(Dialog settlement, String payType, String amount) {
        ViewGroup rows = settlement.findViewById(R.id.settlement_pay_types);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (payType.contentEquals(((TextView) row.findViewById(R.id.pay_type_name)).getText())) {
                ((EditText) row.findViewById(R.id.pay_type_amount)).setText(amount);
                return;
            }
        }
        throw new AssertionError("no pay type " + payType);
    }

    /** Presses 确认收款 and waits until the order is saved and the dialog closes. */
    public static void confirm(Dialog settlement) throws InterruptedException {
        settlement.findViewById(R.id.settlement_confirm).performClick();
        waitFor(() -> !settlement.isShowing());
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** All texts under a view, joined by "|". */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i))).append('|');
            }
        }
        return text.toString();
    }

    /** Rows of a query, each as its columns joined by " ". */
    public static List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Lets the main looper run while background work goes on (a settlement waits 1-10 s for an unpaid shop). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A network printer's far end: a socket on the loopback address that keeps the bytes of every
     * connection; set up in the printer store like a printer added in the printer settings.
     */
    public static final class Printer implements AutoCloseable {
        private final ServerSocket socket;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        public Printer(String name, int usage) throws IOException {
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread reader = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket connection = socket.accept(); InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            synchronized (received) {
                                received.write(buffer, 0, n);
                            }
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            PrintersProvider.getInstance(RuntimeEnvironment.getApplication()).addPrinter(
                    new PrinterInfo(name, PrinterInfo.CONNECTION_NET, "127.0.0.1", socket.getLocalPort(), usage));
        }

        /** The port it listens on (127.0.0.1). */
        public int port() {
            return socket.getLocalPort();
        }

        /** What the printer received so far. */
        public byte[] bytes() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        /** What the printer received so far, as its GB18030 text. */
        public String text() {
            synchronized (received) {
                return new String(received.toByteArray(), Charset.forName("GB18030"));
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
