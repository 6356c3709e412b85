package com.ixsalia.print.selflabel.font;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 标签文字可选的字号（磅），取中文字号从八号到初号，从小到大排列。
 */
public final class FontSizeProvider {

    private static final FontSizeProvider INSTANCE = new FontSizeProvider();

    // 八号 5、七号 5.5、小六 6.5、六号 7.5、小五 9、五号 10.5、小四 12、四号 14、小三 15、
    // 三号 16、小二 18、二号 22、小一 24、一号 26、小初 36、初号 42
    private final List<Float> fontSizes = Collections.unmodifiableList(Arrays.asList(
            5f, 5.5f, 6.5f, 7.5f, 9f, 10.5f, 12f, 14f, 15f, 16f, 18f, 22f, 24f, 26f, 36f, 42f));

    private FontSizeProvider() {
    }

    public static FontSizeProvider getInstance() {
        return INSTANCE;
    }

    public List<Float> getFontSizes() {
        return fontSizes;
    }
}
