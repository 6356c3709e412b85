package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.basic.RootApplication
import com.ixsalia.entity.VipTempEntity
import com.ixsalia.util.OperationResult

/**
 * @describe Repository单元的实现类
 */
class OnlinePayReportRepositoryImpl(mPresenter: OnlinePayReportPresenter) : OnlinePayStrategy {

    // 按配置选择本地数据源或在线数据源
    private val repository: MemberRechargeService by lazy {
        // The source is chosen on first use, not at construction, and then stays fixed for this
        // object's lifetime. MemberOnlinePay is used as a MemberRechargeService.
        if (!RootApplication.getDbHelper().isOnlineMember()) {
            MemberRechargeService()
        } else {
            MemberOnlinePay()
        }

    }

    /**
     * 构造器，给presenter中设置当前的Repository
     */
    init {
        // This registration is the only link back, because the presenter does not keep the
        // constructed instance.
        mPresenter.setRepository(this)
    }

    /**
     * 创建会员并充值操作
     * @param mContext mContext
     * @param vipTempEntity 订单实体类
     */
    override fun createMember(mContext: Context, vipTempEntity: VipTempEntity):OperationResult {
       return repository.createMember(mContext,vipTempEntity)
    }

    /**
     * 给会员充值
     * @param mContext mContext
     * @param vipTempEntity 订单实体类
     */
    override fun chargeMember(mContext: Context, vipTempEntity: VipTempEntity): OperationResult {
       return repository.chargeMember(mContext,vipTempEntity)
    }

}
