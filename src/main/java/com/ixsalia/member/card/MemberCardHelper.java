/*
 * Holds static helpers for member card screens. One group maps card status codes to localized
 * messages. The other checks whether a user lookup, keyed by the user id stored in preferences,
 * returns exactly one user whose ID equals that id parsed as a number. Each lookup opens its own
 * UserQueryHelper and closes it before returning.
 */
package com.ixsalia.member.card;

import android.content.Context;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.UserEntity;
import com.ixsalia.db.model.UserQueryHelper;
import com.ixsalia.util.ParseUtil;
import com.ixsalia.vip.R;

import java.util.ArrayList;

public class MemberCardHelper {

    /**
     * 根据状态码，获取与会员卡相关的错误信息
     */
    public static String getErrorMessage(int status) {
        // Only 380001, 380003 and 380004 have messages, so any other code, including 380002,
        // yields an empty string rather than null.
        switch (status) {
            case 380001:
                return RootApplication.getAppContext().getString(R.string.pos_member_card_in_use);
            case 380003:
                return RootApplication.getAppContext().getString(R.string.pos_member_card_in_lock);
            case 380004:
                return RootApplication.getAppContext().getString(R.string.pos_member_card_already_return);
            default:
                return "";
        }
    }

    /**
     * 判断查询结果是否只有一个用户，并且该用户就是当前登录的用户
     * @param context 上下文
     * @return true:只有一个且为当前用户，否则 false
     */
    public static boolean isSoleUserInQuery(Context context) {
        UserQueryHelper mUserProvider = new UserQueryHelper(context);
        String userAccount = RootApplication.getPreferences().getUserId();
        ArrayList<UserEntity> mUserList = mUserProvider.queryUsers(userAccount);
        // The size check runs first, so get(0) is never reached on an empty list. For example, a
        // stored id "12" is true only when the one returned user has ID 12.
        boolean isSole = mUserList.size() == 1 && mUserList.get(0).getID() == ParseUtil.parseId(userAccount);
        mUserProvider.close();
        return isSole;
    }

    /**
     * 判断列表结果是否只有一个用户，并且该用户就是当前登录的用户
     * @param context 上下文
     * @return true:只有一个且为当前用户，否则 false
     */
    public static boolean isSoleUserInList(Context context) {
        UserQueryHelper mUserProvider = new UserQueryHelper(context);
        String userAccount = RootApplication.getPreferences().getUserId();
        // Does the same check as isSoleUserInQuery, but reads the users through listUsers instead
        // of queryUsers.
        ArrayList<UserEntity> mUserList = mUserProvider.listUsers(userAccount);
        boolean isSole = mUserList.size() == 1 && mUserList.get(0).getID() == ParseUtil.parseId(userAccount);
        mUserProvider.close();
        return isSole;
    }

    /**
     * 判断状态码是否表示会员卡已退卡
     * @param status 状态码
     * @return true:已退卡，false:不是已退卡
     */
    public static boolean isCardReturned(int status) {
        // This is the same code that getErrorMessage maps to the already-returned message.
        return status == 380004;
    }
}
