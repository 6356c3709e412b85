/*
 * Default getters read the shop id and user credentials from the application preference manager on
 * each access, so they follow current preferences; companyId simply returns shopId.
 */
package com.ixsalia.report.interactor.changepayment

import com.ixsalia.basic.RootApplication

interface ShopSession {
    val shopId: String
        get() = RootApplication.getIxsaliaPreferenceManager().shopId
    val userPhone: String
        get() = RootApplication.getIxsaliaPreferenceManager().userPhone
    val userPassword: String
        get() = RootApplication.getIxsaliaPreferenceManager().userPassword
    val userId: String
        get() = RootApplication.getIxsaliaPreferenceManager().userId

    /**
     * 单店没有另外的公司编号，公司即店铺本身
     */
    val companyId: String
        get() = shopId
}
