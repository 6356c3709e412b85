/*
 * Keeps one commission rule under edit as separate field relays and stores the full rule list as
 * JSON through ClothesAutoSaleSettings. The constructor loads the selection lists and the stored
 * rules. bindSubscriptions must be called first: each rule pushed into originRuleRelay is then
 * split into the field relays, and combineLatest folds their latest values back into
 * editableRuleRelay. saveRule and deleteRule compare, validate and rewrite the whole list, then
 * report the outcome as a HandlerMessage code on messageRelay. dispose ends the subscriptions.
 */
package com.ixsalia.commission

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSON
import com.jakewharton.rxrelay2.BehaviorRelay
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.db.entity.UserEntity
import com.ixsalia.db.inface.ISelectItemEntity
import com.ixsalia.rx.util.ListRelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiPredicate
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function6
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

class CommissionRuleViewModel(context: Context) {
    /**
     * Result codes carried by the HandlerMessage objects that saveRule, validateRule and
     * deleteRule post on messageRelay.
     */
    val unchangedCode: Int = 0
    private val appContext: Context = context
    val emptyNameCode: Int = 1
    val duplicateNameCode: Int = 2
    val saveSuccessCode: Int = 3
    val saveFailedCode: Int = 4
    val deleteSuccessCode: Int = 7
    val deleteFailedCode: Int = 8
    /**
     * Starts at true, so the enable input of combineLatest already has a value before any rule is
     * loaded.
     */
    val settingEnableRelay: BehaviorRelay<Boolean> =
        BehaviorRelay.createDefault<Boolean>(true)

    val commissionNameRelay: BehaviorRelay<String> = BehaviorRelay.create<String>()
    val applicableStaffsRelay: BehaviorRelay<ApplicableStaffs> =
        BehaviorRelay.create<ApplicableStaffs>()

    val validateTimeRelay: BehaviorRelay<ValidateTime> = BehaviorRelay.create<ValidateTime>()
    val calculateRuleRelay: BehaviorRelay<CalculationRule> =
        BehaviorRelay.create<CalculationRule>()

    val specificRatiosRelay: ListRelay<SpecificRatio> =
        ListRelay.createDefault(ArrayList())


    /**
     * The rule as it was loaded; saveRule compares the edited rule against it to detect that
     * nothing changed.
     */
    val originRuleRelay: BehaviorRelay<CommissionRuleInfo> =
        BehaviorRelay.create<CommissionRuleInfo>()
    /**
     * The working copy. Fields that no field relay covers, such as id, survive only because
     * combineLatest copies from this relay's current value.
     */
    val editableRuleRelay: BehaviorRelay<CommissionRuleInfo> =
        BehaviorRelay.create<CommissionRuleInfo>()
    val messageRelay: BehaviorRelay<HandlerMessage> =
        BehaviorRelay.create<HandlerMessage>()
    /**
     * All stored rules. They serve as the source for duplicate-name and id lookups and as the list
     * that saveRule and deleteRule write back.
     */
    private val originRuleInfos: ListRelay<CommissionRuleInfo> =
        ListRelay.createDefault(ArrayList())

    val allRules: ListRelay<ISelectItemEntity> =
        ListRelay.createDefault(ArrayList())
    val cashierItems: ListRelay<ISelectItemEntity> =
        ListRelay.createDefault(ArrayList())
    val allUsers: ListRelay<ISelectItemEntity> =
        ListRelay.createDefault(ArrayList())
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * CommissionRuleInfo supports copy, so it is a data class and == compares every property;
     * distinctUntilChanged uses this test to drop rebuilt rules equal to the previous one.
     */
    private object RuleInfoEqualityPredicate : BiPredicate<CommissionRuleInfo, CommissionRuleInfo> {
        override fun test(t1: CommissionRuleInfo, t2: CommissionRuleInfo): Boolean {
            return t1 == t2
        }
    }

    /**
     * Loads everything eagerly during construction, before any subscription exists.
     */
    init {
        allRules.accept(loadStaffItems())
        cashierItems.accept(loadCashierItems())
        allUsers.accept(loadAllUsers())
        originRuleInfos.accept(CommissionRuleManager.loadRules())
    }

