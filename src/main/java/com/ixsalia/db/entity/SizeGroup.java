/*
 * Immutable id and name for a size group plus its list of sizes, with equals and hashCode based on
 * all three. The constructor swaps a null list for an empty one, so getChildren never returns
 * null.
 */
package com.ixsalia.db.entity;

import com.ixsalia.product.models.SizeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 尺码组（T_STRING 中的一行，其下的尺码行以它的 _id 为 nFieldType）及其尺码
 */
public class SizeGroup implements Serializable {
    private final long groupId;
    private final String groupName;
    private final List<SizeInfo> children;

    public SizeGroup(long groupId, String groupName, List<SizeInfo> children) {
        this.groupId = groupId;
        this.groupName = groupName;
        // The given list is kept, not copied. Later changes to it, or through getChildren, change
        // this group and its hashCode.
        this.children = children == null ? new ArrayList<>() : children;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<SizeInfo> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof, rather than a class check, lets a subclass instance compare equal.
        if (!(o instanceof SizeGroup)) {
            return false;
        }
        SizeGroup other = (SizeGroup) o;
        return groupId == other.groupId && (groupName == null ? other.groupName == null : groupName.equals(other.groupName))
                && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(groupId);
        result = 31 * result + (groupName == null ? 0 : groupName.hashCode());
        return 31 * result + children.hashCode();
    }

    @Override
    public String toString() {
        return "SizeGroup{groupId=" + groupId + ", groupName='" + groupName + "', children=" + children + '}';
    }
}
