/*
 * Holds electronic scale settings; the secondary constructor omits isOpenWeight2Quantity and
 * always passes false, so callers can build it from four arguments.
 */
package com.ixsalia.db.entity

import androidx.annotation.Keep

/**
 * 电子秤相关数据
 */
@Keep
data class ScaleEntity(
  val isOpenWeigh: Boolean,
  val isOpenPosScale: Boolean,
  val isOpenWeight2Quantity: Boolean = false,
  val scaleCompanyType: Int,
  val scaleCompanyAddress: String = ""
) {

  constructor(
    isOpenWeigh: Boolean,
    isOpenPosScale: Boolean,
    scaleCompanyType: Int,
    scaleCompanyAddress: String = ""
  ):this(isOpenWeigh,isOpenPosScale,false,scaleCompanyType,scaleCompanyAddress)

}
