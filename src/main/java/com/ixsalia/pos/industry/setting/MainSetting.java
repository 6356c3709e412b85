/*
 * Builds the settings screen from three static tables. PAGES becomes a column of tabs, and GROUPS
 * together with ENTRIES becomes grouped launcher rows on the other-settings panel. Clicking a tab
 * calls showPage with that tab's child index. showPage marks the tab selected and then either
 * shows the grouped rows, for the page with a null fragment, or puts a new instance of the page's
 * fragment into the right-hand container. Entry rows start their activity, except the shop info
 * row, which goes through an owner check. Opening the screen confirms every new-feature red dot.
 */
package com.ixsalia.pos.industry.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.ixsalia.commission.CommissionRuleManagementActivity;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.main.replenishment.ProductReplenishmentActivity;
import com.ixsalia.member.setting.VipModeSettingActivity;
import com.ixsalia.network.diagnose.NetworkDiagnoseActivity;
import com.ixsalia.pos.help.HelpActivityOfJindou;
import com.ixsalia.pos.settings.InitialSettingsActivity;
import com.ixsalia.pos.settings.OwnerOnlyIntentGuard;
import com.ixsalia.pos.settings.ShopInfoActivity;
import com.ixsalia.product.PendCheckActivity;
import com.ixsalia.product.StockAutomaticConversionActivity;
import com.ixsalia.product.checkproduct.ProductStockInventoryActivity;
import com.ixsalia.product.stock.ProductStockQueryActivity;
import com.ixsalia.promotion.ui.PromotionListActivity;
import com.ixsalia.report.ui.CashSummaryActivity;
import com.ixsalia.report.ui.CheckClothingReport;
import com.ixsalia.report.ui.CheckReport;
import com.ixsalia.report.ui.EmployeeCommissionReportActivity;
import com.ixsalia.report.ui.OperateReport;
import com.ixsalia.report.ui.ReplenishmentReport;
import com.ixsalia.report.ui.UtilsActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.AliPayWeChatFragment;
import com.ixsalia.setting.AutoHandleSoldOutProductActivity;
import com.ixsalia.setting.CustomerServiceActivity;
import com.ixsalia.setting.SettingBackupAndDeleteDataFragment;
import com.ixsalia.setting.SettingCashierFragment;
import com.ixsalia.setting.SettingDefaultPayTypeActivity;
import com.ixsalia.setting.SettingMallFragment;
import com.ixsalia.setting.SettingMemberEnFragment;
import com.ixsalia.setting.SettingMemberFragment;
import com.ixsalia.setting.SettingPrinterFragment;
import com.ixsalia.setting.SettingProductFragment;
import com.ixsalia.setting.SettingPurchaseFragment;
import com.ixsalia.setting.dns.ChangeDnsActivity;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ActivityStartClickListener;

/**
 * 设置 (收银界面的设置按钮打开)
 * <p>
 * 左边列出设置页 (setting 包里的 FragmentRoot), 点击后右边显示该页; 最后的"其他设置"按分组列出
 * 不在各页上的设置, 点击进入对应页面。打开设置即确认了设置里的新功能红点。
 */
public class MainSetting extends ActivityRoot {

    /**
     * 一项设置
     */
    private static class Entry {
        @StringRes
        final int title;
        /**
         * The activity started when this row is tapped.
         */
        final Class<? extends Activity> target;

        Entry(@StringRes int title, Class<? extends Activity> target) {
            this.title = title;
            this.target = target;
        }
    }

    /**
     * 一个设置页
     */
    private static class Page {
        @StringRes
        final int title;
        /** null: 其他设置 */
        final Class<? extends Fragment> fragment;