    // An entry with id 0 stands for all users: the result then holds every user with a real id.
    fun toApplicableStaffs(selectedItems: List<ISelectItemEntity>): MutableList<ApplicableStaff> {
        val staffs: MutableList<ApplicableStaff> = ArrayList()
        val size: Int = selectedItems.size
        var all: Boolean = false
        var i: Int = 0
        while (i < size) {
            // Every selected item must be a UserEntity, or the cast throws.
            val staff: UserEntity = selectedItems.get(i) as UserEntity
            // For the ids [5, 0, 7], the 5 is added and then cleared, every user with a nonzero id
            // is filled in, the loop breaks before 7, and all becomes true.
            if (staff.getID() == 0L) {
                all = true
                staffs.clear()
                for (item in allUsers.getValue()) {
                    val item: UserEntity = item as UserEntity
                    if (item.getID() != 0L) {
                        staffs.add(ApplicableStaff(item.getID(), item.getName(), item.getPhone()))
                    }
                }
                break
            } else {
                staffs.add(
                    ApplicableStaff(
                        staff.getID(), staff.getName(),
                        staff.getPhone()
                    )
                )
            }
            i++
        }
        // Publishing here feeds combineLatest, so this call also updates editableRuleRelay.
        applicableStaffsRelay.accept(ApplicableStaffs(all, staffs))
        return staffs
    }

    fun deleteRule() {
        // Deletes by the edited rule's id. If no stored rule has that id, the list is written back
        // unchanged and success is still reported.
        val info = editableRuleRelay.getValue()
        val infos: MutableList<CommissionRuleInfo> = originRuleInfos.getValue()
        val rules = JSONArray()
        // Writes every loaded rule except the one with the edited id. originRuleInfos in memory
        // drops it once the write succeeds.
        for (iRuleInfo: CommissionRuleInfo in infos) {
            if (iRuleInfo.id == info.id) {
                continue
            }
            val rule = JSONObject(JSON.toJSONString(iRuleInfo))
            rules.put(rule)
        }
        // A settings object is opened for this write and closed before its result is checked.
        val settings = ClothesAutoSaleSettings(appContext)
        val result: Boolean = settings.saveCommissionRules(rules.toString())
        settings.close()
        if (result) {
            // filter builds a new list, so the relay receives a fresh value rather than a mutated
            // one.
            originRuleInfos.accept(infos.filter { it.id != info.id }.toMutableList())
            messageRelay.accept(HandlerMessage(deleteSuccessCode, ""))
        } else {
            messageRelay.accept(HandlerMessage(deleteFailedCode, ""))
        }
    }

    private fun loadStaffItems(): List<ISelectItemEntity> {
        return CommissionRuleManager.getDefaultRuleList()
    }

    private fun loadCashierItems(): MutableList<ISelectItemEntity> {
        return CommissionRuleManager.getDateSettingTypes()
    }

    private fun loadAllUsers(): MutableList<ISelectItemEntity> {
        return CommissionRuleManager.getUserSelectItems(true)
    }

    /**
     * Matches by id only; the names are not compared.
     */
    private fun isExistingRule(info: CommissionRuleInfo): Boolean {
        for (iRuleInfo: CommissionRuleInfo in originRuleInfos.getValue()) {
            if (info.id == iRuleInfo.id) {
                return true
            }
        }
        return false
    }

    /**
     * Emptiness is checked on commissionNameRelay, but duplicates are checked on info.ruleName.
     * The first stored rule with the same name decides: the same id counts as editing that rule
     * itself, and a different id posts duplicateNameCode and returns false.
     */
    private fun validateRule(info: CommissionRuleInfo): Boolean {
        var uniqueOrEdit: Boolean = false
        if (commissionNameRelay.getValue().isNullOrEmpty()) {
            messageRelay.accept(HandlerMessage(emptyNameCode, ""))
            uniqueOrEdit = false
        } else {
            for (iRuleInfo: CommissionRuleInfo in originRuleInfos.getValue()) {
                if (info.ruleName == iRuleInfo.ruleName) {
                    if (info.id == iRuleInfo.id) {
                        uniqueOrEdit = true
                    } else {
                        messageRelay.accept(
                            HandlerMessage(
                                duplicateNameCode, ""
                            )
                        )
                        uniqueOrEdit = false
                    }
                    return uniqueOrEdit
                }
            }
            uniqueOrEdit = true
        }
        return uniqueOrEdit
    }

    fun toStaffIds(staffs: ApplicableStaffs): LongArray {
        // The size is at least 1, so the all case fits a single 0. With all set the result is [0],
        // three staff give their three ids, and no staff without all also gives [0], since
        // LongArray starts zeroed.
        val staffIds = LongArray(max(staffs.staffs.size, 1))
        if (staffs.all) {
            staffIds[0] = 0
        } else {
            val size: Int = staffs.staffs.size
            var i = 0
            while (i < size) {
                staffIds[i] = (staffs.staffs.get(i)).id
                ++i
            }
        }
        return staffIds
    }

