/*
 * Creates random identifiers that tie a group of records together through a spare field.
 */
package com.ixsalia.models;

import java.util.UUID;

/**
 * 备用字段中用来关联一组记录的标识（如同一次作废生成的红冲记录）
 */
public final class SpareIdGenerator {
    private SpareIdGenerator() {
    }

    public static String generate() {
        // A random UUID with its four hyphens removed, leaving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
