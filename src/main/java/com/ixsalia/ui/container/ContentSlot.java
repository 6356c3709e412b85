/*
 * Binds a block's root view, then looks up its header and title children by id inside that root.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 页面中带标题栏的一块内容：绑定到这块的根控件时，header 为其中的标题栏（slot_header），
 * title 为标题文字（slot_title）
 */
public class ContentSlot extends ViewContainer<View> {
    public final ViewContainer<View> header = new ViewContainer<>(R.id.slot_header);
    public final ViewContainer<TextView> title = new ViewContainer<>(R.id.slot_title);

    public ContentSlot(int layoutId) {
        super(layoutId);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // A missing id gives the child a null view.
        header.setView(view.findViewById(header.getLayoutId()));
        title.setView(view.findViewById(title.getLayoutId()));
    }
}
