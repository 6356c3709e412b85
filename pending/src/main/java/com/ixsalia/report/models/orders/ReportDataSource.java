/*
 * Declares two report query methods, each taking a string and ReportParams, on top of the
 * inherited ShopContext contract.
 */
package com.ixsalia.report.models.orders;

import android.util.Pair;

import com.ixsalia.report.models.ReportParams;
import com.ixsalia.report.models.ShopContext;

/**
 * 数据获取适配器，抽取销售单明细数据
 */
public interface ReportDataSource extends ShopContext {
	String[] queryTotals(String s, ReportParams params2);

	Pair<Integer, String> queryIdList(String sql, ReportParams params);
}
