/*
 * Turns the commission rules kept as a JSON string in the clothes auto-sale settings into
 * CommissionRuleInfo objects, builds the default values a new rule starts with, and formats a
 * rule's tiers, validity period, status and staff for display. calculateCommission applies a
 * rule's tiered ratios progressively: each level's ratio is charged only on the slice of the
 * amount between the previous level's amount and its own. getRatioMap indexes tiers by level and
 * is shared by the description text and the calculation. Every method reads the application
 * singleton or a passed Context and keeps no state between calls.
 */
package com.ixsalia.commission

import android.content.Context
import android.text.Html
import android.text.TextUtils
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings
import com.ixsalia.db.inface.ISelectItemEntity
import com.ixsalia.db.model.UserQueryHelper
import com.ixsalia.db.promotion.entity.DateSelectEntity
import com.ixsalia.db.util.StringUtil
import com.ixsalia.promotion.ui.datePicker.DateSettingEntity
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import kotlin.math.min

/**
 * 提成帮助类
 */
object CommissionRuleManager {

    /**
     * 加载提成规则列表
     */
    fun loadRules(): List<CommissionRuleInfo> {
        val ruleList = mutableListOf<CommissionRuleInfo>()
        val clothesAutoSaleSettings = ClothesAutoSaleSettings(RootApplication.getInstance())
        // The settings helper is closed right after the string is read, before any parsing starts.
        val quotaClassify = clothesAutoSaleSettings.getCommissionRuleJson()
        clothesAutoSaleSettings.close()
        val userQueryHelper = UserQueryHelper(RootApplication.getInstance())
        // Users are loaded once, with getUsers(false), so rules flagged as applying to all staff
        // can be filled from the current user list instead of a stored staffs array.
        val userList = userQueryHelper.getUsers(false)
        userQueryHelper.close()
        if (!TextUtils.isEmpty(quotaClassify)) {
            val ruleArray = JSONArray(quotaClassify)
            for (i in 0..ruleArray.length() - 1) {
                val ruleObject = ruleArray.optJSONObject(i)
                val specificRatiosJSONArray = ruleObject.optJSONArray("specificRatios")
                val specificRatios = mutableListOf<SpecificRatio>()
                for (j in 0..specificRatiosJSONArray.length() - 1) {
                    val specificRatiosJSONObject = specificRatiosJSONArray.optJSONObject(j)
                    specificRatios.add(SpecificRatio(
                            specificRatiosJSONObject.optLong("id"),
                            specificRatiosJSONObject.optInt("level"),
                            specificRatiosJSONObject.optString("amount"),
                            specificRatiosJSONObject.optString("ratio")))
                }
                val applicableStaffsJSONObject = ruleObject.optJSONObject("applicableStaffs")
                val ruleInfo = CommissionRuleInfo(
                        ruleObject.optLong("id"),
                        ruleObject.optBoolean("enable"),
                        ruleObject.optString("ruleName"),
                        ApplicableStaffs(applicableStaffsJSONObject.optBoolean("all"), mutableListOf<ApplicableStaff>().apply {
                            // When all is true the stored staffs array is not read, so the staff
                            // list reflects whichever users exist at load time.
                            if (applicableStaffsJSONObject.optBoolean("all")) {
                                userList.forEach {
                                    add(ApplicableStaff(it.id, it.name, it.phone))
                                }
                            } else {
                                val staffsJSONArray = applicableStaffsJSONObject.optJSONArray("staffs")
                                for (k in 0..staffsJSONArray.length() - 1) {
                                    val staffJSONObject = staffsJSONArray.optJSONObject(k)
                                    add(ApplicableStaff(staffJSONObject.optLong("id"), staffJSONObject.optString("name"), staffJSONObject.optString("phone")))
                                }
                            }
                        }),
                        ruleObject.optJSONObject("validateTime").let {
                            ValidateTime(it.optLong("startTime"), it.optLong("endTime"))
                        },
                        ruleObject.optJSONObject("calculateRule").let {
                            // The calculation rule id is read from the key _id, unlike the other
                            // objects, which use id.
                            CalculationRule(it.optLong("_id"), it.optString("name"))
                        },
                        specificRatios
                )
                ruleList.add(ruleInfo)
            }
        }
        return ruleList
    }

    /**
     * 获取默认提成规则列表
     */
    fun getDefaultRuleList(): List<ISelectItemEntity> {
        val ruleList = mutableListOf<ISelectItemEntity>()
        // Only one calculation rule is offered, with id 0; getDefaultCalculationRule takes it by
        // index 0 and casts it back.
        ruleList.add(CalculationRule(0, RootApplication.getInstance().getString(R.string.commission_rule_one)))
        return ruleList
    }

    /**
     * 获取日期限制类型列表
     */
    fun getDateSettingTypes(): MutableList<ISelectItemEntity> {
        val typeList = mutableListOf<ISelectItemEntity>()
        val strings = RootApplication.getAppResources().getStringArray(R.array.date_setting_type)
        (0..1).forEach {
            typeList.add(DateSettingEntity(it.toLong(), Html.fromHtml(strings[it])))
        }
        return typeList
    }

