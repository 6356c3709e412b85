package com.ixsalia.util

/**
 * 一次操作的结果：是否成功、结果码和提示（没有提示时为空字符串）
 */
class OperationResult(val success: Boolean, val code: Int, val message: String)
