/*
 * Robolectric tests drive a logged-in POS activity through its product grid, search box, query
 * panel, search dialogs and no-barcode keypad, then check what lands in the cart. setUp creates
 * two product types and 21 products through the same DAO and presenter the editing screens use,
 * opens POS and waits for the grid to load. Each test acts through the private helpers at the end,
 * which click views, imitate a scanner typing a code and pressing Enter, and read grid tiles and
 * cart lines back as strings. Nearly every action is followed by idling the main looper, so posted
 * UI work runs before the assertions. Three tests drive PosMainProductAdapter directly and count
 * the notifications a registered observer receives.
 */
package com.ixsalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.product.ui.ProductActionPresenter;
import com.ixsalia.product.ui2.ProductCreateListener;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * On the POS screen: the product grid (types, pages, the paused-sale mark)
 * and product search (search box, query panel, search dialogs, no-barcode product), each ending
 * with the product in the cart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PosGridSearchTest {
    /**
     * Created by logging in during setUp and closed in tearDown, so each test starts from its own
     * session.
     */
    private Session session;
    /**
     * The POS activity opened from the session; every UI helper below reads its views.
     */
    private PosActivity pos;
    /**
     * The product grid whose attached children visibleTiles reads; its id comes from another
     * module's R class.
     */
    private RecyclerView grid;
    /**
     * The bottom search box that scan() fills and that the keypad writes the no-barcode price
     * into.
     */
    private EditText searchBox;

    @Before
    public void setUp() throws Exception {
        // 下拉框像在设备上一样在布局时才通知选中（Robolectric 默认在 setSelection 里立即通知）
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Logging in comes first; the DAO, the presenter and the POS screen below are all created
        // after it.
        session = Session.logIn();
        // 分类经分类对话框保存所用的 DAO 建立，商品经商品编辑界面保存所用的 presenter 建立
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        // Built on a plain Activity, because only a Context is needed to reach the database the
        // POS screen later reads.
        ProductTypeDao types = new ProductTypeDao(editor);
        // createType returns true on success; the codes 1001 and 1002 are what saveProduct's last
        // argument refers to.
        assertTrue(types.createType("饮料", "", "0", "1001", "", 0));
        assertTrue(types.createType("零食", "", "0", "1002", "", 0));
        types.close();
        // Filled by the success callback, so the size check after the loop proves all 21 saves
        // reported success, not just that no exception was thrown.
        List<String> created = new ArrayList<>();
        ProductActionPresenter presenter = new ProductActionPresenter(editor, new ProductCreateListener() {
            @Override
            public void onCreateProductSuccess(ProductEntity productEntity) {
                created.add(productEntity.name);
            }

            @Override
            public void onAfterCreateBarcodeScaleAttribute(ProductDialogEntity entity) {
            }
        });
        // Ids run 1700000000001 to 1700000000020, and "%02d" pads the barcodes: for i = 5 the
        // barcode is "6900000000005", which the pause test later looks up.
        for (int i = 1; i <= 20; i++) {
            saveProduct(presenter, 1700000000000L + i, "可乐" + i, String.format("69000000000%02d", i), "3.5", "1001");
        }
        // The only product of type 1002, so it is the single product tile under "零食".
        saveProduct(presenter, 1700000000100L, "薯片", "6911111111111", "6", "1002");
        assertEquals(21, created.size());

        pos = session.openPos();
        grid = pos.findViewById(com.ixsalia.vip.R.id.recyclerView);
        searchBox = pos.findViewById(R.id.et_search_product_bottom);
        // Waits for at least two adapter items, because loading runs asynchronously and the grid
        // is still empty right after opening.
        waitFor(() -> grid.getAdapter().getItemCount() > 1);
    }

    @After
    public void tearDown() {
        session.close();
        // Clearing the property set in setUp stops the real spinner behaviour from carrying over
        // into other tests in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Saves one product with stock 10 and cost and stock price 2, the way the edit screen would;
     * the explicit id from sProductID keeps ids distinct and predictable.
     */
    private static void saveProduct(ProductActionPresenter presenter, long id, String name, String barcode, String price, String type) {
        ProductDialogEntity entity = new ProductDialogEntity.Builder().productName(name).barcode(barcode).price(price)
                .qty("10").type(type).costPrice("2").stockPrice("2").vipPrice("").clothesSizeInfos(new ArrayList<>()).build();
        entity.sProductID(String.valueOf(id));
        presenter.saveProductWithFlag(false, entity);
    }

    // region 任务 1：商品格

    @Test
    public void gridShowsTypesAndPagesAndTappedProductGoesToCart() throws Exception {
        // The type bar lists "全部" first and then the two created types in creation order.
        assertEquals(Arrays.asList("全部", "饮料", "零食"), texts(pos.findViewById(R.id.producttype_body)));
        // "全部"：新建商品格和 21 个商品，每页 4x4，按行排列
        assertEquals(Arrays.asList("+", "可乐1", "可乐2", "可乐3", "可乐4", "可乐5", "可乐6", "可乐7",
                "可乐8", "可乐9", "可乐10", "可乐11", "可乐12", "可乐13", "可乐14", "可乐15"), visibleTiles());
        Screens.shot(pos, "pos-grid");

        // Page 2 holds the remaining 6 products: 21 products minus the 15 that share page 1 with
        // the "+" cell.
        click(findText(pos.findViewById(R.id.page_num), "2"));
        assertEquals(Arrays.asList("可乐16", "可乐17", "可乐18", "可乐19", "可乐20", "薯片"), visibleTiles());
        click(pos.findViewById(com.ixsalia.infrastructure.R.id.iv_num_next));
        // Pressing next on the last page only shows a toast and leaves the page unchanged.
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());

        click(findText(pos.findViewById(R.id.producttype_body), "零食"));
        // Under "零食" the adapter still holds a full page of 16 entries, although only "+" and one
        // product show as tiles; the rest are blank padding that visibleTiles skips.
        waitFor(() -> grid.getAdapter().getItemCount() == 16);
        assertEquals(Arrays.asList("+", "薯片"), visibleTiles());
        // With a single page there is no page-2 button, so findText returns null.
        assertNull(findText(pos.findViewById(R.id.page_num), "2"));

        click(tile("薯片"));
        // Cart lines follow cart()'s format of name, rounded quantity and sale price.
        assertEquals(Arrays.asList("薯片 x1 ¥6.0"), cart());
    }

    @Test
    public void pausedProductIsMarkedAndKeptOutOfCartUntilRestored() throws Exception {
        // 长按商品，在操作菜单中暂停售卖
        assertTrue(tile("可乐5").performLongClick());
        // Idling lets the long-press action menu dialog open before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "暂停售卖");
        waitFor(() -> visibleTiles().contains("可乐5[暂停售卖]"));
        // The pause is written to the database, not just shown on the tile.
        assertEquals(RetailProductBusinessModel.STATUS_SOLD_OUT, storedStatus("6900000000005"));

        // 点暂停售卖的商品只提示，不加入购物车；在提示中恢复售卖
        click(tile("可乐5"));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNotNull(findText(tip.getWindow().getDecorView(), "该商品已暂停售卖，恢复售卖后才能加入购物车。"));
        // Tapping a paused product opens only the tip dialog; the cart stays empty.
        assertEquals(new ArrayList<>(), cart());
        click(findText(tip.getWindow().getDecorView(), "恢复售卖"));
        waitFor(() -> visibleTiles().contains("可乐5"));
        // Restoring from the tip writes the on-sale status back to the stored product.
        assertEquals(RetailProductBusinessModel.STATUS_ON_SALE, storedStatus("6900000000005"));

        click(tile("可乐5"));
        assertEquals(Arrays.asList("可乐5 x1 ¥3.5"), cart());
    }

    @Test
    public void productIsDeletedFromTheGridOnlyAfterConfirming() throws Exception {
        // 长按商品，在操作菜单中删除：先问一次，取消时商品留下
        assertTrue(tile("可乐6").performLongClick());
        ShadowLooper.idleMainLooper();
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The first pass confirms a prompt appears and that cancelling leaves the tile in place.
        assertNotNull(findText(confirm.getWindow().getDecorView(), pos.getString(R.string.product_delete_confirm)));
        click(findText(confirm.getWindow().getDecorView(), "取消"));
        assertTrue(visibleTiles().contains("可乐6"));

        assertTrue(tile("可乐6").performLongClick());
        ShadowLooper.idleMainLooper();
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        confirm = ShadowDialog.getLatestDialog();
        // The confirm button label is taken from another module's string resource and looked up by
        // its text.
        click(findText(confirm.getWindow().getDecorView(), pos.getString(com.ixsalia.vip.R.string.promotion_delete)));
        waitFor(() -> !visibleTiles().contains("可乐6"));
        RetailProductBusinessModel model = new RetailProductBusinessModel(pos);
        // After confirming, a barcode query returns an empty list, so the row is gone from the
        // database as well as the grid.
        assertTrue(model.queryByBarcode("6900000000006", 1, 0, false).isEmpty());
        model.close();
    }

    @Test
    public void removingTheGridsTailReportsAsManyCellsAsItRemoves() {
        // Five blank cells in a 4x4 grid; removeDataFrom(2) keeps positions 0 and 1.
        PosMainProductAdapter adapter = new PosMainProductAdapter(blankCells(5));
        adapter.setGridSize(4, 4);
        int[] removed = new int[1];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Removed counts are summed, so the check holds whether the adapter reports one
                // range of 3 or several smaller ones.
                removed[0] += itemCount;
            }
        });
        adapter.removeDataFrom(2);
        assertEquals(2, adapter.getData().size());
        assertEquals(3, removed[0]);
    }

    @Test
    public void replacingARangeReportsTheRemovedCellsWhereTheyWere() {
        // Sixteen cells, one full 4x4 page, replaced over positions 0 to 15 by a single cell.
        PosMainProductAdapter adapter = new PosMainProductAdapter(blankCells(16));
        adapter.setGridSize(4, 4);
        List<Integer> removedFrom = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removedFrom.add(positionStart);
            }
        });
        adapter.replaceRange(blankCells(1), 0, 15);
        // Exactly one removal is reported, starting at 1, the position just after the cell that
        // was kept.
        assertEquals(Arrays.asList(1), removedFrom);
    }

    @Test
    public void removingACellOnTheSecondPageReportsThatPageAndTheBlankAddedAtTheEnd() {
        // Thirty-two cells make two 4x4 pages; position 20 lies on the second page, which spans
        // positions 16 to 31.
        PosMainProductAdapter adapter = new PosMainProductAdapter(blankCells(32));
        adapter.setGridSize(4, 4);
        int[] changedEnd = new int[1];
        int[] inserted = new int[1];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Keeps the furthest end of any changed range, so the check below shows changes
                // reached the last position, 31.
                changedEnd[0] = Math.max(changedEnd[0], positionStart + itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        adapter.removeItem(20, true);
        // The size stays 32, because removing a cell adds one blank at the end, reported as a
        // single insert.
        assertEquals(32, adapter.getData().size());
        assertEquals(32, changedEnd[0]);
        assertEquals(1, inserted[0]);
    }

    private static List<ProductMultiItem> blankCells(int count) {
        List<ProductMultiItem> cells = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Blank cells carry view type 0 and a product with no name or barcode; only counts and
            // notifications matter in these tests.
            cells.add(new ProductMultiItem(0, new ProductEntity(0L, null, null, 0, 0L)));
        }
        return cells;
    }

    @Test
    public void productSavedWhileAwayShowsInItsTypeWhenPosReturns() throws Exception {
        click(findText(pos.findViewById(R.id.producttype_body), "零食"));
        waitFor(() -> visibleTiles().equals(Arrays.asList("+", "薯片")));
        // 收银界面退到后台时，另一个界面保存了新商品
        android.app.Instrumentation instrumentation = new android.app.Instrumentation();
        // Pausing and stopping through Instrumentation imitates leaving the POS screen for another
        // one.
        instrumentation.callActivityOnPause(pos);
        instrumentation.callActivityOnStop(pos);
        // Saved through a new presenter with a no-op listener while POS is stopped, as another
        // screen would save it.
        saveProduct(new ProductActionPresenter(pos, new ProductCreateListener() {
            @Override
            public void onCreateProductSuccess(ProductEntity productEntity) {
            }

            @Override
            public void onAfterCreateBarcodeScaleAttribute(ProductDialogEntity entity) {
            }
        }), 1700000000200L, "瓜子", "6922222222222", "8", "1002");
        // Runs any main-thread work posted by the save before POS comes back.
        ShadowLooper.idleMainLooper();
        instrumentation.callActivityOnRestart(pos);
        instrumentation.callActivityOnStart(pos);
        instrumentation.callActivityOnResume(pos);
        // On resume the "零食" grid reloads and shows the new product after the existing one.
        waitFor(() -> visibleTiles().equals(Arrays.asList("+", "薯片", "瓜子")));
    }

    // endregion

    // region 任务 2：查找商品

    @Test
    public void searchBoxFindsByBarcodeAndNameInitials() throws Exception {
        // A full barcode adds that product straight to the cart and clears the box for the next
        // scan.
        scan("6900000000003");
        assertEquals(Arrays.asList("可乐3 x1 ¥3.5"), cart());
        assertEquals("", searchBox.getText().toString());

        // 名称首字母 kl1：可乐1、可乐10 至 可乐19，每次取 10 个，滚到底再取下一页
        scan("kl1");
        View results = pos.findViewById(R.id.searchResult);
        assertEquals(View.VISIBLE, results.getVisibility());
        ListView list = pos.findViewById(R.id.lvSearchedProductList);
        assertEquals(10, list.getCount());
        // Firing the idle scroll state by hand stands in for the user scrolling to the bottom,
        // which loads the 11th result.
        Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertEquals(11, list.getCount());
        assertEquals("可乐19", ((ProductEntity) list.getItemAtPosition(10)).name);
        clickRow(results, "可乐12");
        assertEquals(Arrays.asList("可乐3 x1 ¥3.5", "可乐12 x1 ¥3.5"), cart());
        // Picking a result adds it to the cart and hides the result panel.
        assertEquals(View.GONE, results.getVisibility());

        // 没有的短码：提示，清空输入，购物车不变
        scan("1234567");
        // A seven-character unknown code only shows a toast; the cart keeps its two lines.
        assertEquals("没有找到该商品", ShadowToast.getTextOfLatestToast());
        assertEquals("", searchBox.getText().toString());
        assertEquals(2, cart().size());

        // 没有的条码：能新建商品的店主进入扫码新建商品，条码已填好
        scan("12345678");
        // An eight-character unknown code starts the product-create screen, whose start is
        // detected through the shadow's started-activity queue.
        waitFor(() -> Shadows.shadowOf(pos).peekNextStartedActivity() != null);
        Intent create = Shadows.shadowOf(pos).getNextStartedActivity();
        assertEquals(ClothesProductEditActivity.class.getName(), create.getComponent().getClassName());
        // The barcode reaches the create screen in the "sProductAttributes" extra.
        assertEquals("12345678", ((ProductDialogEntity) create.getSerializableExtra("sProductAttributes")).getsBarcode());
        assertEquals(2, cart().size());
    }

    @Test
    public void queryPanelAndSearchDialogsFindByCodeAndName() throws Exception {
        // 键盘查询（默认打开商品查询面板）：按名称首字母查
        click(pos.findViewById(R.id.ll_keyBoard));
        assertEquals(View.VISIBLE, pos.findViewById(com.ixsalia.vip.R.id.product_query_l).getVisibility());
        searchBox.setText("sp");
        ListView panelList = pos.findViewById(R.id.product_query_body);
        waitFor(() -> panelList.getCount() == 2);
        clickRow(panelList, "薯片");
        assertEquals(Arrays.asList("薯片 x1 ¥6.0"), cart());
        click(pos.findViewById(R.id.ll_keyBoard));
        assertEquals(View.GONE, pos.findViewById(com.ixsalia.vip.R.id.product_query_l).getVisibility());

        // 设置中关闭收银界面商品查询后，键盘查询打开查找商品对话框
        pos.sendBroadcast(new Intent("pos_activity_change_query_product").putExtra("openRetailQueryProduct", false));
        ShadowLooper.idleMainLooper();
        click(pos.findViewById(R.id.ll_keyBoard));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SearchProductDialog && dialog.isShowing());
        RecyclerView rows = dialog.findViewById(R.id.rv_search_product);
        ((EditText) dialog.findViewById(R.id.et_search_product)).setText("690000000");
        ShadowLooper.idleMainLooper();
        Screens.shot(dialog, "pos-search-dialog");
        // dataCount counts the adapter's data list, not getItemCount, which the next line uses
        // only to scroll to the last row.
        assertEquals(10, dataCount(rows));
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        // Scrolling to the end loads the second batch of 10.
        assertEquals(20, dataCount(rows));

        ((Spinner) dialog.findViewById(R.id.sp_product_search_filter)).setSelection(2);
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.et_input_search_product)).setText("可乐2");
        ShadowLooper.idleMainLooper();
        // The second input field narrows the results to names starting with "可乐2", giving 可乐2 and
        // 可乐20.
        assertEquals(Arrays.asList("可乐2", "可乐20"), names(rows));
        click(row(findText(rows, "可乐20")));
        // Choosing a row closes the dialog and adds the product to the cart.
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("薯片 x1 ¥6.0", "可乐20 x1 ¥3.5"), cart());

        // 补货界面的查找对话框：按编码（名称首字母）查
        ProductSearchDialog replenishSearch = new ProductSearchDialog(pos);
        List<String> picked = new ArrayList<>();
        replenishSearch.setOnProductSelectedListener(product -> picked.add(product.name));
        replenishSearch.show();
        ShadowLooper.idleMainLooper();
        ((Spinner) replenishSearch.findViewById(R.id.sp_product_search_filter)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) replenishSearch.findViewById(R.id.et_search_product)).setText("kl2");
        ShadowLooper.idleMainLooper();
        RecyclerView replenishRows = replenishSearch.findViewById(R.id.rv_search_product);
        // Filter index 1 with "kl2" returns the same two products as the name search above.
        assertEquals(Arrays.asList("可乐2", "可乐20"), names(replenishRows));
        click(row(findText(replenishRows, "可乐2")));
        assertEquals(Arrays.asList("可乐2"), picked);
    }

    @Test
    public void noBarcodeProductTakesTheKeyedPrice() throws Exception {
        click(pos.findViewById(R.id.tv_no_name_product));
        // The keypad is found as the application's latest popup window, not through the activity's
        // views.
        PopupWindow keypad = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(keypad instanceof ScanInputPopup && keypad.isShowing());
        for (int key : new int[]{com.ixsalia.db.R.id.btnPosPayNumber1, com.ixsalia.db.R.id.btnPosPayNumber2,
                com.ixsalia.db.R.id.btnPosPayNumberDot, com.ixsalia.db.R.id.btnPosPayNumber5}) {
            click(keypad.getContentView().findViewById(key));
        }
        // Keys 1, 2, dot and 5 type into the search box, giving "12.5".
        assertEquals("12.5", searchBox.getText().toString());
        click(pos.findViewById(R.id.rlSettle));
        // Settling adds a "无码商品" line at the typed price and closes the keypad.
        assertEquals(Arrays.asList("无码商品 x1 ¥12.5"), cart());
        assertFalse(keypad.isShowing());

        // 只有小数点不是金额：提示，不加入
        click(pos.findViewById(R.id.tv_no_name_product));
        // The box now holds only a dot, which is not a valid amount.
        click(keypad.getContentView().findViewById(com.ixsalia.db.R.id.btnPosPayNumberDot));
        click(pos.findViewById(R.id.rlSettle));
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        // The cart keeps just the earlier line.
        assertEquals(1, cart().size());
    }

    // endregion

    // region 界面操作

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, about five seconds in all; sleeping lets work on
        // other threads advance, and idling runs what they post back.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One last idle and check, so a condition met on the final try still passes and a failure
        // carries the message.
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void click(View view) {
        // A missing view fails as a readable assertion instead of a NullPointerException inside
        // performClick.
        assertNotNull(view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** 扫码枪：输入条码后回车 */
    private void scan(String code) {
        // Focus and an Enter down/up pair sent to the activity imitate a hardware scanner; the
        // screen acts on the key, not on the text change.
        searchBox.requestFocus();
        searchBox.setText(code);
        pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /** 商品格中整格显示在控件内的格子，按行从左到右：商品名（暂停售卖的带标记），新建商品格为 "+" */
    private List<String> visibleTiles() {
        // Idles first so pending layout and adapter updates show up in the children read below.
        ShadowLooper.idleMainLooper();
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Keeps only children lying wholly within the grid's width, so cells of neighbouring
            // pages that are still attached are left out.
            if (cell.getLeft() >= 0 && cell.getRight() <= grid.getWidth()) {
                cells.add(cell);
            }
        }
        // Sorting by top and then left reads the tiles row by row, as they appear.
        cells.sort((a, b) -> a.getTop() != b.getTop() ? Integer.compare(a.getTop(), b.getTop()) : Integer.compare(a.getLeft(), b.getLeft()));
        List<String> names = new ArrayList<>();
        for (View cell : cells) {
            TextView name = cell.findViewById(com.ixsalia.db.R.id.product_name);
            // A cell without a name view is the new-product cell, shown as "+".
            if (name == null) {
                names.add("+");
            } else if (cell.findViewById(R.id.rv_product_list_item_view).getVisibility() == View.VISIBLE) {
                TextView mark = cell.findViewById(R.id.product_sale_status);
                // Paused products get the mark's text in brackets, e.g. "可乐5[暂停售卖]".
                names.add(name.getText() + (mark.getVisibility() == View.VISIBLE ? "[" + mark.getText() + "]" : ""));
            }
        }
        return names;
    }

    private View tile(String name) {
        // Finds the name text in the grid, then climbs to the whole tile so clicks and long
        // presses reach the cell.
        return row(findText(grid, name));
    }

    /** 购物车各行：名称、数量、售价 */
    private List<String> cart() {
        ListAdapter adapter = ((ListView) pos.findViewById(R.id.product_body_selected)).getAdapter();
        // A ListView with headers or footers wraps its adapter, so the wrapped adapter is
        // unwrapped before the cast.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> lines = new ArrayList<>();
        for (PosActivityProductEntity line : ((SelectedProductAdapter) adapter).getmPosActivityProductBeanList()) {
            // Quantity is rounded for the line text; the price is appended as returned, e.g.
            // "¥6.0".
            lines.add(line.name + " x" + Math.round(line.getSalesVolumes()) + " ¥" + line.getSalesPrice());
        }
        return lines;
    }

    /** 数据库中按条码查到的商品的状态 */
    private int storedStatus(String barcode) {
        RetailProductBusinessModel model = new RetailProductBusinessModel(pos);
        try {
            // get(0) requires at least one match; the finally block still closes the model when it
            // throws.
            return model.queryByBarcode(barcode, 1, 0, false).get(0).getStatus();
        } finally {
            model.close();
        }
    }

    private static int dataCount(RecyclerView rows) {
        // Counts loaded result data, so extra rows the adapter may render do not affect the
        // number.
        return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) rows.getAdapter()).getData().size();
    }

    /** 结果列表中各行的商品名 */
    private static List<String> names(RecyclerView rows) {
        List<String> names = new ArrayList<>();
        for (Object item : ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) rows.getAdapter()).getData()) {
            // Every result item is expected to be a ProductEntity.
            names.add(((ProductEntity) item).name);
        }
        return names;
    }

    private static View findText(View root, String text) {
        // Depth-first search for the first shown TextView whose whole text equals the string;
        // contentEquals compares against a CharSequence, and hidden matches are ignored.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing matches, which callers either assert on or pass to click or
        // row, where it fails.
        return null;
    }

    private static List<String> texts(View root) {
        List<String> all = new ArrayList<>();
        // Collects the text of shown, non-empty TextViews in tree order; group views are walked
        // whatever their visibility.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0 && root.isShown()) {
            all.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    /** 列表或商品格中含 view 的那一行 */
    private static View row(View view) {
        assertNotNull(view);
        // Climbs parents until the parent is a list or grid, so the returned view is the row the
        // adapter created.
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** 点列表中显示 text 的一行 */
    private static void clickRow(View root, String text) {
        View row = row(findText(root, text));
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // Position and id are looked up from the AdapterView, so performItemClick reaches its
        // item-click listener with the same arguments a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    // endregion
}
