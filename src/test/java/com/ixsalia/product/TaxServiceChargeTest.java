/*
 * Robolectric tests on the en-GB product settings page, for a shop with one shirt in size S. The
 * tax test walks from the settings page through the tax rule list and the rule editor into
 * RetailProductList in picker mode, then hands each screen's result back by hand with
 * receiveResult, so that each screen's reaction can be checked in turn. It checks the new T_TAX
 * row, the tax id stored on the product and the count shown on the settings row. The service
 * charge test checks that a rate above 100 is refused and that an accepted rate lands in
 * LQKConfiguration.
 */
package com.ixsalia.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Tax rules and the service charge, on the product page of a release that charges them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rGB-w1280dp-h800dp-land")
public class TaxServiceChargeTest {
    private Session session;
    private long shirt;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        List<ColorInfo> colors = Products.setUpShop();
        shirt = Products.addStyle("衬衫", "6901", "99", colors.get(0), 7001);
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void aTaxRuleIsAddedForPickedProductsAndCountedOnTheRow() throws Exception {
        // Opens the product page through ProductSettingsTest's helper; the tax count stays hidden
        // while no tax rule exists.
        MainSetting setting = ProductSettingsTest.openProductPage(session);
        TextView count = setting.findViewById(R.id.tv_tax);
        assertEquals(View.GONE, count.getVisibility());
        setting.findViewById(R.id.tax).performClick();
        // peekNextStartedActivity leaves the intent queued for Screens.follow and keeps it to pass
        // back with the result later.
        Intent toRules = Shadows.shadowOf(setting).peekNextStartedActivity();
        ProductTaxRuleActivity rules = Screens.follow(setting);
        rules.findViewById(R.id.type_add_tax).performClick();
        Intent toEditor = Shadows.shadowOf(rules).peekNextStartedActivity();
        ProductTaxRuleEditActivity editor = Screens.follow(rules);
        ((EditText) editor.findViewById(R.id.et_tax_name)).setText("VAT");
        ((EditText) editor.findViewById(R.id.et_tax_value)).setText("6");
        editor.findViewById(R.id.rb_tax_included).performClick();
        editor.findViewById(R.id.tv_tax_items).performClick();
        // getNextStartedActivity takes the picker intent off the queue; the list is built from it
        // directly, not followed.
        Intent pick = Shadows.shadowOf(editor).getNextStartedActivity();
        RetailProductList list = RetailProductListTest.open(pick);
        ListView rows = list.findViewById(R.id.lv_product);
        // Position 1 checks row 0, the shop's only product, the shirt.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 1, 0);
        list.findViewById(R.id.confirm_right).performClick();
        // The list's result is delivered to the editor by hand, for the same request intent that
        // started the list.
        Shadows.shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf((Activity) list).getResultIntent());
        assertEquals("适用商品：1 个", ((TextView) editor.findViewById(R.id.tv_tax_items)).getText().toString());
        editor.findViewById(R.id.btn_tax_save).performClick();
        assertTrue(editor.isFinishing());

        String tax = Products.rows("SELECT _id FROM T_TAX WHERE sName = 'VAT'").get(0);
        // The rule is stored with rate 6, nSpareField1 set to 1 once tax-included was picked, and
        // marked active "Y".
        assertEquals("[VAT 6 1 Y]", Products.rows("SELECT sName, fValue, nSpareField1, sIsActive FROM T_TAX").toString());
        // The picked product stores the new rule's id in sSpareField8.
        assertEquals("[" + tax + "]", Products.rows("SELECT sSpareField8 FROM T_PRODUCT WHERE _id = ?", String.valueOf(shirt)).toString());

        // A result from the editor makes the rule list reload.
        Shadows.shadowOf(rules).receiveResult(toEditor, Activity.RESULT_OK, new Intent());
        ListView taxes = rules.findViewById(R.id.lv_load_Tax);
        assertEquals(2, taxes.getAdapter().getCount()); // the head and the tax
        Screens.shot(rules, "product-tax-rules");
        rules.findViewById(R.id.back).performClick();
        Shadows.shadowOf(setting).receiveResult(toRules, Activity.RESULT_OK, Shadows.shadowOf(rules).getResultIntent());
        // Passing the rule list's result back makes the settings row show one rule.
        assertEquals("1", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
    }

    @Test
    public void theServiceChargeRateIsSaved() throws Exception {
        MainSetting setting = ProductSettingsTest.openProductPage(session);
        setting.findViewById(R.id.pos_product_service_charge_l).performClick();
        ServiceChargeActivity charge = Screens.follow(setting);
        charge.findViewById(R.id.cbl_service_charge).performClick();
        ((EditText) charge.findViewById(R.id.et_service_charge_rate)).setText("150");
        charge.findViewById(R.id.btn_service_charge_save).performClick();
        // A rate of 150 is refused and the screen stays open.
        assertEquals(false, charge.isFinishing()); // more than 100 %
        ((EditText) charge.findViewById(R.id.et_service_charge_rate)).setText("10");
        charge.findViewById(R.id.btn_service_charge_save).performClick();
        assertTrue(charge.isFinishing());
        assertTrue(LQKConfiguration.getInstance().isServiceChargeEnabled());
        // The accepted rate is stored as the number 10.0.
        assertEquals(10.0, LQKConfiguration.getInstance().getServiceChargeRate(), 0);
    }
}
