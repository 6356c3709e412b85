/*
 * Immutable tax definition plus editor state: isSelected is public and mutable, and the usage
 * count and closed flag are filled only by the longer constructor. equals and hashCode cover id,
 * name, rate and type only. The same tax therefore compares equal whether or not it is selected,
 * used or closed.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 税率（t_tax）
 */
public class TaxEntity implements Serializable {
    /** 在编辑商品时被选中（界面状态，不参与比较） */
    public boolean isSelected;

    /** 税的计算方式：价内税，售价已含税 */
    public static final int TYPE_INCLUDED = 1;
    /** 税的计算方式：价外税，在售价之外另加 */
    public static final int TYPE_ADDED = 0;

    private final long id;
    private final String sName;
    /** 税率（百分比） */
    private final double fValue;
    private final int nType;

    public TaxEntity(long id, String sName, double fValue, int nType) {
        this.id = id;
        this.sName = sName;
        this.fValue = fValue;
        this.nType = nType;
    }

    /** 使用这个税的商品数 */
    private int applicableItems;
    /** 已停用 */
    private boolean closed;

    /**
     * Chains to the four-argument constructor, which on its own leaves applicableItems at 0 and
     * closed at false.
     */
    public TaxEntity(long id, String sName, double fValue, int nType, int applicableItems, boolean closed) {
        this(id, sName, fValue, nType);
        this.applicableItems = applicableItems;
        this.closed = closed;
    }

    public int getApplicableItems() {
        return applicableItems;
    }

    /**
     * Returns the closed flag under a column-style name.
     */
    public boolean getnIsClosed() {
        return closed;
    }

    public long getId() {
        return id;
    }

    public String getsName() {
        return sName;
    }

    public double getfValue() {
        return fValue;
    }

    public int getnType() {
        return nType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TaxEntity)) {
            return false;
        }
        TaxEntity other = (TaxEntity) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0. This matches
        // Double.hashCode, so equal objects hash alike.
        return id == other.id && nType == other.nType && Double.compare(fValue, other.fValue) == 0
                && (sName == null ? other.sName == null : sName.equals(other.sName));
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(id);
        result = 31 * result + (sName == null ? 0 : sName.hashCode());
        result = 31 * result + Double.hashCode(fValue);
        return 31 * result + nType;
    }
}
