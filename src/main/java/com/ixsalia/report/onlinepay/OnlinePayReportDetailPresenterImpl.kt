/*
 * Presents the detail actions of an online-payment report: rebuilding recharge and settlement
 * records from the local temp store, querying settlement and payment status, and resubmitting a
 * recharge. Each public action runs its query or write on an RxJava io thread and delivers the
 * outcome to mView on the Android main thread. Every subscription goes into one
 * CompositeDisposable. Member recharges are delegated to the repository, which the constructor
 * wires up, so the repository must be set before submitRecharge runs. Actions that go over the
 * network switch the view's loading state on first and off again on both the success and error
 * paths.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.basic.RootApplication
import com.ixsalia.entity.VipTempEntity
import com.ixsalia.models.OnlinePayModel
import com.ixsalia.models.VipTempModel
import com.ixsalia.util.OperationResult
import com.ixsalia.util.common.StringUtil
import com.ixsalia.util.json.JsonParser
import com.ixsalia.util.network.response.NetworkResponse3
import com.ixsalia.vip.R
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject

/**
 * @describe 在线支付报表详情的Presenter
 * -Model 单元负责数据的读取，并将其返回给上层。
 * -View 单元负责View UI的绘制，并把管理的数据显示到View UI上。
 * -Presenter 单元负责数据和UI间逻辑的通讯。它从View 得到事件消息，并获取Model数据再更新到View上。
 * Presenter 起到一个管理的作用,让View和Model低耦合，仅仅完成自己职责范围内的事情。
 */

class OnlinePayReportDetailPresenterImpl : com.ixsalia.report.onlinepay.OnlinePayReportPresenter {
    /**
     * MVP框架必备,持有他们的引用
     */
    val mView: com.ixsalia.report.onlinepay.OnlinePayView
    /**
     * Set only through setRepository, which OnlinePayReportRepositoryImpl's init block calls while
     * this presenter's constructor runs; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: com.ixsalia.report.onlinepay.OnlinePayStrategy

    /**
     * 创建Observable生命周期的管理容器CompositeDisposable
     */
    private val mCompositeDisposable by lazy {
        // Created on the first add call, so a presenter that never starts an action never
        // allocates one.
        CompositeDisposable()
    }

    /**
     * @param mView View 层的接口类
     */
    constructor(mView: com.ixsalia.report.onlinepay.OnlinePayView) {
        // mView is assigned before setPresenter so the view's callback sees a presenter whose view
        // is already set.
        this.mView = mView
        // 保存与当前Presenter绑定的view
        mView.setPresenter(this)
        // 创建一个OnlinePayReportRepositoryImpl对象
        com.ixsalia.report.onlinepay.OnlinePayReportRepositoryImpl(this)
    }

    /**
     * 生成充值记录
     * @param mContext     mContext
     * @param sOrderNo     输入参数订单号码
     * @param time         输入参数订单记账时间
     */
    override fun generateRechargeRecord(mContext: Context, sOrderNo: String, time: Long) {
        mCompositeDisposable.add(
                Observable.create(ObservableOnSubscribe<Pair<Boolean, VipTempEntity?>> {
                    // The temp store is opened and closed inside the emitter, so each subscription
                    // uses its own instance on the io thread.
                    val tempDB = VipTempModel(RootApplication.getInstance())
                    val dbVipData = tempDB.queryEntity(VipTempEntity::class.java, sOrderNo, time, time)
                    tempDB.close()
                    // No local row for this order and time: emit a false flag so the subscriber
                    // shows nothing.
                    if (null == dbVipData) {
                        it.onNext(Pair(false, null))
                        it.onComplete()
                        return@ObservableOnSubscribe
                    }
                    // A row with a blank vipCardNo is still emitted, but flagged false, so no
                    // recharge record view is offered for it.
                    if (StringUtil.isBlankOrNull(dbVipData.vipCardNo)) {
                        it.onNext(Pair(false, dbVipData))
                    } else {
                        it.onNext(Pair(true, dbVipData))
                    }
                    it.onComplete()
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // second is non-null whenever first is true, because true is emitted
                            // only alongside a found row, so the !! below cannot fail on that
                            // path.
                            if (it.first) {
                                mView.showGenerateThisRechargeRecordView(it.second!!, sOrderNo, time)
                            }
                        }, { it.printStackTrace() }))
    }