    fun dispose() {
        disposables.dispose()
    }

    fun saveRule() {
        val originRule = originRuleRelay.getValue()
        var rule = editableRuleRelay.getValue()
        // Uses data-class equality. An untouched rule posts unchangedCode and writes nothing.
        if (originRule == rule) {
            messageRelay.accept(HandlerMessage(unchangedCode, ""))
            return
        }
        if (!validateRule(rule)) {
            return
        }
        // Both times at 0 are read as unset and replaced with the default date range.
        if (rule.validateTime.startTime == 0L && 0L == rule.validateTime.endTime) {
            val defaultTimeItem = CommissionRuleManager.createDefaultDateSelectEntity()
            rule = rule.copy(
                validateTime = ValidateTime(
                    defaultTimeItem.startTime,
                    defaultTimeItem.endTime
                )
            )
        }
        // A rule with an unknown id is new: it gets the current millisecond time as its id, is
        // appended, and is pushed back into editableRuleRelay, so later saves or deletes find it
        // by that id.
        if (!isExistingRule(rule)) {
            rule = rule.copy(id = System.currentTimeMillis())
            originRuleInfos.add(rule)
            editableRuleRelay.accept(rule)
            Log.i("", rule.toString())
        }
        val infos: MutableList<CommissionRuleInfo> = originRuleInfos.getValue()
        val rules = JSONArray()
        // Keeps the stored order and puts the edited rule in place of the entry with its id.
        for (iRuleInfo: CommissionRuleInfo in infos) {
            if (iRuleInfo.id == rule.id) {
                val rule = JSONObject(JSON.toJSONString(rule))
                rules.put(rule)
            } else {
                val rule = JSONObject(JSON.toJSONString(iRuleInfo))
                rules.put(rule)
            }
        }
        val settings = ClothesAutoSaleSettings(appContext)
        val result: Boolean = settings.saveCommissionRules(rules.toString())
        settings.close()
        if (result) {
            messageRelay.accept(HandlerMessage(saveSuccessCode, ""))
        } else {
            messageRelay.accept(HandlerMessage(saveFailedCode, ""))
        }
    }

    fun bindSubscriptions() {
        // This subscription is registered before the field fan-out, so editableRuleRelay holds the
        // new rule before combineLatest copies from it.
        disposables.add(originRuleRelay.subscribe(editableRuleRelay))
        disposables.add(originRuleRelay.subscribe(Consumer { originRule ->
            settingEnableRelay.accept(originRule.enable)
            commissionNameRelay.accept(originRule.ruleName)
            // An all flag with no listed staff is expanded to explicit users. toApplicableStaffs
            // first publishes its own ApplicableStaffs value, and then this value with all set to
            // true follows it.
            if (originRule.applicableStaffs.all && originRule.applicableStaffs.staffs.isEmpty()) {
                applicableStaffsRelay.accept(
                    ApplicableStaffs(
                        true,
                        toApplicableStaffs(allUsers.getValue())
                    )
                )
            } else {
                applicableStaffsRelay.accept(originRule.applicableStaffs)
            }

            validateTimeRelay.accept(originRule.validateTime)
            calculateRuleRelay.accept(originRule.calculateRule)
            specificRatiosRelay.accept(originRule.specificRatios)
        }))
        // Emits only after all six relays hold a value. After that, each field change yields a
        // copy of the current editable rule with those six fields replaced.
        disposables.add(
            Observable.combineLatest(
                settingEnableRelay,
                commissionNameRelay,
                applicableStaffsRelay,
                validateTimeRelay,
                calculateRuleRelay,
                specificRatiosRelay,
                Function6<Boolean, String, ApplicableStaffs, ValidateTime, CalculationRule, MutableList<SpecificRatio>, CommissionRuleInfo> { enable, name, staffs, time, rule, ratio ->
                    editableRuleRelay.getValue().copy(
                        enable = enable,
                        ruleName = name,
                        applicableStaffs = staffs,
                        validateTime = time,
                        calculateRule = rule,
                        specificRatios = ratio
                    )
                }).distinctUntilChanged(RuleInfoEqualityPredicate).subscribe(
                editableRuleRelay
            )
        )
    }
}
