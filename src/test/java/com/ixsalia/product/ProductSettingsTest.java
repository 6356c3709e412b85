package com.ixsalia.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.db.constants.DbConstants;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.product.retail.product.clothes.ClothesSizeEditActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.ClothesAutoSalePriceSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Issue 9, job 2: the product page of the settings hub, reached from the POS screen's 设置 button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ProductSettingsTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        List<ColorInfo> colors = Products.setUpShop();
        Products.addStyle("衬衫", "6901", "99", colors.get(0), 7001, 7002);
        Products.addStyle("外套", "6902", "299", colors.get(4), 7002);
    }

    @After
    public void tearDown() {
        DbConstants.userType = "";
        session.close();
    }

    /** The settings hub opened from the POS screen, showing its first page, the product page. */
    static MainSetting openProductPage(Session session) throws Exception {
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        assertEquals("商品设置", ((TextView) pages.getChildAt(0)).getText().toString());
        assertTrue(pages.getChildAt(0).isSelected());
        return setting;
    }

    @Test
    public void eachRowOpensItsScreenAndCountsTheProducts() throws Exception {
        MainSetting setting = openProductPage(session);
        assertEquals("3个", ((TextView) setting.findViewById(R.id.tv_product_sum)).getText().toString());
        Screens.shot(setting, "product-0-page");

        Map<Integer, Class<? extends Activity>> rows = new LinkedHashMap<>();
        rows.put(R.id.product, RetailProductList.class);
        rows.put(R.id.clothes_size, ClothesSizeEditActivity.class);
        rows.put(R.id.clothes_auto_sale_price, ClothesAutoSalePriceSettingActivity.class);
        rows.put(R.id.attribute, ProductAttributeRule.class);
        rows.put(R.id.mealset, MealSetActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> row : rows.entrySet()) {
            setting.findViewById(row.getKey()).performClick();
            Activity screen = Screens.follow(setting);
            assertEquals(row.getValue(), screen.getClass());
            Screens.shot(screen, "product-" + screen.getClass().getSimpleName());
        }
        // tax and service charge are off in this release
        assertEquals(View.GONE, setting.findViewById(R.id.tax_l).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.pos_product_service_charge_l).getVisibility());
    }

    @Test
    public void attributesAndMealSetsNeedTheProductPermission() throws Exception {
        DbConstants.userType = "1"; // a cashier without product rights
        MainSetting setting = openProductPage(session);
        ShadowLooper.idleMainLooper();
        setting.findViewById(R.id.attribute).performClick();
        assertEquals("没有操作权限", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.mealset).performClick();
        assertNull(Shadows.shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void prohibitingNegativeStockIsSavedWhereTheSettlementReadsIt() throws Exception {
        // stock mode 1 comes with the shop's settings; written where the configuration reads it
        Field preferences = LQKConfiguration.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        ((SharedPreferences) preferences.get(LQKConfiguration.getInstance())).edit().putInt("stock_mode", 1).commit();
        MainSetting setting = openProductPage(session);
        View row = setting.findViewById(R.id.ll_prohibit_selling_to_negative_inventory);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(LQKConfiguration.getInstance().isAllowNegativeStock());
        setting.findViewById(R.id.cb_prohibit_selling_to_negative_inventory).performClick();
        assertFalse(LQKConfiguration.getInstance().isAllowNegativeStock());
        assertEquals("已禁止负库存销售：库存不足的商品不能结算", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.cb_prohibit_selling_to_negative_inventory).performClick();
        assertTrue(LQKConfiguration.getInstance().isAllowNegativeStock());
    }
}
