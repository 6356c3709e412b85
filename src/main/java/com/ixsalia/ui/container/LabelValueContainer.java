package com.ixsalia.ui.container;

/**
 * 布局中的一行“标签 + 输入框”，同 {@link LayoutSlot}（行内第一个 TextView 是标签，最后一个是数值）。
 */
public class LabelValueContainer extends LayoutSlot {

    public LabelValueContainer(int layoutId) {
        super(layoutId);
    }
}
