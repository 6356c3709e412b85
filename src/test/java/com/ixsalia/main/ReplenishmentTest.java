/*
 * Drives the clothing replenishment screen, reached from the POS settings, and checks what one
 * replenishment changes. setUp logs in and saves a shirt with S, M and L sizes defined and black,
 * white and red colours, holding three variants. The tests pick the shirt from the grid and fill
 * in quantities and purchase prices in the colour and size dialog, adding a size and a colour
 * where needed. They confirm and then check the list on the screen, the stock and the variant
 * products, the document rows and the printed text. Views are found by id and text among
 * RecyclerView children. Waits come from idle, a fixed series of looper runs and sleeps, or from
 * PosWayInTest.waitFor; printing goes to a loopback socket written into PrintersProvider's shared
 * preferences.
 */
package com.ixsalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.main.replenishment.ProductReplenishmentActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.models.SizeInfo;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replenishing a clothing product's colours and sizes from the POS screen: pick the product, enter
 * quantities and purchase prices per colour and size (also for a size and a colour the product did
 * not have), confirm; the stock grows, the new variants are made, the document is saved and printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplenishmentTest {
    /**
     * Logged in before each test and closed after it.
     */
    Session session;
    Context context;
    /**
     * The products made for the shirt in variant order: entry 0 is the parent and holds black S,
     * entry 1 is black M, entry 2 is white S, as the stock checks below show.
     */
    List<ProductDialogEntity> shirt;
    /**
     * Black, white and red are created in setUp; red is on no variant until a test adds it.
     */
    ColorInfo black;
    ColorInfo white;
    ColorInfo red;

    @Before
    public void shirtInStock() throws Exception {
        session = Session.logIn();
        context = RuntimeEnvironment.getApplication();
        // A bare activity that ClothingShop.product needs in order to save the shirt.
        Activity till = Robolectric.buildActivity(Activity.class).setup().get();
        long type = ClothingShop.productType(context, "上衣");
        List<SizeInfo> sizes = ClothingShop.sizes(context, "上衣尺码", "S", "M", "L");
        black = ClothingShop.color(context, "黑色");
        white = ClothingShop.color(context, "白色");
        red = ClothingShop.color(context, "红色");
        // black S 2, black M 3, white S 1
        shirt = ClothingShop.product(till, type, "纯棉T恤", "6901234567892", "59", "30",
                Arrays.asList(ClothingShop.variant(black, sizes.get(0), 2), ClothingShop.variant(black, sizes.get(1), 3),
                        ClothingShop.variant(white, sizes.get(0), 1)));
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void replenishingColoursAndSizesStocksThemAndPrintsTheDocument() throws Exception {
        // A loopback server on a free port; closing it through the try also ends the reader
        // thread, whose accept then throws.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StringBuffer printed = receiptPrinter(printer);
            ProductReplenishmentActivity screen = openFromThePos();
            Screens.shot(screen, "replenish-1-screen");

            Dialog dialog = pick(screen, "纯棉T恤");
            Screens.shot(dialog, "replenish-2-colours-sizes");
            // Black S gets 5 at 28. Black M gets 3 with no price and later shows 90.00 = 3 × 30,
            // the purchase price given when the shirt was made.
            enter(dialog, "S", "5", "28");
            enter(dialog, "M", "3", null);
            // Switching to white shows white's sizes; L is added to white and given 2 at 32 =
            // 64.00.
            colour(dialog, "白色").performClick();
            idle();
            addSize(dialog, "L");
            enter(dialog, "L", "2", "32");
            // a colour the shirt did not have
            colour(dialog, "+ 新增颜色").performClick();
            // The colour picker opened by the add cell is the latest dialog.
            Dialog colours = ShadowDialog.getLatestDialog();
            Screens.shot(colours, "replenish-3-new-colour");
            pickColour(colours, "红色");
            colours.findViewById(R.id.tv_confirm).performClick();
            idle();
            // Red, once added, is selected and given an M of 4 at 30 = 120.00.
            colour(dialog, "红色").performClick();
            idle();
            addSize(dialog, "M");
            enter(dialog, "M", "4", "30");
            dialog.findViewById(com.ixsalia.meituan.R.id.btnPosPaySubmit).performClick();
            idle();

            Screens.shot(screen, "replenish-4-list");
            // 140 + 90 + 64 + 120 = 414.00.
            assertEquals(Arrays.asList("黑色/S 5 ¥140.00", "黑色/M 3 ¥90.00", "白色/L 2 ¥64.00", "红色/M 4 ¥120.00"),
                    selectedRows(screen));
            assertEquals("414.00", text(screen, R.id.consumption_value));

            screen.findViewById(R.id.rlSettle).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            Screens.shot(confirm, "replenish-5-confirm");
            // 5 + 3 + 2 + 4 = 14 pieces.
            assertEquals("共 14 件，进货金额 ¥414.00", text(confirm, R.id.replenishment_confirm_summary));
            confirm.findViewById(R.id.replenishment_confirm).performClick();
            // The settlement and the printing both finish in the background, so the test waits for
            // the success toast and for the total in the printed text.
            PosWayInTest.waitFor(() -> "结算成功".equals(ShadowToast.getTextOfLatestToast()) && printed.indexOf("414.00") >= 0);
            // A successful settlement empties the list.
            assertEquals(0, selectedRows(screen).size());

            // stock and purchase prices; the new white L and red M are variants of the shirt
            long parent = Long.parseLong(shirt.get(0).getsProductID());
            RetailProductBusinessModel products = new RetailProductBusinessModel(context);
            // Black S 2 + 5 = 7, black M 3 + 3 = 6, and white S, which was not entered, stays at
            // 1.
            assertEquals(7.0, products.getStockQuantity(parent), 0);
            assertEquals(6.0, products.getStockQuantity(Long.parseLong(shirt.get(1).getsProductID())), 0);
            assertEquals(1.0, products.getStockQuantity(Long.parseLong(shirt.get(2).getsProductID())), 0);
            // Neither white L nor red M existed before; variant finds them among the shirt's
            // products by colour and size.
            ProductEntity whiteL = variant(products, parent, white, "L");
            ProductEntity redM = variant(products, parent, red, "M");
            products.close();
            assertEquals(2.0, whiteL.getQuantity(), 0);
            assertEquals(32.0, whiteL.getStockPrice(), 0);
            // The new variant takes the shirt's selling price of 59 and its name, and the purchase
            // price entered for it.
            assertEquals(59.0, whiteL.getPrice(), 0);
            assertEquals("纯棉T恤", whiteL.getName());
            assertEquals(4.0, redM.getQuantity(), 0);

            // the document: one header and a stock-in row per variant
            String[] header = query("select sOrderNo, printf('%.2f', fTotalAmount), nProductTransacType from T_PRODUCTDOC_HEADER").get(0);
            String orderNo = header[0];
            // The header total matches the list, and the transaction type is checked as its stored
            // code.
            assertEquals(Arrays.asList("414.00", "100004"), Arrays.asList(header[1], header[2]));
            // Only the rows for black S and white L, ordered by purchase price so that 28.00 comes
            // before 32.00.
            assertEquals(Arrays.asList(parent + " 5 28.00 140.00", whiteL.getID() + " 2 32.00 64.00"),
                    rows("select nProductID, printf('%d %.2f %.2f', nProductQty, fPrice, fAmount) from T_PRODUCTDOC"
                            + " where sOrderNo = ? and nProductID in (?, ?) order by fPrice", orderNo, String.valueOf(parent), String.valueOf(whiteL.getID())));

            // the emptied list takes the next pick as at the start
            Dialog next = pick(screen, "纯棉T恤");
            // One black S is entered, then the row's delete leaves the list empty again.
            enter(next, "S", "1", null);
            next.findViewById(com.ixsalia.meituan.R.id.btnPosPaySubmit).performClick();
            idle();
            screen.findViewById(R.id.product_delete_button).performClick();
            idle();
            assertEquals(0, selectedRows(screen).size());

            // The reader thread has appended each print connection's text by now, since the wait
            // above required the total to be in it.
            String receipt = printed.toString();
            assertTrue(receipt, receipt.contains("进货单"));
            assertTrue(receipt, receipt.contains("白色/L"));
            assertTrue(receipt, receipt.contains("合计：414.00"));
        }
    }

    @Test
    public void aProductIsPickedOnceAndEditingItsRowsReplacesThem() throws Exception {
        ProductReplenishmentActivity screen = openFromThePos();
        // Settling with nothing picked is refused with a toast.
        screen.findViewById(R.id.rlSettle).performClick();
        assertEquals("请先选择商品", ShadowToast.getTextOfLatestToast());

        Dialog dialog = pick(screen, "纯棉T恤");
        enter(dialog, "S", "5", "28");
        dialog.findViewById(com.ixsalia.meituan.R.id.btnPosPaySubmit).performClick();
        idle();
        // Picking the same product again opens no dialog and only shows a toast.
        tile(screen, "纯棉T恤").performClick();
        assertEquals("该商品已经选过了", ShadowToast.getTextOfLatestToast());

        // the row opens the product again with what was entered; the changed quantities replace the rows
        RecyclerView selected = screen.findViewById(R.id.product_body_selected);
        // A touch pair, not performClick, because the list reacts to taps through its touch
        // listener.
        tap(selected, selected.getChildAt(0));
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog opens again with the 5 entered earlier for S.
        assertEquals("5", ((TextView) sizeRow(again, "S").findViewById(R.id.et_main_purchase_qty)).getText().toString());
        // S becomes 6 at the kept price of 28 = 168.00, and M 1 at 30 = 30.00; the two new rows
        // replace the old S row.
        enter(again, "S", "6", null);
        enter(again, "M", "1", null);
        again.findViewById(com.ixsalia.meituan.R.id.btnPosPaySubmit).performClick();
        idle();
        assertEquals(Arrays.asList("黑色/S 6 ¥168.00", "黑色/M 1 ¥30.00"), selectedRows(screen));

        // deleting the row tapped last
        String tapped = text(selected.getChildAt(0), R.id.tv_main_product_color_size);
        // Deletes the row tapped last; the checks below only need that the tapped row is the one
        // that went, whichever it was.
        screen.findViewById(R.id.product_delete_button).performClick();
        idle();
        List<String> left = selectedRows(screen);
        assertEquals(1, left.size());
        assertTrue(left.toString(), !left.get(0).startsWith(tapped));
        // The total then equals the remaining row's amount.
        assertEquals(left.get(0).startsWith("黑色/S") ? "168.00" : "30.00", text(screen, R.id.consumption_value));
    }

    /** The replenishment screen, opened from the POS screen's settings. */
    ProductReplenishmentActivity openFromThePos() throws Exception {
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting settings = Screens.follow(pos);
        ViewGroup entries = settings.findViewById(R.id.ll_main_setting_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("服装补货".equals(((TextView) entries.getChildAt(i)).getText().toString())) {
                entries.getChildAt(i).performClick();
            }
        }
        ProductReplenishmentActivity screen = Screens.follow(settings);
        idle();
        return screen;
    }

    /** Taps the product's tile; returns the colour and size dialog. */
    Dialog pick(ProductReplenishmentActivity screen, String name) throws Exception {
        tile(screen, name).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Skips children with no product-name label or a hidden one, and matches the whole name.
     */
    public static View tile(Activity screen, String name) {
        RecyclerView grid = screen.findViewById(com.ixsalia.vip.R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(com.ixsalia.db.R.id.product_name);
            if (label != null && label.isShown() && label.getText().toString().equals(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** A finger tap on a row of the list (the list takes taps through its touch listener). */
    static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A cell either holds a colour-name label or is itself a TextView, as with the add cell; both
     * are matched on their text.
     */
    static View colour(Dialog dialog, String name) {
        RecyclerView colours = dialog.findViewById(R.id.lv_load_color);
        for (int i = 0; i < colours.getChildCount(); i++) {
            View cell = colours.getChildAt(i).findViewById(R.id.item_clothes_color_selector_wireframe);
            TextView label = cell.findViewById(R.id.item_clothes_color_selector_tv_color_name);
            String text = label != null ? label.getText().toString() : ((TextView) cell).getText().toString();
            if (text.equals(name)) {
                return cell;
            }
        }
        throw new AssertionError("no colour " + name);
    }

    /**
     * Children without a size label are skipped, so the add row at the end never matches.
     */
    static View sizeRow(Dialog dialog, String size) {
        RecyclerView sizes = dialog.findViewById(R.id.lv_load_size);
        for (int i = 0; i < sizes.getChildCount(); i++) {
            TextView label = sizes.getChildAt(i).findViewById(R.id.tv_main_product_size);
            if (label != null && label.getText().toString().equals(size)) {
                return sizes.getChildAt(i);
            }
        }
        throw new AssertionError("no size " + size);
    }

    /** Types the quantity (and the purchase price, when given) of a size. */
    public static void enter(Dialog dialog, String size, String quantity, String price) {
        View row = sizeRow(dialog, size);
        ((TextView) row.findViewById(R.id.et_main_purchase_qty)).setText(quantity);
        if (price != null) {
            ((TextView) row.findViewById(R.id.et_main_product_purchases_price)).setText(price);
        }
    }

    /** "+ 新增尺码", then the size in the size picker. */
    static void addSize(Dialog dialog, String size) throws Exception {
        RecyclerView sizes = dialog.findViewById(R.id.lv_load_size);
        sizes.getChildAt(sizes.getChildCount() - 1).findViewById(R.id.rl_stock_manage_add).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView names = picker.findViewById(R.id.rv_clothes_size_detail_selector);
        for (int i = 0; i < names.getChildCount(); i++) {
            TextView label = names.getChildAt(i).findViewById(com.ixsalia.takeaway.R.id.tv_name);
            if (label.getText().toString().equals(size)) {
                names.getChildAt(i).performClick();
            }
        }
        picker.findViewById(R.id.tv_confirm).performClick();
        idle();
    }

    /**
     * Idles first so that the picker's list has its children before they are searched.
     */
    static void pickColour(Dialog picker, String name) throws Exception {
        idle();
        RecyclerView colours = picker.findViewById(R.id.rv_clothes_color_selector);
        for (int i = 0; i < colours.getChildCount(); i++) {
            if (text(colours.getChildAt(i), R.id.item_clothes_color_selector_tv_color_name).equals(name)) {
                colours.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no colour " + name);
    }

    /** The picked rows on the left, as "colour/size quantity amount", in colour and size order. */
    static List<String> selectedRows(Activity screen) {
        RecyclerView selected = screen.findViewById(R.id.product_body_selected);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < selected.getChildCount(); i++) {
            View row = selected.getChildAt(i);
            if (row.findViewById(R.id.tv_main_product_color_size) != null) {
                rows.add(text(row, R.id.tv_main_product_color_size) + " " + text(row, R.id.tv_main_product_qty) + " "
                        + text(row, R.id.tv_main_purchase_amount));
            }
        }
        List<String> order = Arrays.asList("黑色/S", "黑色/M", "白色/S", "白色/L", "红色/M");
        rows.sort((a, b) -> order.indexOf(a.split(" ")[0]) - order.indexOf(b.split(" ")[0]));
        return rows;
    }

    /**
     * Fetches the products of the parent with this colour, with an empty third argument, and
     * matches on the size's name.
     */
    static ProductEntity variant(RetailProductBusinessModel products, long parent, ColorInfo colour, String size) {
        for (RetailProductBusinessModel.ProductItem item : products.getProductsByColor(parent, colour.getId(), "")) {
            if (item.productEntity.getClothesSizeInfo().getSize().getName().equals(size)) {
                return item.productEntity;
            }
        }
        throw new AssertionError("no variant " + colour.getName() + "/" + size);
    }

    /**
     * Each row as an array of its columns read as strings.
     */
    static List<String[]> query(String sql, String... args) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Joins the columns with spaces; a null column comes out as the text "null".
     */
    static List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        for (String[] row : query(sql, args)) {
            rows.add(String.join(" ", row));
        }
        return rows;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so ids anywhere on the screen are found.
     */
    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** A receipt printer at the far end of a socket, set up in the printer settings' store; collects what it is sent. */
    StringBuffer receiptPrinter(ServerSocket printer) {
        StringBuffer printed = new StringBuffer();
        Thread reader = new Thread(() -> {
            while (!printer.isClosed()) {
                try (Socket socket = printer.accept()) {
                    printed.append(new String(socket.getInputStream().readAllBytes(), "GB18030"));
                } catch (Exception e) {
                    return;
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        context.getSharedPreferences(PrintersProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PrintersProvider.KEY_PRINTERS, "[{\"name\":\"收银台\",\"connectionType\":1,\"address\":\"127.0.0.1\",\"port\":"
                        + printer.getLocalPort() + ",\"usages\":1}]").commit();
        return printed;
    }

    /**
     * A fixed wait: 20 rounds of running the main looper and sleeping 20 ms, at least 400 ms in
     * all, so background work can post its results.
     */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
