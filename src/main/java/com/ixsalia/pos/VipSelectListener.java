package com.ixsalia.pos;

import com.ixsalia.db.entity.VipEntity;

import java.util.HashMap;

/**
 * 选择会员对话框的回调
 */
public interface VipSelectListener {

    /** 选中了一个会员 */
    void onVipSelected(VipEntity vip);

    /** 在线会员查询的原始结果 (字段名到值) */
    void onResult(HashMap<String, String> entity);

    /** 会员资料有变化 (充值、修改), 需要重新读取当前会员 */
    void onVipRefresh();
}
