/*
 * View contract the presenter drives: load outcome callbacks, plus setters mirroring the four
 * option flags and the count.
 */
package com.ixsalia.member.setting.sms;

import com.ixsalia.member.setting.SettingView;

public interface SmsSettingView extends SettingView {
    void loadSuccess();

    void loadFail();

    void setOptionA(boolean checked);

    void setOptionB(boolean checked);

    void setOptionC(boolean checked);

    void setOptionD(boolean checked);

    void setCount(int count);

    @Override
    boolean isAdd();


}
