/*
 * Checks which colours the clothing colour picker dialog lists: first from the local database,
 * then from the server's T_STRING rows once network mode is on. Each test logs in through Session
 * in logIn and closes it in close. openPicker builds a bare activity, shows the picker and pumps
 * the main looper until rows appear. names reads the visible rows back out of the RecyclerView,
 * and count runs a one-value SQL query for the database checks.
 */
package com.ixsalia.kyanite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.main.ReplenishmentTest;
import com.ixsalia.product.retail.product.clothes.ClothesColorSelectorDialogX;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The clothing colour picker's colours, read through the colour repository (DefaultColorRepository):
 * the shop's own list, or the server's in network mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ColorRepositoryTest {
    /**
     * Logged-in session from logIn. Its server field records the requests the app sent and holds
     * the per-account tables that the second test seeds.
     */
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        // Network mode is reset before the session closes, so a mode set by one test does not
        // carry into the next.
        LQKConfiguration.getInstance().setNetworkMode(0);
        session.close();
    }

    @Test
    public void thePickerShowsTheShopsColoursKeptInItsDatabase() throws Exception {
        ClothesColorSelectorDialogX picker = openPicker();
        // the shop's first palette, stored in its database on first reading, in the shop's order
        List<String> names = names(picker);
        List<String> stored = new ArrayList<>();
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select sFieldName from T_STRING where nFieldType = 2 and sIsActive = 'Y' order by nSortNo, _id", null)) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0));
            }
        }
        assertTrue(names.size() > 10);
        // names holds only the rows the RecyclerView has laid out, so it is compared with the
        // same-length prefix of the stored list. subList throws if the picker shows more names
        // than the table holds.
        assertEquals(stored.subList(0, names.size()), names);
        assertEquals("黑色", names.get(0));
        // Zero requests to the colour endpoint shows the list came from the database without
        // asking the server.
        assertEquals(0, session.server.received("/api/color/list").size());
    }

    @Test
    public void inNetworkModeThePickerShowsTheColoursTheServerHolds() throws Exception {
        // computeIfAbsent gives the account an empty T_STRING table if it has none, so the rows
        // added below are the whole server-side list.
        JsonArray strings = session.server.account(Session.PHONE).shop.tables.computeIfAbsent("T_STRING", k -> new JsonArray());
        strings.add(colour("9001", "藏青", "Y"));
        // An inactive row ('N'), expected to be left out, so the single active colour is all the
        // assertion below expects.
        strings.add(colour("9002", "卡其", "N"));
        LQKConfiguration.getInstance().setNetworkMode(1);

        ClothesColorSelectorDialogX picker = openPicker();
        assertEquals("[藏青]", names(picker).toString());
        assertEquals(1, session.server.received("/api/color/list").size());
        // No colour rows in the local table: in network mode the server's list is shown without
        // being stored.
        assertEquals(0, count("select count(*) from T_STRING where nFieldType = 2"));
    }

    private static ClothesColorSelectorDialogX openPicker() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClothesColorSelectorDialogX picker = new ClothesColorSelectorDialogX(activity);
        picker.show();
        // the colours come from a background read, posted back to the main thread
        for (int i = 0; i < 100 && names(picker).isEmpty(); i++) {
            ReplenishmentTest.idle();
        }
        return picker;
    }

    /** The colour names the picker shows, without its blank placeholders. */
    private static List<String> names(ClothesColorSelectorDialogX picker) {
        RecyclerView colours = picker.findViewById(R.id.rv_clothes_color_selector);
        List<String> names = new ArrayList<>();
        // Only the children currently attached are visited, so rows scrolled off screen are not
        // counted.
        for (int i = 0; i < colours.getChildCount(); i++) {
            String name = ((TextView) colours.getChildAt(i).findViewById(R.id.item_clothes_color_selector_tv_color_name)).getText().toString();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Builds one server-side T_STRING row with every value as a string. nFieldType 2 is the same
     * type the first test's query selects.
     */
    private static JsonObject colour(String id, String name, String active) {
        JsonObject row = new JsonObject();
        row.addProperty("_id", id);
        row.addProperty("nFieldType", "2");
        row.addProperty("sFieldName", name);
        row.addProperty("sSpareField1", String.valueOf(0xFF1F2F5F));
        row.addProperty("sIsActive", active);
        return row;
    }

    private static int count(String sql) {
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(sql, null)) {
            // count(*) returns exactly one row, so moving to the first row is enough.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
