/*
 * Pairs a PrinterInfo with every PrinterUsage2 whose flag the printer reports through hasUsage.
 * The list is built once in the constructor, in enum declaration order (RECEIPT, TAG, KITCHEN),
 * and getUsages returns that same internal list.
 */
package com.ixsalia.print;

import com.ixsalia.print.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一台已添加的打印机和它被选作的用途。
 */
public class PrinterSelection {
    private final PrinterInfo printer;
    private final List<PrinterUsage2> usages = new ArrayList<>();

    public PrinterSelection(PrinterInfo printer) {
        this.printer = printer;
        for (PrinterUsage2 usage : PrinterUsage2.values()) {
            if (printer.hasUsage(usage.getFlag())) {
                usages.add(usage);
            }
        }
    }

    public PrinterInfo getPrinter() {
        return printer;
    }

    public List<PrinterUsage2> getUsages() {
        return usages;
    }
}
