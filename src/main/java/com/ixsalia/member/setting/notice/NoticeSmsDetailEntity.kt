package com.ixsalia.member.setting.notice

/**
 * 一条发给会员的通知短信：内容、发送状态（1 成功）、失败原因、手机号、发送和接收时间、模板、类型及模板参数
 */
data class NoticeSmsDetailEntity(
    val content: String? = null,
    val sendStatus: Int = 1,
    val errCode: String? = null,
    val errorDesc: String? = null,
    val phoneNum: String? = null,
    val sendDate: String? = null,
    val receiveDate: String? = null,
    val templateCode: String? = null,
    val typeInt: Int? = null,
    val typeText: String? = null,
    val params: Map<String, Any?>? = null,
)

/**
 * 一页短信记录；message 为没有记录或出错时显示的文字，hasMore 为还有下一页
 */
data class NoticeSmsDetailPageResult(
    val list: MutableList<NoticeSmsDetailEntity>,
    val message: String?,
    val hasMore: Boolean,
)
