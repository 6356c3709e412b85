/*
 * Encodes print content for a given printer into bytes by deferring entirely to the inherited
 * PrintEncoder behavior.
 */
package com.ixsalia.print.escpos;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.model.encoder.PrintEncoder;

public class EscPosEncoder extends PrintEncoder {

    @Override
    public byte[] toBytes(PrintContent content, PrinterInfo printer) {
        return super.toBytes(content, printer);
    }
}
