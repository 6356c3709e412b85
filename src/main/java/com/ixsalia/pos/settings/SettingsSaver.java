/*
 * Contract for settings pages that report unsaved edits and save them.
 */
package com.ixsalia.pos.settings;

import com.ixsalia.ui.container.TitleBar;

public interface SettingsSaver {
    boolean isChanged();

    void save();
    void save(TitleBar titleBar);
}
