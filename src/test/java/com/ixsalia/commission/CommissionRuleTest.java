/*
 * Robolectric tests of commission rules on a logged-in session, covering the management list, the
 * create and edit screen with its dialogs, and the tiered calculation. Rules are checked both on
 * screen and in the JSON kept by ClothesAutoSaleSettings. After each save the list is reloaded by
 * calling its onResume by hand. The first test takes one rule through creation, listing, disabling
 * and deletion. The second feeds the create screen invalid tiers, dates and names, and the third
 * calls the calculation directly.
 */
package com.ixsalia.commission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.main.PosActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Commission rules, run from the POS screen: 设置 → 其他设置 → 提成规则; a rule created for the
 * shop's staff with its tiers, listed, edited and deleted; the tiers' commission.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CommissionRuleTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        // Logs in before each test; tearDown closes the session again.
        session = Session.logIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void ruleIsCreatedListedEditedAndDeleted() throws Exception {
        CommissionRuleManagementActivity list = openRules();
        GridView rows = list.findViewById(R.id.commission_rule_list);
        // The session starts with no rules, and with none the adapter count is 0.
        assertEquals(0, rows.getAdapter().getCount());
        list.findViewById(R.id.commission_rule_list_empty).performClick();
        CommissionRuleCreateActivity create = Screens.follow(list);

        EditText name = ((com.ixsalia.ui.container.LayoutLeftTextRightEditText) create.findViewById(R.id.commission_rule_setting_name)).getEditText();
        // A new rule is named 个人提成 by default.
        assertEquals("个人提成", name.getText().toString());
        name.setText("导购提成");
        // staff: the shop's owner account
        create.findViewById(R.id.commission_rule_setting_staff).performClick();
        Dialog staff = ShadowDialog.getLatestDialog();
        ListView staffList = staff.findViewById(R.id.ui_option_list);
        // Row 0 of the staff dialog is 全部 and row 1 the owner account, whose name is kept for the
        // saved-JSON and list checks.
        assertEquals("全部", text(staffList.getAdapter().getView(0, null, staffList)));
        String owner = text(staffList.getAdapter().getView(1, null, staffList));
        // 全部 is ticked for a new rule: untick it, tick the owner
        staffList.performItemClick(null, 0, 0);
        staffList.performItemClick(null, 1, 1);
        staff.findViewById(R.id.ui_option_confirm).performClick();
        // Idling the main looper lets work posted by the confirm click run before the screen is
        // read.
        ShadowLooper.idleMainLooper();
        // tiers: 1 % up to 10000, 2 % up to 20000, ...
        create.findViewById(R.id.commission_rule_setting_ratio).performClick();
        ShadowLooper.idleMainLooper();
        Dialog ratios = ShadowDialog.getLatestDialog();
        ViewGroup tiers = ratios.findViewById(R.id.ll_ratios);
        for (int i = 0; i < tiers.getChildCount(); i++) {
            // The dialog opens with amounts 10000, 20000 and so on, one per row; row i gets ratio
            // i + 1, so the five tiers run from 1 % to 5 %.
            assertEquals((i + 1) + "0000", ((EditText) tiers.getChildAt(i).findViewById(R.id.et_commission_amount)).getText().toString());
            ((EditText) tiers.getChildAt(i).findViewById(R.id.et_commission_ratio)).setText(String.valueOf(i + 1));
        }
        ratios.findViewById(R.id.tv_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ratios.isShowing());
        // The create screen's right-hand text shows only the first two tiers, while the list row
        // later shows all five.
        assertEquals("0-10000.00 , 1.00%;10000.00-20000.00 , 2.00%", text(create.findViewById(R.id.item_layout_tv_right)));
        Screens.shot(create, "commission-rule-create");
        save(create);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());

        // saved in the shop settings, listed when the list comes back
        JSONObject saved = savedRules().getJSONObject(0);
        assertEquals("导购提成", saved.getString("ruleName"));
        assertEquals(owner, saved.getJSONObject("applicableStaffs").getJSONArray("staffs").getJSONObject(0).getString("name"));
        // The list reloads in onResume, so it is called directly instead of navigating back.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        ShadowLooper.idleMainLooper();
        // A row reads name, validity 不限, all tiers, staff and state, joined by " | ".
        assertEquals(Arrays.asList("导购提成 | 不限 | 0-10000.00 , 1.00%;10000.00-20000.00 , 2.00%;20000.00-30000.00 , 3.00%;"
                + "30000.00-40000.00 , 4.00%;40000.00-50000.00 , 5.00% | " + owner + " | 启用中"), lines(rows));
        Screens.shot(list, "commission-rule-list");

        // edit: turned off
        rows.getAdapter().getView(1, null, rows).performClick();
        create = Screens.follow(list);
        assertEquals("导购提成", name(create));
        assertEquals("计算规则 | 按销售额分档累进", text(create.findViewById(R.id.commission_rule_setting_rule)));
        // Clicking the enable item turns the rule off, which the saved JSON's "enable" false
        // confirms below.
        create.findViewById(R.id.commsision_rule_setting_enable).performClick();
        save(create);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        ShadowLooper.idleMainLooper();
        assertTrue(lines(rows).get(0).endsWith("| 已停用"));
        assertFalse(savedRules().getJSONObject(0).getBoolean("enable"));

        // delete
        rows.getAdapter().getView(1, null, rows).performClick();
        create = Screens.follow(list);
        create.findViewById(R.id.commission_rule_setting_delete).performClick();
        // Deletion asks for confirmation; the positive button removes the rule from the settings,
        // checked before the list reloads.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedRules().length());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        ShadowLooper.idleMainLooper();
        // With the last rule gone the header row goes too, leaving a count of 0.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void createScreenRefusesFallingTiersEmptyOrTakenNamesAndEndBeforeStart() throws Exception {
        CommissionRuleManagementActivity list = openRules();
        list.findViewById(R.id.commission_rule_list_empty).performClick();
        CommissionRuleCreateActivity create = Screens.follow(list);
        // Saving the untouched defaults is accepted and stores a rule named 个人提成, which the name
        // check at the end collides with.
        save(create);
        assertTrue(create.isFinishing());
        assertEquals("个人提成", savedRules().getJSONObject(0).getString("ruleName"));

        // With a rule present, the list's title text opens another create screen.
        list.findViewById(R.id.title_right_text).performClick();
        create = Screens.follow(list);
        // the tiers' amounts and ratios may not fall, a ratio stays within 0-100
        create.findViewById(R.id.commission_rule_setting_ratio).performClick();
        ShadowLooper.idleMainLooper();
        Dialog ratios = ShadowDialog.getLatestDialog();
        ViewGroup tiers = ratios.findViewById(R.id.ll_ratios);
        ((EditText) tiers.getChildAt(2).findViewById(R.id.et_commission_amount)).setText("15000");
        // Row 2 set to 15000 falls below row 1's 20000, so confirm is refused; it is reset to
        // 30000 afterwards so the ratio checks are reached.
        ratios.findViewById(R.id.tv_confirm).performClick();
        assertEquals("销售额不能低于上一档", ShadowToast.getTextOfLatestToast());
        ((EditText) tiers.getChildAt(2).findViewById(R.id.et_commission_amount)).setText("30000");
        // a lone decimal point is no ratio either
        ((EditText) tiers.getChildAt(4).findViewById(R.id.et_commission_ratio)).setText(".");
        // Both "." and "120" give the range message; only an empty ratio gets its own message, and
        // refused input keeps the dialog open.
        ratios.findViewById(R.id.tv_confirm).performClick();
        assertEquals("提成比例应在 0 到 100 之间", ShadowToast.getTextOfLatestToast());
        ((EditText) tiers.getChildAt(4).findViewById(R.id.et_commission_ratio)).setText("120");
        ratios.findViewById(R.id.tv_confirm).performClick();
        assertEquals("提成比例应在 0 到 100 之间", ShadowToast.getTextOfLatestToast());
        ((EditText) tiers.getChildAt(4).findViewById(R.id.et_commission_ratio)).setText("");
        ratios.findViewById(R.id.tv_confirm).performClick();
        assertEquals("提成比例不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(ratios.isShowing());
        ratios.findViewById(R.id.tv_cancel).performClick();

        // a date range whose end is before its start is refused
        create.findViewById(R.id.commission_rule_setting_time).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list);
        // Option 1 of the validity dialog opens the date range dialog.
        types.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // DatePicker months count from 0, so (2030, 5, 10) is 10 June and the end (2030, 5, 9) is
        // the day before, which is refused.
        Dialog dates = ShadowDialog.getLatestDialog();
        ((DatePicker) dates.findViewById(R.id.ui_date_setting_start)).updateDate(2030, 5, 10);
        ((DatePicker) dates.findViewById(R.id.ui_date_setting_end)).updateDate(2030, 5, 9);
        dates.findViewById(R.id.ui_date_setting_confirm).performClick();
        assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
        ((DatePicker) dates.findViewById(R.id.ui_date_setting_end)).updateDate(2030, 6, 9);
        // Moving the end to month 6 gives 9 July, which is accepted and shown as
        // 2030-06-10~2030-07-09.
        dates.findViewById(R.id.ui_date_setting_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("时效 | 2030-06-10~2030-07-09", text(create.findViewById(R.id.commission_rule_setting_time)));

        // the name may be neither empty nor another rule's
        EditText name = ((com.ixsalia.ui.container.LayoutLeftTextRightEditText) create.findViewById(R.id.commission_rule_setting_name)).getEditText();
        name.setText("");
        save(create);
        assertEquals("提成名称不能为空", ShadowToast.getTextOfLatestToast());
        // The default name is taken by the rule saved at the start, so it is refused like the
        // empty one and only one rule stays saved.
        name.setText("个人提成");
        save(create);
        assertEquals("提成名称已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertEquals(1, savedRules().length());
    }

    @Test
    public void commissionIsSummedTierByTier() {
        List<SpecificRatio> tiers = new ArrayList<>();
        for (int level = 0; level < 5; level++) {
            // The tiers use amounts 10000 to 50000 with ratios 1 to 5, the same as the first test
            // entered on screen.
            tiers.add(new SpecificRatio(level + 1, level, (level + 1) + "0000", String.valueOf(level + 1)));
        }
        // The result is a decimal string parsed before comparing. For 60000 the four lower tiers
        // give 100 + 200 + 300 + 400 and the top ratio adds 1000, so the total is 2000.
        CommissionRuleInfo rule = new CommissionRuleInfo(1, true, "导购提成", new ApplicableStaffs(true, new ArrayList<>()),
                new ValidateTime(0, 0), new CalculationRule(0, "按销售额分档累进"), tiers);
        // below the first tier: 5000 x 1 %
        assertEquals(50, Double.parseDouble(CommissionRuleManager.calculateCommission(5000, rule)), 1e-6);
        // 10000 x 1 % + 10000 x 2 % + 5000 x 3 %
        assertEquals(450, Double.parseDouble(CommissionRuleManager.calculateCommission(25000, rule)), 1e-6);
        // above the top tier the last ratio takes all above the tier below it: ... + 20000 x 5 %
        assertEquals(2000, Double.parseDouble(CommissionRuleManager.calculateCommission(60000, rule)), 1e-6);
    }

    // ------------------------------------------------------------------ helpers

    private CommissionRuleManagementActivity openRules() throws Exception {
        // Goes from the POS screen to settings and scans the entries for the one whose text is
        // 提成规则; it fails with an AssertionError when none matches.
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llSetting).performClick();
        Activity setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        // The last page tab is clicked before its entries are read.
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        ViewGroup entries = setting.findViewById(R.id.ll_main_setting_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("提成规则".contentEquals(((TextView) entries.getChildAt(i)).getText())) {
                entries.getChildAt(i).performClick();
                return Screens.follow(setting);
            }
        }
        throw new AssertionError("no 提成规则 entry");
    }

    private static String name(Activity create) {
        return ((com.ixsalia.ui.container.LayoutLeftTextRightEditText) create.findViewById(R.id.commission_rule_setting_name)).getEditText().getText().toString();
    }

    private static void save(Activity create) {
        create.findViewById(R.id.title_right_text).performClick();
        // Idling the main looper runs work posted by the save click, so toasts and finishing can
        // be asserted right after.
        ShadowLooper.idleMainLooper();
    }

    private static JSONArray savedRules() throws Exception {
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(RuntimeEnvironment.getApplication());
        String json = settings.getCommissionRuleJson();
        settings.close();
        // A fresh settings object is opened and closed on each call, and an empty stored string
        // counts as no rules.
        return new JSONArray(json.isEmpty() ? "[]" : json);
    }

    /** The list's rule rows (the header left out), their texts joined by " | ". */
    private static List<String> lines(GridView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> lines = new ArrayList<>();
        // Starting at 1 leaves out the header row at position 0.
        for (int i = 1; i < adapter.getCount(); i++) {
            lines.add(text(adapter.getView(i, null, list)));
        }
        return lines;
    }

    /** The texts under a view, empty ones left out, joined by " | ". */
    static String text(View view) {
        // A TextView, including EditText and Button, yields its own text even when empty, and the
        // parent drops empty results. Any other view must be a ViewGroup or the cast fails.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        // Example: children with texts "a", "" and "b" give "a | b".
        return String.join(" | ", texts);
    }
}
