/*
 * Holds the outcome of an online pay step: whether it succeeded, whether the screen should
 * refresh, and an info text. The one-argument constructor means no refresh and empty info, and
 * equals and hashCode compare all three fields.
 */
package com.ixsalia.report.onlinepay

class OnlinePayResultEntity(
    /**
     * 是否成功
     */
    val isSuccess: Boolean,
    /**
     * 是否需要刷新界面
     */
    val isNeedRefresh: Boolean, val info: String
) {

    constructor(isSuccess: Boolean) : this(isSuccess, false, "")

    override fun toString(): String {
        return "OnlinePayResultEntity(" +
                "isSuccess=$isSuccess, " +
                "isNeedRefresh=$isNeedRefresh, " +
                "info=$info" +
                ")"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is OnlinePayResultEntity) return false

        return isSuccess == other.isSuccess &&
                isNeedRefresh == other.isNeedRefresh &&
                info == other.info
    }

    /**
     * For example, true, false and "" give (1 * 31 + 0) * 31 + 0 = 961.
     */
    override fun hashCode(): Int {
        var result = if (isSuccess) 1 else 0
        result = 31 * result + if (isNeedRefresh) 1 else 0
        result = 31 * result + info.hashCode()
        return result
    }
}
