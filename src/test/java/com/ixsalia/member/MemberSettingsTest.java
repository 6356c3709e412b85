/*
 * Drives the member settings screen under Robolectric in a 1280×800 landscape configuration, each
 * test starting from a fresh Session.logIn() that is closed afterwards. The first test checks the
 * basic tab against LQKConfiguration: the card name, the discount mode and the 0 to 100 discount
 * range, and that saved values are shown again when the screen is reopened. The second walks the
 * level tab through the grade editor into T_BPARTNER_RANK, then follows the default level into a
 * new member and into a POS sale priced at that level's discount. Helpers open the screen, press
 * the title-bar save and read or tap rows of the level list.
 */
package com.ixsalia.member;

import static com.ixsalia.main.PosScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.PosActivity;
import com.ixsalia.member.setting.CreateVipGradeAndGradeDetailActivity;
import com.ixsalia.member.setting.VipSettingsActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.ui.container.LayoutLeftTextRightEditText;
import com.ixsalia.ui.container.LayoutLeftTextRightEditTextWithUnit;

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
import java.util.List;

/** 设置 → 会员设置 → 会员设置: the basic settings and the member levels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MemberSettingsTest {
    /**
     * Logged-in session whose database and server the tests act on; it is replaced before each
     * test and closed after it.
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void basicSettingsAreSavedAndADiscountOutOfRangeRefused() throws Exception {
        VipSettingsActivity settings = openVipSettings();
        EditText cardName = ((LayoutLeftTextRightEditText) settings.findViewById(R.id.layout_vip_card_name)).getEditText();
        // A freshly logged-in shop starts with the card name 会员卡.
        assertEquals("会员卡", cardName.getText().toString());
        cardName.setText("金卡会员卡");
        // 会员优惠方式 → 会员折扣, then 85 %
        settings.findViewById(R.id.layoutDiscountType).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list)).performItemClick(null, 0, 0);
        // Picking the first option of the discount-type dialog (会员折扣) is what makes the discount
        // field visible.
        View discount = settings.findViewById(R.id.layout_discount);
        assertEquals(View.VISIBLE, discount.getVisibility());
        // switching from 会员价 to 会员折扣, a discount above 100 is refused too
        ((LayoutLeftTextRightEditTextWithUnit) discount).getEditText().setText("120");
        save(settings);
        assertEquals("折扣应在 0 到 100 之间", ShadowToast.getTextOfLatestToast());
        // The refused save writes nothing: the discount mode chosen in the form is still off in
        // the configuration.
        assertFalse(LQKConfiguration.getInstance().isVipDiscountMode());
        ((LayoutLeftTextRightEditTextWithUnit) discount).getEditText().setText("85");
        // The screenshot is taken with the valid 85 entered, before it is saved.
        Screens.shot(settings, "member-3-basic");
        save(settings);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        assertEquals("金卡会员卡", configuration.getVipCardName(settings));
        assertTrue(configuration.isVipDiscountMode());
        // The discount is stored as the percentage itself, 85, not as 0.85.
        assertEquals(85, configuration.getVipDiscount(), 1e-6);

        // a discount above 100 is refused and the saved one stays
        ((LayoutLeftTextRightEditTextWithUnit) discount).getEditText().setText("120");
        save(settings);
        assertEquals("折扣应在 0 到 100 之间", ShadowToast.getTextOfLatestToast());
        // The second refusal leaves the stored 85 in place although the field now shows 120.
        assertEquals(85, configuration.getVipDiscount(), 1e-6);

        // shown again when the settings are opened again
        settings = openVipSettings();
        // A newly opened screen reads the saved values back from the configuration.
        assertEquals("金卡会员卡", ((LayoutLeftTextRightEditText) settings.findViewById(R.id.layout_vip_card_name)).getEditText().getText().toString());
        assertEquals("85", ((LayoutLeftTextRightEditTextWithUnit) settings.findViewById(R.id.layout_discount)).getEditText().getText().toString());
    }

    @Test
    public void theShopsLevelsAreEditedAndAddedAndANewMemberSellsAtTheDefaultLevel() throws Exception {
        // the three levels the login gave the shop
        VipSettingsActivity settings = openVipSettings();
        settings.findViewById(R.id.vip_settings_tab_level).performClick();
        // The level list fills asynchronously, so the test idles the main looper and then waits
        // for five rows: the header, the three levels and the add row.
        ShadowLooper.idleMainLooper();
        com.ixsalia.main.PosScreen.waitFor(() -> levels(settings).size() == 5);
        // The list numbers the levels from 1, while T_BPARTNER_RANK numbers the same levels from
        // 0, as the query further down shows.
        assertEquals(Arrays.asList("等级 | 名称 | 优惠 | 积分 | 自动升级", "1 | 普通会员 | 会员价 | 每消费 1 元积 1 分 | --",
                "2 | 银卡会员 | 会员价 | 每消费 1 元积 1 分 | --", "3 | 金卡会员 | 会员价 | 每消费 1 元积 1 分 | --",
                "＋ 新增会员等级"), levels(settings));
        Screens.shot(settings, "member-4-levels");

        // 普通会员 edited: renamed, 85 %
        clickLevel(settings, 1);
        // Position 1 is the first level, because position 0 is the header row; the click starts
        // the grade editor, which Screens.follow picks up.
        CreateVipGradeAndGradeDetailActivity edit = Screens.follow(settings);
        field(edit, R.id.vip_grade_name).setText("普通VIP");
        field(edit, R.id.vip_grade_discount).setText("85");
        save(edit);
        // A valid save closes the editor.
        assertTrue(edit.isFinishing());
        // a new level after the last one (the level page opened again); no name is refused
        settings.findViewById(R.id.vip_settings_tab_basic).performClick();
        // Switching to the basic tab and back reloads the level list, so the wait below can see
        // the renamed level.
        settings.findViewById(R.id.vip_settings_tab_level).performClick();
        com.ixsalia.main.PosScreen.waitFor(() -> levels(settings).contains("1 | 普通VIP | 会员价 | 每消费 1 元积 1 分 | --"));
        // Position 4 is the trailing add row, which opens the same editor with empty fields.
        clickLevel(settings, 4);
        CreateVipGradeAndGradeDetailActivity create = Screens.follow(settings);
        save(create);
        assertEquals("等级名称不能为空", ShadowToast.getTextOfLatestToast());
        field(create, R.id.vip_grade_name).setText("钻石卡");
        field(create, R.id.vip_grade_discount).setText("80");
        field(create, R.id.vip_grade_amount).setText("9000");
        save(create);
        // printf('%g') prints whole discounts without decimals, so 85 reads "85". The new level
        // gets the next rank number, 3, and the two untouched levels keep 100.
        assertEquals(Arrays.asList("0 普通VIP 85", "1 银卡会员 100", "2 金卡会员 100", "3 钻石卡 80"),
                rows("select nRankNo, sRankName, printf('%g', fDiscount) from T_BPARTNER_RANK order by nRankNo"));

        // a member added on the member list is of the shop's default level
        MemberPages.createMember(session, "王芳", "13912345678");
        // The new member's nRankID joins to rank 0, the renamed level.
        assertEquals(Arrays.asList("王芳 普通VIP"), rows("select b.sName, r.sRankName from T_BPARTNER b"
                + " join T_BPARTNER_RANK r on r._id = b.nRankID"));

        // on the POS screen the member's sale takes the level's 85 % (会员折扣)
        LQKConfiguration.getInstance().setVipDiscountMode(true);
        // With the discount mode switched on, the 5 given here at the level's 85 % yields the
        // ¥4.25 total checked below (5 × 0.85 = 4.25).
        com.ixsalia.main.PosScreen.addProduct(1001, "可乐", "5", "20");
        PosActivity pos = session.openPos();
        // Releasing F6 on the POS screen opens the member search dialog.
        pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F6));
        ShadowLooper.idleMainLooper();
        Dialog select = ShadowDialog.getLatestDialog();
        ((EditText) select.findViewById(R.id.select_vip_input)).setText("1391");
        // "1391" is the start of the member's phone number.
        select.findViewById(R.id.select_vip_search).performClick();
        ListView found = select.findViewById(R.id.select_vip_list);
        assertTrue(MemberPages.text(found.getAdapter().getView(0, null, found)).startsWith("王芳 | 普通VIP"));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        ShadowLooper.idleMainLooper();
        com.ixsalia.main.PosScreen.tapProduct(pos, "可乐");
        assertEquals("¥4.25", ((android.widget.TextView) pos.findViewById(R.id.tvSumAmount)).getText().toString());
        com.ixsalia.main.SettlementDialog settlement = com.ixsalia.main.PosScreen.openSettlement(pos);
        com.ixsalia.main.PosScreen.pay(settlement, "现金", "4.25");
        com.ixsalia.main.PosScreen.confirm(settlement);
        // The stored order header is linked to the member and holds the discounted 4.25.
        assertEquals(Arrays.asList("王芳 4.25"), rows("select b.sName, printf('%g', h.fAmount) from T_PRODUCTDOC_HEADER h"
                + " join T_BPARTNER b on b._id = h.nBPartnerID"));
    }

    // ------------------------------------------------------------------ helpers

    private VipSettingsActivity openVipSettings() throws Exception {
        // Clicks the member setting row on the settings page and returns the activity that the
        // click starts.
        Activity setting = MemberPages.openSettings(session);
        setting.findViewById(R.id.setting_member_setting).performClick();
        return Screens.follow(setting);
    }

    private static void save(Activity activity) {
        // title_right_text is the save action on both the settings screen and the grade editor.
        // Idling the main looper lets posted work, such as the toast or the finish, run before the
        // caller asserts.
        activity.findViewById(R.id.title_right_text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText field(Activity activity, int id) {
        return ((LayoutLeftTextRightEditText) activity.findViewById(id)).getEditText();
    }

    private static List<String> levels(Activity settings) {
        android.widget.AbsListView list = settings.findViewById(R.id.member_grade_list);
        List<String> levels = new ArrayList<>();
        // The adapter is null-checked on every pass, so an unfilled list gives an empty result
        // instead of throwing; this lets the method be polled from waitFor.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            levels.add(MemberPages.text(list.getAdapter().getView(i, null, list)));
        }
        return levels;
    }

    private static void clickLevel(Activity settings, int position) {
        android.widget.AbsListView list = settings.findViewById(R.id.member_grade_list);
        // Builds a fresh row view and clicks it, which works only because getView itself sets each
        // row's click handler.
        list.getAdapter().getView(position, null, list).performClick();
    }
}
