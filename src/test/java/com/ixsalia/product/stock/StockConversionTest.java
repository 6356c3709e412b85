/*
 * Tests pairing a big package product with its small package product, here a case and a single
 * bottle. The test opens the add dialog and is refused three times: when saving with no big
 * product picked, when the conversion quantity is 1, and when the same two products are paired the
 * other way round. The one accepted pairing appears in the list and is stored on the big product's
 * row. pick starts the product list for a result, builds that activity by hand, taps the product
 * and feeds the result back to the screen. save types the quantity and presses save without
 * waiting.
 */
package com.ixsalia.product.stock;

import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.main.PosScreen;
import com.ixsalia.product.StockAutomaticConversionActivity;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Stock automatic conversion from the POS screen's settings: a big package product paired with its
 * small package product, both picked from the product list, with how many small ones a big one holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockConversionTest {
    Session session;

    @Before
    public void shop() throws Exception {
        session = Session.logIn();
        PosScreen.addProduct(1001, "可乐整箱", "60", "2");
        PosScreen.addProduct(1002, "可乐单瓶", "3", "5");
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void aBigPackageIsPairedWithItsSmallOnesAndTheOppositePairRefused() throws Exception {
        StockAutomaticConversionActivity screen = StockScreens.open(session, "库存自动转换");
        // The no-data view shows while no pairing exists.
        waitFor(() -> screen.findViewById(com.ixsalia.takeaway.R.id.no_data).isShown());

        screen.findViewById(R.id.btn_add_automatic_conversion).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving before any product is picked is refused, and a toast asks for the big package
        // product.
        dialog.findViewById(com.ixsalia.meituan.R.id.btn_save).performClick();
        assertEquals("请选择大包装商品", ShadowToast.getTextOfLatestToast());
        pick(screen, dialog, R.id.ll_product_barcode, "可乐整箱");
        pick(screen, dialog, R.id.rl_product, "可乐单瓶");
        // A quantity of 1 is refused; it must be more than 1.
        save(dialog, "1");
        assertEquals("转换数量须大于 1", ShadowToast.getTextOfLatestToast());
        save(dialog, "24");
        waitFor(() -> !dialog.isShowing());
        RecyclerView list = screen.findViewById(R.id.lv_right);
        // The adapter holds two items, and the new pairing is its second child.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("可乐整箱|可乐单瓶|24|", text(list.getChildAt(1)));
        // The pairing is stored on the big product's row: 1001's nSpareField5 holds 1002 and
        // fSpareField2 holds 24.
        assertEquals(Arrays.asList("1001 1002 24"), rows("select _id, nSpareField5, printf('%g', fSpareField2) from T_PRODUCT where nSpareField5 <> 0"));
        Screens.shot(screen, "stock-conversion");

        // the small package cannot hold the big one
        screen.findViewById(R.id.btn_add_automatic_conversion).performClick();
        Dialog opposite = ShadowDialog.getLatestDialog();
        pick(screen, opposite, R.id.ll_product_barcode, "可乐单瓶");
        pick(screen, opposite, R.id.rl_product, "可乐整箱");
        // The reverse of an existing pairing is refused whatever the quantity.
        save(opposite, "2");
        waitFor(() -> "这两个商品已反向配对过，不能再配对".equals(ShadowToast.getTextOfLatestToast()));
        // Still only the first pairing is stored.
        assertEquals(Arrays.asList("1001 1002"), rows("select _id, nSpareField5 from T_PRODUCT where nSpareField5 <> 0"));
    }

    /** Taps the dialog's product row and picks the product in the product list it opens. */
    static void pick(Activity screen, Dialog dialog, int row, String name) throws Exception {
        // Tapping the row starts the product list for a result, which Robolectric records without
        // running it.
        dialog.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        // The list activity is built from the recorded intent so that its result can be produced.
        RetailProductList products = Robolectric.buildActivity(RetailProductList.class, request.intent).setup().get();
        ListView view = products.findViewById(R.id.lv_product);
        // Waits for the asynchronous product load before searching the rows.
        waitFor(() -> view.getAdapter().getCount() > 0);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View item = view.getAdapter().getView(i, null, view);
            // The row must contain name + "|" and have a bg view; rows without one are skipped.
            if (text(item).contains(name + "|") && item.findViewById(R.id.bg) != null) {
                // Tapping bg picks the product and sets the list's result intent.
                item.findViewById(R.id.bg).performClick();
                break;
            }
        }
        // Delivers the list's result to the screen as if the list had returned.
        Shadows.shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(products).getResultIntent());
        // The big product's row shows its pick in tv_big_product; any other row uses
        // tv_small_product.
        int shown = row == R.id.ll_product_barcode ? R.id.tv_big_product : R.id.tv_small_product;
        waitFor(() -> name.equals(((TextView) dialog.findViewById(shown)).getText().toString()));
    }

    /**
     * Does not wait; callers check a toast or the dialog's state afterwards.
     */
    static void save(Dialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.et_change_num)).setText(number);
        dialog.findViewById(com.ixsalia.meituan.R.id.btn_save).performClick();
    }
}
