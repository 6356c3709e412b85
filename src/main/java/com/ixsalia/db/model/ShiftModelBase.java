/*
 * Holds two static id codes; defineSchema always throws AbstractMethodError, and construction
 * passes a null context.
 */
package com.ixsalia.db.model;

public class ShiftModelBase extends SqlModel {
    public static long idCodeFirst = 150001;
    public static long idCodeSecond = 150003;

    protected void defineSchema() {
        throw new AbstractMethodError();
    }

    protected ShiftModelBase() {
        super(null);
    }
}
