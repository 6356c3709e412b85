/*
 * Wraps one stored CardReader as the unit that getSelections returns. It holds the reader and
 * nothing else.
 */
package com.ixsalia.print.cardreader;

/**
 * 收银时使用的一台读卡器。
 */
public class CardReaderSelection {
    private final CardReader reader;

    public CardReaderSelection(CardReader reader) {
        this.reader = reader;
    }

    public CardReader getReader() {
        return reader;
    }
}