        Page(@StringRes int title, Class<? extends Fragment> fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

    /** 设置页, 依次列在左边, 打开时显示第一页 */
    private static final Page[] PAGES = {
            new Page(R.string.main_setting_page_cashier, SettingCashierFragment.class),
            new Page(R.string.main_setting_page_payment, AliPayWeChatFragment.class),
            new Page(R.string.main_setting_page_product, SettingProductFragment.class),
            new Page(R.string.main_setting_page_member, SettingMemberFragment.class),
            new Page(R.string.main_setting_page_printer, SettingPrinterFragment.class),
            new Page(R.string.main_setting_page_data, SettingBackupAndDeleteDataFragment.class),
            new Page(R.string.main_setting_page_purchase, SettingPurchaseFragment.class),
            new Page(R.string.main_setting_page_mall, SettingMallFragment.class),
            new Page(R.string.main_setting_page_other, null),
    };

    /** 其他设置的分组标题 */
    private static final int[] GROUPS = {
            R.string.main_setting_group_business,
            R.string.main_setting_group_stock,
            R.string.main_setting_group_report,
            R.string.main_setting_group_network,
            R.string.main_setting_group_service,
            R.string.main_setting_group_promotion,
            R.string.main_setting_group_commission,
    };

    /** 各分组的设置项, 与 GROUPS 一一对应 */
    private static final Entry[][] ENTRIES = {
            {
                    new Entry(R.string.main_setting_vip_mode, VipModeSettingActivity.class),
                    new Entry(R.string.main_setting_replenishment, ProductReplenishmentActivity.class),
                    new Entry(R.string.auto_handle_sold_out_product_title, AutoHandleSoldOutProductActivity.class),
                    new Entry(R.string.payment_method_settings, SettingDefaultPayTypeActivity.class),
                    new Entry(R.string.shop_info_entry, ShopInfoActivity.class),
                    new Entry(R.string.initial_settings_entry, InitialSettingsActivity.class),
            },
            {
                    new Entry(R.string.main_setting_stock_query, ProductStockQueryActivity.class),
                    new Entry(R.string.main_setting_stock_check, ProductStockInventoryActivity.class),
                    new Entry(R.string.main_setting_pend_check, PendCheckActivity.class),
                    new Entry(R.string.main_setting_stock_conversion, StockAutomaticConversionActivity.class),
            },
            {
                    new Entry(R.string.main_setting_report_operate, OperateReport.class),
                    new Entry(R.string.main_setting_report_cash_summary, CashSummaryActivity.class),
                    new Entry(R.string.main_setting_report_replenishment, ReplenishmentReport.class),
                    new Entry(R.string.main_setting_report_check, CheckReport.class),
                    new Entry(R.string.main_setting_report_check_clothing, CheckClothingReport.class),
                    new Entry(R.string.commissions_report, EmployeeCommissionReportActivity.class),
                    new Entry(R.string.main_setting_report_utils, UtilsActivity.class),
            },
            {
                    new Entry(R.string.main_setting_network_diagnose, NetworkDiagnoseActivity.class),
                    new Entry(R.string.main_setting_dns, ChangeDnsActivity.class),
            },
            {
                    new Entry(R.string.main_setting_customer_service, CustomerServiceActivity.class),
                    new Entry(R.string.service_platform_help, HelpActivityOfJindou.class),
            },
            {
                    new Entry(R.string.pos_title_promotion, PromotionListActivity.class),
            },
            {
                    new Entry(R.string.commission_rule_setting, CommissionRuleManagementActivity.class),
            },
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_main_setting);
        setTitleTextView(R.string.main_setting_title);

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout pages = findViewById(R.id.ll_main_setting_pages);
        // Tabs are added in PAGES order and nothing else is added to this layout, so child i of
        // pages is PAGES[i]. showPage depends on this when it indexes PAGES.
        for (Page page : PAGES) {
            TextView item = (TextView) inflater.inflate(R.layout.item_main_setting_page, pages, false);
            item.setText(page.title);
            // indexOfChild is read at click time, and with only these tabs in the layout it equals
            // the page's index in PAGES.
            item.setOnClickListener(v -> showPage(pages, pages.indexOfChild(v)));
            pages.addView(item);
        }

        LinearLayout container = findViewById(R.id.ll_main_setting_entries);
        // GROUPS and ENTRIES are walked with the same index. ENTRIES therefore needs at least as
        // many groups as GROUPS or this throws ArrayIndexOutOfBoundsException, and any extra
        // groups in ENTRIES are never shown.
        for (int i = 0; i < GROUPS.length; i++) {
            TextView group = (TextView) inflater.inflate(R.layout.item_main_setting_group, container, false);
            group.setText(GROUPS[i]);
            container.addView(group);
            for (Entry entry : ENTRIES[i]) {
                TextView item = (TextView) inflater.inflate(R.layout.item_main_setting_entry, container, false);
                item.setText(entry.title);
                // 店铺资料只有老板账号可以打开
                item.setOnClickListener(entry.target == ShopInfoActivity.class
                        ? new OwnerOnlyIntentGuard(this, entry.target, ShopSyncHelper.isCurrentUserOwner(this))
                        : new ActivityStartClickListener(this, entry.target));
                container.addView(item);
            }
        }
        // Runs on every creation, including a recreation after a configuration change.
        SettingRedDotHelper.confirmAll();
        // Only on first creation. After a recreation the FragmentManager restores the fragment it
        // held, and calling showPage(0) would replace it with the first page.
        if (savedInstanceState == null) {
            showPage(pages, 0);
        }
    }

    /**
     * 选中第 index 个设置页, 在右边显示
     */
    private void showPage(LinearLayout pages, int index) {
        // Selection follows the index, so only the tab at index appears selected.
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).setSelected(i == index);
        }
        Class<? extends Fragment> fragment = PAGES[index].fragment;
        // 登录时选了英文界面的，会员设置页用少行的版本
        if (fragment == SettingMemberFragment.class && "en".equals(getIxsaliaPreferenceManager().getLanguage())) {
            fragment = SettingMemberEnFragment.class;
        }
        // The two panels are exclusive: a null fragment shows the other-settings list and hides
        // the page container, and any other page does the opposite.
        findViewById(R.id.sv_main_setting_entries).setVisibility(fragment == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.fl_main_setting_page).setVisibility(fragment == null ? View.GONE : View.VISIBLE);
        if (fragment != null) {
            // replace removes whatever fragment the container held and adds a new instance built
            // from the class with null arguments. commitNow applies it before returning, so the
            // page is in place when showPage finishes.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_main_setting_page, fragment, null)
                    .commitNow();
        }
    }
}
