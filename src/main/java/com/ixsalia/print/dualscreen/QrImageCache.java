/*
 * Abstract source of two indexed image-file lists, a main one and a fallback one, each with a
 * count.
 */
package com.ixsalia.print.dualscreen;

import java.io.File;
import java.util.WeakHashMap;

public abstract class QrImageCache {
    static {
        new WeakHashMap<>();
    }

    public abstract File getFallbackFile(int index);

    public abstract int getFallbackCount();

    public abstract File getFile(int index);

    public abstract int getCount();
}