    /**
     * 获取创建提成规则时默认添加的个人提成名称
     */
    fun getIndividualCommissionName() : String {
        return RootApplication.getInstance().getString(R.string.individual_commission);
    }

    /**
     * 获取创建提成规则时默认的金额分层提成列表
     */
    fun getDefaultSpecificRatios(): List<SpecificRatio> {
        // Tier ids are the database id prefix followed by a fixed suffix, parsed as a Long; the
        // five tiers have levels 0 to 4, upper amounts 10000.00 to 50000.00 and ratio 0.00.
        val prefix = RootApplication.getDbHelper().getIdPrefix()
        return mutableListOf<SpecificRatio>().apply {
            add(SpecificRatio((prefix + "112001").toLong(), 0, "10000.00", "0.00"))
            add(SpecificRatio((prefix + "112002").toLong(), 1, "20000.00", "0.00"))
            add(SpecificRatio((prefix + "112003").toLong(), 2, "30000.00", "0.00"))
            add(SpecificRatio((prefix + "112004").toLong(), 3, "40000.00", "0.00"))
            add(SpecificRatio((prefix + "112005").toLong(), 4, "50000.00", "0.00"))
        }
    }

    /**
     * 默认提成计算规则
     */
    fun getDefaultCalculationRule(): CalculationRule {
        return getDefaultRuleList()[0] as CalculationRule
    }

    /**
     * 创建默认日期类型选择控制对象
     */
    fun createDefaultDateSelectEntity(): DateSelectEntity {
        // Start date and time are now; end date and expire date share this same formatted string.
        val timeCodes = StringUtil.formatFuture(StringUtil.DATE_PATTERN, 100)
        val builder = DateSelectEntity.Builder()
        builder.setType(0)
        builder.setExpireDate(timeCodes)
        builder.setExpireTime(StringUtil.getFutureTime(100))
        builder.setWeekly(StringBuilder("1000000000000000000000000000000"))
        builder.setHoliday(StringBuilder("0000000"))
        builder.setStartTime(System.currentTimeMillis())
        builder.setStartDate(StringUtil.formatTime("" + System.currentTimeMillis(), StringUtil.DATE_PATTERN))
        builder.setEndTime(StringUtil.getFutureTime(100))
        builder.setEndDate(timeCodes)
        return builder.build()
    }

    /**
     * 获取比率描述
     */
    fun getRatioDescription(ruleInfo: CommissionRuleInfo, maxLevel: Int): String {
        val builder = StringBuilder()
        // Example: level 0 at 10000 with ratio 1 and level 1 at 20000 with ratio 2, with maxLevel
        // 1, give 0-10000 , 1%;10000-20000 , 2%.
        val ratioMap = getRatioMap(ruleInfo, maxLevel)
        for (ratioEntry in ratioMap.entries) {
            val key = ratioEntry.key
            val value = ratioEntry.value
            if (key >= 0 && maxLevel >= key) {
                if (key == 0) {
                    builder.append("0-${value.amount} , ${value.ratio}%")
                } else {
                    // A later tier's lower bound is the previous level's amount, so that level
                    // must be in the map.
                    builder.append("${ratioMap[key - 1]!!.amount}-${value.amount}" + " , " + "${value.ratio}%")
                }
                // The separator is left out only after the maxLevel entry, so if maxLevel is above
                // the highest stored level the text ends with a semicolon.
                if (key != maxLevel) {
                    builder.append(";")
                }
            }
        }
        return builder.toString()
    }

    /**
     * 按层级取出 0..maxLevel 范围内的分层比例
     */
    fun getRatioMap(ruleInfo: CommissionRuleInfo, maxLevel: Int): Map<Int, SpecificRatio> {
        val ratioMap = HashMap<Int, SpecificRatio>()
        val ratioSize = ruleInfo.specificRatios.size
        for (i in 0..ratioSize - 1) {
            val specificRatio = ruleInfo.specificRatios[i]
            if (specificRatio.level in 0..maxLevel) {
                // A duplicate level overwrites the earlier one, so the last tier in list order
                // wins; tiers outside 0..maxLevel are dropped.
                ratioMap.put(specificRatio.level, specificRatio)
            }
        }
        return ratioMap
    }

    /**
     * 判断提成规则是否无期限
     */
    fun isValidateTimeUnlimited(ruleInfo: CommissionRuleInfo): Boolean {
        // Both times zero, or an end time falling in year 2118 or later, count as no limit.
        return if (ruleInfo.validateTime.startTime == 0L && 0L == ruleInfo.validateTime.endTime) {
            true
        } else {
            val calendar = Calendar.getInstance()
            calendar.time = Date(ruleInfo.validateTime.endTime)
            calendar.get(Calendar.YEAR) >= 2118
        }
    }

