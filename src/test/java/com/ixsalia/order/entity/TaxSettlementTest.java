/*
 * Builds three order lines that carry tax entities and checks the totals from
 * TaxSettlement.calculate, together with its per-tax summaries keyed by tax id.
 */
package com.ixsalia.order.entity;

import static org.junit.Assert.assertEquals;

import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.entity.TaxInSettementEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** An order's taxes: included taxes come out of the price, added ones on top; one summary per tax. */
@RunWith(RobolectricTestRunner.class)
public class TaxSettlementTest {

    @Test
    public void includedAndAddedTaxesAreSummedPerTaxAndReturnsLeftOut() {
        // VAT is 10 % included in the price; the service charge is 5 % added on top.
        TaxEntity vat = new TaxEntity(1, "增值税", 10, TaxEntity.TYPE_INCLUDED);
        TaxEntity service = new TaxEntity(2, "服务费", 5, TaxEntity.TYPE_ADDED);
        ArrayList<OrderProduct> products = new ArrayList<>(Arrays.asList(
                product(110, 1, null, vat, service),
                // sold at a promotion price of 11
                product(22, 2, 11d, vat),
                // a returned line
                product(50, -1, null, vat)));

        // With VAT included, 110 has a net of 100 and 2 × 11 = 22 has a net of 20, giving a net of
        // 120 and VAT of 12. The returned line, with quantity -1, counts in neither figure.
        TaxSettlement settlement = TaxSettlement.calculate(products);

        assertEquals(120, settlement.totalNet, 1e-9);
        // totalTax holds only the added 5 % of the first line's net 100, because the included 12
        // is already inside the prices.
        assertEquals(5, settlement.totalTax, 1e-9);
        // 110 with its added 5, and 2 x 11
        assertEquals(137, settlement.totalAmount, 1e-9);
        TaxInSettementEntity vatSummary = settlement.taxSummaries.get(1L);
        assertEquals("增值税", vatSummary.taxName);
        assertEquals(12, vatSummary.amountOfTax, 1e-9);
        assertEquals(120, vatSummary.amountOfProductList, 1e-9);
        // spareField1 is 0 for the included tax but equals the tax amount, 5, for the added one.
        assertEquals(0, vatSummary.spareField1, 1e-9);
        TaxInSettementEntity serviceSummary = settlement.taxSummaries.get(2L);
        assertEquals(5, serviceSummary.amountOfTax, 1e-9);
        assertEquals(100, serviceSummary.amountOfProductList, 1e-9);
        assertEquals(5, serviceSummary.spareField1, 1e-9);
    }

    /**
     * Builds an order line with the given price, quantity and taxes; a null finalPrice leaves no
     * separate sale price set.
     */
    private static OrderProduct product(double price, double quantity, Double finalPrice, TaxEntity... taxes) {
        OrderProduct product = new OrderProduct();
        product.price = price;
        product.quantity = quantity;
        product.finalPrice = finalPrice;
        product.taxes = new ArrayList<>(Arrays.asList(taxes));
        return product;
    }
}
