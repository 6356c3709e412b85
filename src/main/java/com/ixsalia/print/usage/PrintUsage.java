/*
 * Supplies the printers that one kind of print job is sent to.
 */
package com.ixsalia.print.usage;

import com.ixsalia.print.model.PrinterInfo;

import java.util.List;

/**
 * 一种打印用途：发给哪些打印机。
 */
public interface PrintUsage {
    List<PrinterInfo> getPrinters();
}
