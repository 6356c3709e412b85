/*
 * Checks product pairs through ProductDataSourceProxy, where uploadFile(…, big, small, count)
 * records a pair, queryProducts lists pairs whose names match a LIKE pattern, and copyFile tells
 * whether an id holds a given role. In local mode the pair is kept on the big product's T_PRODUCT
 * row in nSpareField5 and fSpareField2. In network mode the same calls succeed while those local
 * columns stay zero. LQKConfiguration's network mode is global state, so tearDown puts it back to
 * 0 before closing the session.
 */
package com.ixsalia.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.product.datasource.ProductDataSourceProxy;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The product pairs (a big package converted into its small one) that automatic stock
 * conversion keeps, through the data source the configuration chooses: local, or the server in network mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductPairTest {
    private Session session;
    /**
     * The product ids of the two styles, as strings, because the proxy methods take string ids.
     */
    private String box;
    private String piece;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        List<ColorInfo> colors = Products.setUpShop();
        // Each style gets a single size, 7001, so each addStyle call yields one product whose id
        // is kept.
        box = String.valueOf(Products.addStyle("袜子整盒", "6910", "60", colors.get(0), 7001));
        piece = String.valueOf(Products.addStyle("袜子", "6911", "6", colors.get(0), 7001));
    }

    @After
    public void tearDown() {
        // The network mode is reset before the session closes, so a test that fails while in
        // network mode does not leave later tests reading from the server.
        LQKConfiguration.getInstance().setNetworkMode(0);
        session.close();
    }

    @Test
    public void localPairsArePairedListedAndUnpaired() {
        ProductDataSourceProxy pairs = new ProductDataSourceProxy(RuntimeEnvironment.getApplication());
        // Pairs one box with 12 pieces; the first argument is passed as an empty string.
        assertTrue(pairs.uploadFile("", box, piece, "12").isSuccess());
        // Only the box row is changed: nSpareField5 holds the piece id, and fSpareField2 holds 12.
        assertEquals("[" + box + " " + piece + " 12]", Products.rows("SELECT _id, nSpareField5, fSpareField2 FROM T_PRODUCT WHERE nSpareField5 <> 0").toString());
        assertEquals("袜子整盒 -> 袜子 x12", describe(pairs.queryProducts("%袜%", 0).get(0)));
        // copyFile is true for the box as bigProduct and for the piece as smallProduct, but false
        // for the piece as bigProduct.
        assertTrue(pairs.copyFile(box, "bigProduct"));
        assertTrue(pairs.copyFile(piece, "smallProduct"));
        assertFalse(pairs.copyFile(piece, "bigProduct"));

        // the opposite direction is refused
        NetworkResponse3 opposite = pairs.uploadFile("", piece, box, "1");
        assertFalse(opposite.isSuccess());
        // The refusal has code -4.
        assertEquals(-4, opposite.getCode());

        // Once isValid(box) has returned true, even the match-all pattern "%%" lists no pair.
        assertTrue(pairs.isValid(box));
        assertTrue(pairs.queryProducts("%%", 0).isEmpty());
    }

    @Test
    public void inNetworkModeThePairsAreKeptAtTheServer() throws Exception {
        // the new products reach the server by themselves (the login registered the upload listeners)
        com.ixsalia.main.PosScreen.waitFor(() -> {
            java.util.Set<String> ids = new java.util.HashSet<>();
            session.server.rows(Session.PHONE, "T_PRODUCT").forEach(row -> ids.add(row.getAsJsonObject().get("_id").getAsString()));
            return ids.contains(box) && ids.contains(piece);
        });
        // The proxy is built after the switch.
        LQKConfiguration.getInstance().setNetworkMode(1);
        ProductDataSourceProxy pairs = new ProductDataSourceProxy(RuntimeEnvironment.getApplication());
        assertTrue(pairs.uploadFile("", box, piece, "12").isSuccess());
        assertEquals("袜子整盒 -> 袜子 x12", describe(pairs.queryProducts("%袜%", 0).get(0)));
        assertTrue(Products.rows("SELECT 1 FROM T_PRODUCT WHERE nSpareField5 <> 0").isEmpty()); // nothing changed locally
        assertTrue(pairs.isValid(box));
        assertTrue(pairs.queryProducts("%%", 0).isEmpty());
    }

    /**
     * Formats a pair map, for example bigName 袜子整盒, smallName 袜子 and num 12 give "袜子整盒 -> 袜子 x12";
     * a missing key prints as null.
     */
    private static String describe(java.util.Map<String, String> pair) {
        return pair.get("bigName") + " -> " + pair.get("smallName") + " x" + pair.get("num");
    }
}
