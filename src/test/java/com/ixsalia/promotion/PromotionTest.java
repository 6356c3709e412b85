/*
 * Drives the promotion screens of a logged-in till under Robolectric and checks what they save,
 * list and make the POS screen charge. setUp adds 可乐 at 5 and 雪碧 at 6 before each test. Each test
 * reaches the promotion list through openPromotions and opens the create screen by tapping a type.
 * It fills the form through field and pickProduct and saves with save. RecyclerViews are measured
 * and laid out by hand in layout before click or names reads their children.
 * ShadowLooper.idleMainLooper runs the main thread's queued work after taps, so dialogs and toasts
 * exist when the test looks for them.
 */
package com.ixsalia.promotion;

import static com.ixsalia.main.PosScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.promotion.ui.PromotionCreateActivity;
import com.ixsalia.promotion.ui.PromotionListActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;
import com.ixsalia.ui.container.LayoutLeftTextRightEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Promotions, from 设置 → 其他设置 → 促销活动: a product promotion created for a product and dates,
 * listed while it runs, and applied by the POS screen within its dates and not outside them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PromotionTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        PosScreen.addProduct(1001, "可乐", "5", "20");
        PosScreen.addProduct(1002, "雪碧", "6", "20");
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void productPromotionIsCreatedListedAndAppliedInItsDatesOnly() throws Exception {
        PromotionListActivity list = openPromotions();
        RecyclerView types = list.findViewById(R.id.rcv_promotion_type);
        // Types in adapter order: position 4, 单品促销, is the product promotion the first two tests
        // create, and position 0, 整单打折, is the one the third test creates.
        assertEquals(Arrays.asList("整单打折", "整单满减", "充值赠送", "满额赠", "单品促销"), names(types, R.id.tv_promotion_type_name));

        // 可乐 at 80 % from today on
        click(types, 4);
        PromotionCreateActivity create = Screens.follow(list);
        field(create, R.id.promotion_name).setText("可乐八折");
        pickProduct(create, "可乐");
        field(create, R.id.promotion_discount).setText("80");
        Screens.shot(create, "promotion-create");
        save(create);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved row has promotion type 5 and discount 80, printed by %g without decimals.
        assertEquals(Arrays.asList("可乐八折 5 80"), rows("select sName, nPromotionType, printf('%g', fDiscount) from T_PROMOTION"));
        // The promotion must also reach the session's CloudServer; synced looks for its name in
        // the requests the server received on /api/sync/online.
        PosScreen.waitFor(() -> synced("可乐八折"));

        // 雪碧 at 50 %, but only next month
        click(types, 4);
        create = Screens.follow(list);
        field(create, R.id.promotion_name).setText("雪碧半价");
        pickProduct(create, "雪碧");
        field(create, R.id.promotion_discount).setText("50");
        // The time field opens an option list; item 1 leads to a date dialog, which exists only
        // after the main looper has been idled.
        create.findViewById(R.id.promotion_time).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list)).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Dialog dates = ShadowDialog.getLatestDialog();
        // Calendar and DatePicker both count months from 0, so next.get(MONTH) passes straight to
        // updateDate. Calendar.add rolls the year after December, so a run in month m covers days
        // 1 to 28 of month m + 1, and every month has a 28th.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        ((DatePicker) dates.findViewById(R.id.ui_date_setting_start)).updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), 1);
        ((DatePicker) dates.findViewById(R.id.ui_date_setting_end)).updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), 28);
        dates.findViewById(R.id.ui_date_setting_confirm).performClick();
        ShadowLooper.idleMainLooper();
        save(create);

        // both are listed as running (not ended)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        // The list screen was resumed by hand above so it can reload after the two saves; the wait
        // gives it time to show both.
        RecyclerView running = list.findViewById(R.id.rcv_promotion_list);
        // names reads only laid-out children, so each poll lays the list out again until both
        // running items appear.
        PosScreen.waitFor(() -> names(running, R.id.tv_promotion_ing_name).size() == 2);
        assertEquals(Arrays.asList("可乐八折", "雪碧半价"), names(running, R.id.tv_promotion_ing_name));
        // Asks for a new layout of the content, so the screenshot below shows the reloaded list.
        list.findViewById(android.R.id.content).requestLayout();
        Screens.shot(list, "promotion-list");

        // the POS screen: 可乐 at 4.00, 雪碧 at its price
        PosActivity pos = session.openPos();
        PosScreen.tapProduct(pos, "可乐");
        PosScreen.tapProduct(pos, "雪碧");
        List<String> cart = PosScreen.cart(pos);
        // 可乐 costs 5 × 80 % = 4.00; 雪碧 stays at 6.00 because its promotion only starts next month.
        assertEquals(Arrays.asList("可乐 x1.0 ¥4.00", "雪碧 x1.0 ¥6.00"), cart);
    }

    @Test
    public void bundleTiersMayNotRiseAndTheTillSellsByTheReachedTier() throws Exception {
        PromotionListActivity list = openPromotions();
        click(list.findViewById(R.id.rcv_promotion_type), 4);
        PromotionCreateActivity create = Screens.follow(list);
        field(create, R.id.promotion_name).setText("雪碧多买多折");
        pickProduct(create, "雪碧");
        // 100 is the promotion's own discount field; the bundle dialog opened next sets the
        // per-quantity tiers.
        field(create, R.id.promotion_discount).setText("100");
        create.findViewById(R.id.promotion_bundle).performClick();
        ShadowLooper.idleMainLooper();
        Dialog bundle = ShadowDialog.getLatestDialog();
        ViewGroup tiers = bundle.findViewById(R.id.ll_discount_rule);
        // a header and three tiers of 1, 2 and 3 pieces
        assertEquals(4, tiers.getChildCount());
        // a new tier copies the last one's discount, which must not be empty
        ((EditText) tiers.getChildAt(3).findViewById(R.id.et_discount)).setText("");
        bundle.findViewById(R.id.btn_add_item).performClick();
        // Adding a tier after an empty last discount is refused with a toast; the child count
        // stays 4 and the dialog stays open.
        assertEquals("折扣不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(4, tiers.getChildCount());
        assertTrue(bundle.isShowing());
        ((EditText) tiers.getChildAt(2).findViewById(R.id.et_discount)).setText("90");
        ((EditText) tiers.getChildAt(3).findViewById(R.id.et_discount)).setText("95");
        bundle.findViewById(R.id.tv_confirm).performClick();
        // 90 for two pieces then 95 for three is a rise, so confirming is refused and the dialog
        // stays open; with 85 it closes.
        assertEquals("买得越多折扣不能越高", ShadowToast.getTextOfLatestToast());
        assertTrue(bundle.isShowing());
        ((EditText) tiers.getChildAt(3).findViewById(R.id.et_discount)).setText("85");
        bundle.findViewById(R.id.tv_confirm).performClick();
        assertFalse(bundle.isShowing());
        // The bundle row then lists the confirmed tiers; its text is read with MemberPages.text
        // from the member package.
        assertEquals("买多件折扣 | 1 件 100%，2 件 90%，3 件 85% | ›", com.ixsalia.member.MemberPages.text(create.findViewById(R.id.promotion_bundle)));
        save(create);

        PosActivity pos = session.openPos();
        PosScreen.tapProduct(pos, "雪碧");
        PosScreen.tapProduct(pos, "雪碧");
        PosScreen.tapProduct(pos, "雪碧");
        // Three pieces reach the 3-piece tier, so all three sell at 85 %: 3 × 6 × 0.85 = 15.30.
        assertEquals(Arrays.asList("雪碧 x3.0 ¥15.30"), PosScreen.cart(pos));
    }

    @Test
    public void aListedPromotionThatHasSinceEndedOpensNoEditScreen() throws Exception {
        PromotionListActivity list = openPromotions();
        click(list.findViewById(R.id.rcv_promotion_type), 0);
        PromotionCreateActivity create = Screens.follow(list);
        field(create, R.id.promotion_name).setText("全场九折");
        // Created with only a name and a discount of 90; no product is picked for this type.
        field(create, R.id.promotion_discount).setText("90");
        save(create);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        RecyclerView running = list.findViewById(R.id.rcv_promotion_list);
        PosScreen.waitFor(() -> names(running, R.id.tv_promotion_ing_name).equals(Arrays.asList("全场九折")));

        // it ends while the list still shows it
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().execSQL("update T_PROMOTION set nEndTime = ?",
                new Object[]{System.currentTimeMillis() - 60_000});
        // click counts adapter positions including headers, so the single running promotion is
        // tapped at position 1.
        click(running, 1);
        // The screen this tap starts is already finishing, since the promotion's end time now lies
        // 60 000 ms in the past.
        assertTrue(Screens.follow(list).isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private PromotionListActivity openPromotions() throws Exception {
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llSetting).performClick();
        Activity setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        // Opens the last settings page. Each child of ll_main_setting_entries is then cast to
        // TextView, so a child of another type would throw ClassCastException before the entry is
        // found.
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        ViewGroup entries = setting.findViewById(R.id.ll_main_setting_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("促销活动".contentEquals(((TextView) entries.getChildAt(i)).getText())) {
                entries.getChildAt(i).performClick();
                return Screens.follow(setting);
            }
        }
        // Reached only when no entry on that page carries the text.
        throw new AssertionError("no 促销活动 entry");
    }

    private boolean synced(String name) {
        for (CloudServer.Received sync : session.server.received("/api/sync/online")) {
            // The match is on the text of the params, e.g. for 可乐八折 it looks for "sName":"可乐八折";
            // any received request that matches is enough.
            if (sync.params.toString().contains("\"sName\":\"" + name + "\"")) {
                return true;
            }
        }
        return false;
    }

    private static EditText field(Activity activity, int id) {
        // The form's fields are LayoutLeftTextRightEditText rows, and text goes into their inner
        // EditText.
        return ((LayoutLeftTextRightEditText) activity.findViewById(id)).getEditText();
    }

    private static void save(Activity activity) {
        // The title bar's right text is the save button; idling the main looper lets the work
        // queued by the tap run before the test reads the toast or the tables.
        activity.findViewById(R.id.title_right_text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickProduct(Activity create, String name) {
        create.findViewById(R.id.promotion_product).performClick();
        ListView products = ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list);
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            // Items are compared with equals against the name, so the adapter must hold the
            // product names as strings; if none matches, the test fails with an AssertionError.
            if (name.equals(products.getAdapter().getItem(i))) {
                products.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no product " + name);
    }

    private static void layout(RecyclerView recycler) {
        // Exactly 1200 px wide and at most 2000 px tall; only items that fit that height become
        // children, so click and names never see an item past it.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1200, recycler.getMeasuredHeight());
    }

    /** Taps the item at an adapter position (headers count). */
    private static void click(RecyclerView recycler, int position) {
        layout(recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Compares each child's adapter position rather than its child index, since the two
            // need not match.
            if (recycler.getChildAdapterPosition(recycler.getChildAt(i)) == position) {
                recycler.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + position);
    }

    /** The texts of one view in each item that has it. */
    private static List<String> names(RecyclerView recycler, int id) {
        layout(recycler);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView text = recycler.getChildAt(i).findViewById(id);
            // Items without the view are skipped, so the list can hold fewer names than there are
            // children.
            if (text != null) {
                names.add(text.getText().toString());
            }
        }
        return names;
    }
}