    /**
     * 获取提成规则的日期限制描述
     */
    fun getValidateTimeText(context: Context, ruleInfo: CommissionRuleInfo): String {
        // The pattern comes from a string resource and is applied with the default locale and time
        // zone.
        val simpleDateFormat = SimpleDateFormat(context.getString(R.string.pos_pos_SimpleDateFormatDay))
        return if (isValidateTimeUnlimited(ruleInfo)) {
            context.getString(R.string.date_setting_type_not_limit)
        } else {
            "${simpleDateFormat.format(Date(ruleInfo.validateTime.startTime))}~${simpleDateFormat.format(Date(ruleInfo.validateTime.endTime))}"
        }
    }

    /**
     * 获取提成规则的启用状态文本
     */
    fun getEnableText(context: Context, ruleInfo: CommissionRuleInfo): String {
        return if (ruleInfo.enable) {
            context.getString(R.string.commission_rule_enable)
        } else {
            context.getString(R.string.commission_rule_disable)
        }
    }

    /**
     * 根据比例计算提成金额
     */
    @JvmStatic
    fun calculateCommission(amount: Double, ruleInfo: CommissionRuleInfo): String {
        val commission: Double
        // The highest level marks the top tier; every level from 0 up to it must be present, since
        // each is read with !!.
        val maxRatio = ruleInfo.specificRatios.maxBy { it.level }
        var maxLevel = if (maxRatio != null) {
            maxRatio.level
        } else {
            0
        }
        val ratioMap = getRatioMap(ruleInfo, maxLevel)
        var level = 0
        // Finds the level the amount reaches: each tier's amount is its upper bound, so the amount
        // belongs to the first tier whose amount exceeds it, and anything at or above the top
        // tier's amount belongs to the top tier.
        for (i in 0..maxLevel) {
            val minAmount = ratioMap[i]!!.amount.toDouble()
            // For the top level both bounds are the same amount, so the inner check cannot pass
            // and the loop ends below with level set to maxLevel.
            val maxAmount = ratioMap[if (i + 1 > maxLevel) maxLevel else i + 1]!!.amount.toDouble()
            if (amount >= minAmount) {
                if (amount < maxAmount) {
                    level = min(ratioMap[i]!!.level + 1, maxLevel)
                    break
                }
                // Below the top level this value is only a placeholder that the next iteration
                // replaces.
                level = if (i == maxLevel) maxLevel else 0
                if (i != maxLevel) {
                    continue
                } else {
                    break
                }
            } else {
                level = i
                break
            }
        }
        // Sums each tier's slice times its ratio as a percent. Example with tiers 10000, 20000 and
        // 30000 and an amount of 25000: level is 2, so 10000 is charged at level 0's ratio, 10000
        // at level 1's and 5000 at level 2's.
        commission = (0..level).map {
            val levelRatio = ratioMap[it]!!
            // Level 0 covers the amount up to its own threshold, the reached level covers what
            // remains above the previous threshold, and levels in between take their full width.
            if (it == 0) {
                (if (amount > ratioMap[0]!!.amount.toDouble()) ratioMap[0]!!.amount.toDouble() else amount) * levelRatio.ratio.toDouble() / 100
            } else if (it == level) {
                (amount - ratioMap[it - 1]!!.amount.toDouble()) * levelRatio.ratio.toDouble() / 100
            } else {
                (levelRatio.amount.toDouble() - ratioMap[it - 1]!!.amount.toDouble()) * levelRatio.ratio.toDouble() / 100
            }
        }.sumByDouble { it }
        // The sum is returned through Double.toString with no rounding.
        return commission.toString()
    }

    /**
     * 获取提成所有可选用户
     */
    fun getUserSelectItems(showAll: Boolean): MutableList<ISelectItemEntity> {
        val selectItemEntities = mutableListOf<ISelectItemEntity>()
        val userQueryHelper = UserQueryHelper(RootApplication.getInstance())
        // showAll is passed straight to getUsers, whereas loadRules always asks with false.
        val userList = userQueryHelper.getUsers(showAll)
        userQueryHelper.close()
        selectItemEntities.addAll(userList)
        return selectItemEntities
    }

    /**
     * 获取提成规则的适用员工描述
     */
    fun getApplicableStaffNames(context: Context, ruleInfo: CommissionRuleInfo): String {
        val staffNameBuilder = StringBuilder()
        if (ruleInfo.applicableStaffs.all) {
            staffNameBuilder.append(context.getString(R.string.pay_type_all))
        } else {
            for (i in 0..ruleInfo.applicableStaffs.staffs.size - 1) {
                val staff = ruleInfo.applicableStaffs.staffs[i]
                staffNameBuilder.append(staff.name)
                // Names are joined with commas and no trailing separator; an empty staff list
                // gives an empty string.
                if (i != ruleInfo.applicableStaffs.staffs.lastIndex) {
                    staffNameBuilder.append(",")
                }
            }
        }
        return staffNameBuilder.toString()
    }

}
