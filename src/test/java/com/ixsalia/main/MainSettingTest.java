/*
 * Checks the settings screen reached from the POS screen: its page tabs, the cashier page's hold
 * row, and every entry of the other-settings page in order. The expected map is a LinkedHashMap,
 * so its iteration order matches the child order of ll_main_setting_entries. A null class marks a
 * group title that must have no click listener. Every other entry is clicked, and Screens.follow
 * must yield a started activity of the mapped class that is not finishing. Screens.shot saves an
 * image of each screen reached.
 */
package com.ixsalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.commission.CommissionRuleManagementActivity;
import com.ixsalia.member.setting.VipModeSettingActivity;
import com.ixsalia.main.replenishment.ProductReplenishmentActivity;
import com.ixsalia.pos.hold.HoldSettingActivity;
import com.ixsalia.pos.settings.InitialSettingsActivity;
import com.ixsalia.pos.settings.ShopInfoActivity;
import com.ixsalia.network.diagnose.NetworkDiagnoseActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.pos.industry.setting.SettingRedDotHelper;
import com.ixsalia.product.PendCheckActivity;
import com.ixsalia.product.StockAutomaticConversionActivity;
import com.ixsalia.product.checkproduct.ProductStockInventoryActivity;
import com.ixsalia.product.stock.ProductStockQueryActivity;
import com.ixsalia.promotion.ui.PromotionListActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.AutoHandleSoldOutProductActivity;
import com.ixsalia.setting.CustomerServiceActivity;
import com.ixsalia.setting.SettingDefaultPayTypeActivity;
import com.ixsalia.setting.dns.ChangeDnsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.Map;

/** The POS screen's settings button opens the settings, and each setting opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainSettingTest {
    /**
     * Created per test in logIn and closed in close.
     */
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
    public void settingsOpensFromThePosAndEachEntryOpensItsScreen() throws Exception {
        // a new feature's red dot is waiting in the settings
        SettingRedDotHelper.addRedDot("100017");
        // The red dot is added before the POS and settings screens are built.
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting setting = Screens.follow(pos);
        Screens.shot(setting, "setting-0-main");
        // The callback must receive true for the id added above, or the assertion inside it fails.
        SettingRedDotHelper.checkRedDot("100017", confirmed -> assertTrue(confirmed));

        // the setting pages, the cashier page shown first; its hold row opens the hold settings
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        // The tabs are TextViews in a fixed order: the cashier page first, then payment.
        assertEquals("收银设置", ((TextView) pages.getChildAt(0)).getText().toString());
        assertEquals("支付设置", ((TextView) pages.getChildAt(1)).getText().toString());
        // The cashier page is selected when the settings open, so its hold row can be clicked at
        // once.
        assertTrue(pages.getChildAt(0).isSelected());
        setting.findViewById(R.id.fl_main_setting_page).findViewById(R.id.hold).performClick();
        // Screens.follow returns the activity that the settings screen started.
        assertEquals(HoldSettingActivity.class, Screens.follow(setting).getClass());

        // the other settings page lists the settings that no page holds
        TextView other = (TextView) pages.getChildAt(pages.getChildCount() - 1);
        assertEquals("其他设置", other.getText().toString());
        // Clicking the last tab selects it and fills ll_main_setting_entries with its entries.
        other.performClick();
        assertTrue(other.isSelected());
        Map<String, Class<? extends Activity>> expected = new LinkedHashMap<>();
        expected.put("经营", null);
        expected.put("会员模式", VipModeSettingActivity.class);
        expected.put("服装补货", ProductReplenishmentActivity.class);
        expected.put("售罄商品自动处理", AutoHandleSoldOutProductActivity.class);
        expected.put("支付方式设置", SettingDefaultPayTypeActivity.class);
        expected.put("店铺资料", ShopInfoActivity.class);
        expected.put("初始设置", InitialSettingsActivity.class);
        expected.put("库存", null);
        expected.put("库存查询", ProductStockQueryActivity.class);
        expected.put("库存盘点", ProductStockInventoryActivity.class);
        expected.put("盘点单", PendCheckActivity.class);
        expected.put("库存自动转换", StockAutomaticConversionActivity.class);
        expected.put("报表", null);
        expected.put("营业报表", com.ixsalia.report.ui.OperateReport.class);
        expected.put("收银汇总", com.ixsalia.report.ui.CashSummaryActivity.class);
        expected.put("补货报表", com.ixsalia.report.ui.ReplenishmentReport.class);
        expected.put("库存变化记录", com.ixsalia.report.ui.CheckReport.class);
        expected.put("库存变化记录（服装）", com.ixsalia.report.ui.CheckClothingReport.class);
        expected.put("员工提成报表", com.ixsalia.report.ui.EmployeeCommissionReportActivity.class);
        expected.put("关于", com.ixsalia.report.ui.UtilsActivity.class);
        expected.put("网络与云服务", null);
        expected.put("网络诊断", NetworkDiagnoseActivity.class);
        expected.put("DNS 设置", ChangeDnsActivity.class);
        expected.put("服务", null);
        expected.put("在线客服", CustomerServiceActivity.class);
        expected.put("服务平台帮助", com.ixsalia.pos.help.HelpActivityOfJindou.class);
        expected.put("促销", null);
        expected.put("促销活动", PromotionListActivity.class);
        expected.put("提成", null);
        expected.put("提成规则", CommissionRuleManagementActivity.class);
        ViewGroup entries = setting.findViewById(R.id.ll_main_setting_entries);
        // Comparing the counts first makes an extra or missing entry fail before any entry is
        // checked.
        assertEquals(expected.size(), entries.getChildCount());
        // i is the child index; it is incremented before the screenshot, so image names start at
        // setting-1.
        int i = 0;
        for (Map.Entry<String, Class<? extends Activity>> entry : expected.entrySet()) {
            TextView view = (TextView) entries.getChildAt(i++);
            assertEquals(entry.getKey(), view.getText().toString());
            if (entry.getValue() == null) {
                // a group title
                assertFalse(view.hasOnClickListeners());
                continue;
            }
            // Each click starts a new screen from the settings screen, which stays the one that is
            // followed.
            view.performClick();
            Activity screen = Screens.follow(setting);
            assertEquals(entry.getValue(), screen.getClass());
            // A screen that closed itself right after starting would fail here.
            assertFalse(screen.isFinishing());
            Screens.shot(screen, "setting-" + i + "-" + screen.getClass().getSimpleName());
        }
    }
}