    /**
     * 设置Repository
     * @param repository Repository
     */
    override fun setRepository(repository: com.ixsalia.report.onlinepay.OnlinePayStrategy) {
        this.repository = repository
    }

    /**
     * 生成结算记录
     * @param mContext     mContext
     * @param sOrderNo     输入参数订单号码
     * @param time         输入参数订单记账时间
     */
    override fun generateSettlementRecord(mContext: Context, sOrderNo: String, time: Long) {
        mCompositeDisposable.add(
                Observable.create(ObservableOnSubscribe<Pair<Boolean, String?>> {
                    val tempDB = VipTempModel(RootApplication.getInstance())
                    // Looks up a settlement record for the order within the time range time..time,
                    // which pins it to that exact time.
                    val dbVipData = tempDB.querySettlementRecord(sOrderNo, time, time)
                    tempDB.close()
                    if (null == dbVipData) {
                        it.onNext(Pair(false, null))
                        it.onComplete()
                        return@ObservableOnSubscribe
                    }
                    // Unlike the recharge case there is no further check, so any non-null result
                    // enables the settlement view.
                    it.onNext(Pair(true, dbVipData))
                    it.onComplete()
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.first) {
                                mView.showGenerateThisSettlementRecordView(it.second!!, sOrderNo, time)
                            }
                        }, { it.printStackTrace() }))
    }

    /**
     * 补查结算记录
     * @param mContext      mContext
     * @param sOrderNo      输入参数订单号码
     * @param time          输入参数订单记账时间
     * @param operationLog  输入参数订单操作日志
     */
    override fun checkSettlementOrder(mContext: Context, sOrderNo: String, time: Long, operationLog: String) {
        // Loading is shown before subscribing and hidden in both the success and error callbacks.
        mView.showLoading(true)
        mCompositeDisposable.add(
                Observable.create<android.util.Pair<NetworkResponse3, Boolean>>(SettlementOrderQuery(time, sOrderNo, operationLog))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The response success plus the Boolean from SettlementOrderQuery
                            // picks the final flag passed to showSettlementOrderState: true/true
                            // gives false, true/false gives true.
                            if (it.first.isSuccess && it.second) {
                                mView.showSettlementOrderState(mContext, sOrderNo, 0, time, false, false)
                                mView.reloadOperationLog(sOrderNo, time)
                                mView.showMessage(RootApplication.getAppResources().getString(com.ixsalia.db.R.string.check_success))
                            } else if (it.first.isSuccess && !it.second) {
                                mView.showSettlementOrderState(mContext, sOrderNo, 0, time, false, true)
                                mView.reloadOperationLog(sOrderNo, time)
                                mView.showMessage(RootApplication.getAppResources().getString(com.ixsalia.db.R.string.check_success))
                            } else {
                                // On a failed response the operation log is not reloaded and the
                                // self-check failure text is shown instead of the success text.
                                mView.showSettlementOrderState(mContext, sOrderNo, 0, time, false, true)
                                mView.showMessage(RootApplication.getAppResources().getString(com.ixsalia.db.R.string.pos_repair_self_find_fail))

                            }
                            mView.showLoading(false)
                        }, {
                            mView.showLoading(false)
                            // Errors from the query show the throwable's message, or the network
                            // hint when it has none.
                            mView.showMessage(it.message ?: RootApplication.getAppResources()
                            .getString(com.ixsalia.db.R.string.please_check_network))
                        })
        )
    }

    /**
     * 查询在线交易记录状态
     * @param mContext           mContext
     * @param sOrderNo           输入参数验证订单号码
     * @param monthRecordDate    输入参数订单记账时间
     * @param verify_id          输入参数流水Id
     */
    override fun checkPayStatus(mContext: Context, sOrderNo: String, monthRecordDate: Long, verify_id: Long) {
        mView.showLoading(true)
        mCompositeDisposable.add(
                Observable.fromCallable {
                    // The blocking network call and log write in queryPayStatus run on the io
                    // thread through fromCallable.
                    return@fromCallable queryPayStatus(mContext, sOrderNo, monthRecordDate, verify_id)
                }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.isSuccess) {
                                mView.showState(mContext, sOrderNo, monthRecordDate, verify_id, true)
                                // The operation log is reloaded with verify_id as its time
                                // argument, not monthRecordDate.
                                mView.reloadOperationLog(sOrderNo, verify_id)
                                mView.showMessage(RootApplication.getAppResources().getString(com.ixsalia.db.R.string.check_success))
                            } else {
                                mView.showState(mContext, sOrderNo, monthRecordDate, verify_id, false)
                                // An empty message from queryPayStatus falls back to the generic
                                // charge-failed text.
                                mView.showMessage(if (it.message.isEmpty())
                                    RootApplication.getAppResources().getString(R.string.submitted_charge_failed)
                                else it.message)

                            }
                            mView.showLoading(false)
                        }, {
                            mView.showLoading(false)
                            mView.showMessage(it.message
                                    ?: RootApplication.getAppResources().getString(com.ixsalia.db.R.string.please_check_network))
                        })
        )
    }

    /**
     * 查询在线充值记录
     * @param mContext           mContext
     * @param verifyOrderNo      输入参数验证订单号码
     * @param monthRecordDate    输入参数订单记账时间
     * @param verify_id          输入参数流水Id
     * @return NetworkResponse3
     */
    private fun queryPayStatus(mContext: Context, verifyOrderNo: String?,
                               monthRecordDate: Long, verify_id: Long): NetworkResponse3 {
        var res = ""
        var networkResponse: NetworkResponse3?
        val queryRes = OnlinePayModel().queryOrderStatus(verifyOrderNo, monthRecordDate, 1)
        res = queryRes.body as String
        // Two sentinel bodies come before JSON parsing: an empty body maps to a timeout with code
        // 0, and "-1" maps to a network error with code -1.
        if ("" == res) {//超时
            networkResponse = NetworkResponse3(false, 0, mContext.getString(R.string.pay_status_timeout))
        } else if ("-1" == res) {
            networkResponse = NetworkResponse3(false, -1, mContext.getString(com.ixsalia.rhodolite.R.string.pos_wallet_error_network))
        } else {
            var paySuccess: Boolean
            val map = JsonParser.parseToMap<Any>(res)
            if (map.containsKey("result")) {
                // Compared by toString, so a Boolean true or the text "true" both count; any other
                // value falls through to the generic failure with code 0.
                paySuccess = "true" == map["result"].toString()
                if (paySuccess) {
                    if (map.containsKey("data")) {
                        // data decides the code: "0" gives paying with code 0, "-1" gives failure
                        // with code -1, "1" gives the only success with code 1, and any other
                        // value gives failure with code 0. For example,
                        // {"result":"true","data":"1"} yields NetworkResponse3(true, 1, ...).
                        if ("0" == map["data"].toString()) { //支付中
                            networkResponse = NetworkResponse3(false, 0, mContext.getString(R.string.pay_status_paying))
                        } else if ("-1" == map["data"].toString()) { //支付失败
                            networkResponse = NetworkResponse3(false, -1, mContext.getString(com.ixsalia.db.R.string.pay_status_fail))
                        } else if ("1" == map["data"].toString()) { //支付成功
                            networkResponse = NetworkResponse3(true, 1, mContext.getString(com.ixsalia.util.R.string.pay_status_success))
                        } else {
                            networkResponse = NetworkResponse3(false, 0, mContext.getString(com.ixsalia.db.R.string.pay_status_fail))
                        }
                    } else {
                        networkResponse = NetworkResponse3(false, 0, mContext.getString(com.ixsalia.db.R.string.pay_status_fail))
                    }
                } else {
                    networkResponse = NetworkResponse3(false, 0, mContext.getString(com.ixsalia.db.R.string.pay_status_fail))
                }

            } else {
                paySuccess = false
                networkResponse = NetworkResponse3(paySuccess, 0, mContext.getString(com.ixsalia.db.R.string.pay_status_fail))
            }
        }
        //添加交易日志
        VipTempModel(RootApplication.getInstance()).let {
            // Stored time is verify_id minus 1000*60*60*24 = 86,400,000 ms (one day); this fits in
            // Int before being subtracted from the Long.
            it.addTransactionLog(verifyOrderNo, networkResponse!!.code.toString(), networkResponse!!.message, verify_id - 1000 * 60 * 60 * 24, System.currentTimeMillis())
            it.close()
        }
        // Every branch above assigns networkResponse, so this !! does not throw.
        return networkResponse!!
    }

    /**
     * 提交充值记录
     * @param mContext      mContext
     * @param sOrderNo      输入参数订单编号
     * @param time          输入参数订单记账时间
     * @param operationLog  输入参数订单操作日志
     */
    override fun submitRecharge(mContext: Context, sOrderNo: String, time: Long, operationLog: String) {
        mView.showLoading(true)
        mCompositeDisposable.add(
                Observable.create(ObservableOnSubscribe<OperationResult> {
                    VipTempModel(RootApplication.getInstance()).let { dbVipTemp ->
                        val vipTempData = dbVipTemp.queryEntity(VipTempEntity::class.java, sOrderNo, time, time)
                        dbVipTemp.close()
                        // An order with no card number counts as success with code 0 and makes no
                        // repository call.
                        val result = if (StringUtil.isBlankOrNull(vipTempData.vipCardNo)) {
                            OperationResult(true, 0, "")
                        } else {
                            // Existing members go to generateVipRecharge, which calls
                            // repository.chargeMember; others go to generateVipRechargeRemote,
                            // which calls repository.createMember.
                            if (vipTempData.isExistingMember) {
                                //补创建充值记录
                                generateVipRecharge(mContext, vipTempData)
                            } else {
                                //联网补充值
                                generateVipRechargeRemote(mContext, vipTempData)
                            }
                        }
                        if (result.success) {
                            // Failures while updating the operation log are only printed, so the
                            // recharge result is still emitted below.
                            try {
                                val dbOperationLog = VipTempModel(mContext)
                                // operationLog must be JSON array text; otherwise JSONArray throws
                                // into the catch and the log is left unchanged.
                                val operationLogArray = JSONArray(operationLog)
                                operationLogArray.put(JSONObject().apply {
                                    put("time", System.currentTimeMillis())
                                    put("isClick", true)
                                    put("info", mContext.getString(com.ixsalia.rhodolite.R.string.the_merchant_manually_generates_the_recharge_record))
                                })
                                // The record time is set on this instance before
                                // updateOperationLog, which receives the record id and the fixed
                                // string "1,7".
                                dbOperationLog.setRecordTime(time)
                                dbOperationLog.updateOperationLog(operationLogArray.toString(), vipTempData.recordId, "1,7")
                                dbOperationLog.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Emitted whether or not the log update succeeded.
                        it.onNext(result)
                        it.onComplete()
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.success) {
                                // The operation log is reloaded only after a successful result, so
                                // the view picks up the entry appended above.
                                mView.reloadOperationLog(sOrderNo, time)
                                mView.showMessage(RootApplication.getAppResources().getString(R.string.submitted_charge_successfully))

                            } else {
                                mView.showMessage(if (it.message.isEmpty())
                                    RootApplication.getAppResources().getString(R.string.submitted_charge_failed)
                                else it.message)
                            }
                            mView.showLoading(false)
                        }, {
                            // Covers exceptions thrown in the emitter, such as from the repository
                            // call, since those in the log update are caught.
                            mView.showLoading(false)
                            mView.showMessage(it.message
                                    ?: RootApplication.getAppResources().getString(com.ixsalia.db.R.string.please_check_network))
                        })
        )
    }

    /**
     * 生成会员充值记录，补创建充值记录操作通过repository
     * @param mContext        mContext
     * @param vipTempEntity   临时数据对象
     * @return OperationResult
     */
    override fun generateVipRecharge(mContext: Context, vipTempEntity: VipTempEntity): OperationResult {
        // Runs on the caller's thread, here the io thread of submitRecharge.
        return repository.chargeMember(mContext, vipTempEntity)
    }

    /**
     * 联网充值记录，联网补充值操作通过repository
     * @param mContext          mContext
     * @param vipTempEntity     临时数据对象
     * @return OperationResult
     */
    override fun generateVipRechargeRemote(mContext: Context, vipTempEntity: VipTempEntity): OperationResult {
        // Also runs on the caller's thread; the repository object decides whether a local or
        // online source handles it.
        return repository.createMember(mContext, vipTempEntity)
    }
}
