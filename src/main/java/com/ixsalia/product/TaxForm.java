/*
 * A form contract that TaxManager fills from a stored tax and reads back when inserting or
 * updating one.
 */
package com.ixsalia.product;

public interface TaxForm {

    public void setName(String type);

    public void setFValue(String fValue);

    public void setApplicableItems(int count);

    public void setEnable(boolean enable);

    public void setItemsPricing(int count);

    public String getName();

    public String getFValue();

    public String getItemsPricing();

    public String getEnable();
}
