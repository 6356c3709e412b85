/*
 * Turns the rows of a SQL order query into a flat list of maps for a transaction report, and puts
 * a day summary row before each day's orders. setSql has to be called first, because
 * loadOrderReport runs the stored query. For each row it joins the ",,"-separated product,
 * quantity and type lists into one product label and formats amounts through the helper. In
 * detailed mode it also adds payment, member, staff, tax and discount fields. Days are found by
 * comparing the date part of each order time with helper.cachedOrderIdSql, and each header gets
 * its totals when the next day starts or after the cursor ends; the other methods run SQL passed
 * in by the caller and read the first row or column 0.
 */
package com.ixsalia.report.models.orders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.logger.LogMessage;
import com.ixsalia.util.logger.LqkLogHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 从SQL数据库中加载销售单明细表的数据
 */
public class SqlReportDataSource implements ReportDataSource {
	/**
	 * Set through setSql; loadOrderReport runs whatever this holds at the time of the call.
	 */
	private String sql;
	private SQLiteDatabase database;
	/**
	 * Supplies the database, the formatters, the labels, the cached day key and the daily totals
	 * used throughout.
	 */
	private TransactionReport2 helper;

	public SqlReportDataSource(Context context, TransactionReport2 helper) {
		this.helper = helper;
		// The database is fetched once here, so every later query uses the database the helper
		// returned at construction.
		this.database = helper.getDatabase();
	}

	@Override
	public ArrayList<HashMap<String, String>> loadOrderReport(ReportParams params, ReportInitValueEntity initValue) {
		final ArrayList<HashMap<String, String>> output = new ArrayList<HashMap<String, String>>();
		//遍历构造显示每张小票
		HashMap<String, String> dayHashMap = null;
		//初始化每一天的总金额为零
		double dayAmounts = 0.0;
		// These running totals for the current day are written onto its header row when the next
		// day begins, or after the last row.
		double dayProfit = 0.0;
		double dayPreferential = 0.0;
		int dayChildCount = 0;
		// One Time instance is reused for every row and is set from each order's millisecond
		// timestamp.
		Time time = new Time();

		// In detailed mode, extra columns are looked up and extra fields are written to each row.
		final boolean isDetailed = params.a;
		Cursor cursor = database.rawQuery(sql, null);
		// Stays nonzero until the first row is read, so the column indices are looked up only once
		// per call.
		int firstCount = 1;
		// 索引-订单号
		int index_orderNo = -1;
		// 索引-商品名称
		int index_productNames = -1;
		// 索引-数量
		int index_qty = -1;
		// 索引-金额
		int index_amount = -1;
		// 索引-利润
		int index_profit = -1;
		// 索引-时间日期
		int index_date = -1;
		// 索引-优惠金额
		int index_preferential = -1;
		// 索引-商品交易类型
		int index_productTransacTypes = -1;
		// 索引-订单来源
		int index_source = -1;
		// 索引-消费账户ID
		int index_accountIDs = -1;
		// 索引-消费账户金额
		int index_accountAmounts = -1;
		// 索引-消费后会员余额
		int index_bpartnerNewAmount = -1;
		// 索引-会员号
		int index_bpartnerNumber = -1;
		// 索引-商品销售员
		int index_userPhone = -1;
		// 索引-推荐人
		int index_guiderPhone = -1;
		// 索引-账单编号
		int index_billNumber = -1;
		// 索引-台位号（餐饮）
		int index_tableNum = -1;
		// 索引-积分（餐饮）
		int index_point = -1;
		// 索引-税额
		int index_tax = -1;
		// 索引-抹零金额
		int index_amountRounding = -1;
		// 索引-折扣金额
		int index_discount = -1;

		String[] allProducts, qty, producttransactype;
		String temp_orderNo;

		while (cursor.moveToNext()) {
			// 第一条数据。记录所有字段索引
			if (firstCount != 0) {
				index_orderNo = cursor.getColumnIndex("orderNo");
				index_productNames = cursor.getColumnIndex("productNames");
				index_qty = cursor.getColumnIndex("qty");
				index_profit = cursor.getColumnIndex("profit");
				index_amount = cursor.getColumnIndex("amounts");
				index_date = cursor.getColumnIndex("dateTime");
				index_productTransacTypes = cursor.getColumnIndex("productTransacTypes");
				index_source = cursor.getColumnIndex("source");
				index_preferential = cursor.getColumnIndex("preferentialAmount");
				//column for "details" view only:
				if (isDetailed) {
					// getColumnIndex gives -1 for a missing column; of these, only point is
					// checked for that before it is read.
					index_accountIDs = cursor.getColumnIndex("accountIDs");
					index_accountAmounts = cursor.getColumnIndex("accountAmounts");
					index_bpartnerNewAmount = cursor.getColumnIndex("bpartnerNewAmount");
					index_bpartnerNumber = cursor.getColumnIndex("bpartnerNumber");
					index_userPhone = cursor.getColumnIndex("userPhone");
					index_guiderPhone = cursor.getColumnIndex("guiderPhone");
					index_billNumber = cursor.getColumnIndex("billNumber");
					index_tableNum = cursor.getColumnIndex("tableNum");
					index_point = cursor.getColumnIndex("point");
					index_tax = cursor.getColumnIndex("tax");
					index_amountRounding = cursor.getColumnIndex("amountRounding");
					index_discount = cursor.getColumnIndex("discount");
				}
				firstCount = 0;
			}
			HashMap<String, String> maps = new HashMap<String, String>();
			// 获取订单号
			temp_orderNo = cursor.getString(index_orderNo);
			maps.put("orderNo", temp_orderNo);
			String productNames = cursor.getString(index_productNames);
			// Each list is stored as one string with ",," between items, so "2,,-1" splits into
			// the two quantities "2" and "-1".
			qty = cursor.getString(index_qty).split(",,");
			//获取商品
			if (TextUtils.isEmpty(productNames)) {
				// When there are no names, an array of qty's length keeps allProducts[i] in range
				// for the loop.
				allProducts = new String[qty.length];
			} else {
				allProducts = productNames.split(",,");
			}

			//获取交易类型
			producttransactype = cursor.getString(index_productTransacTypes).split(",,");
			StringBuilder tempbuilder = new StringBuilder();
			String firstTransactype = null;
			// N counts the products already appended, so "/" goes only between entries and never
			// before the first.
			int N = 0;
			// The qty, product and type arrays are indexed together. If they differ in length, the
			// exception is logged and the row is still emitted with the product text built so far.
			try {
				for (int i = 0; i < qty.length; i++) {
					// Only items whose type is one of these four codes are shown or can set
					// firstTransactype; items of any other type are skipped.
					if ("100001".equals(producttransactype[i]) || "100066".equals(producttransactype[i]) || "100015".equals(producttransactype[i]) || "100047".equals(producttransactype[i])) {

						//记录首个商品交易类型，判断是否为退款类型
						if (firstTransactype == null) {
							firstTransactype = producttransactype[i];
						}

						//如果存在退货信息，则不提取商品名称以及数量，只保留订单类型
						if (!qty[i].contains("-")) {
							if (N > 0) {
								tempbuilder.append("/");
							}
							N++;
							// Example: names "Tea,,Cake" and qty "2,,1" with listed types give Tea
							// plus formatQuantity("2"), then "/", then Cake plus
							// formatQuantity("1").
							tempbuilder.append(allProducts[i]);
							tempbuilder.append(helper.formatQuantity(qty[i]));
						}
					}
				}
			} catch (Exception e) {
				// The logging call is guarded on its own, so a failure while building or sending
				// the message cannot stop the report.
				try {
					LqkLogHelper.a(new LogMessage(TransactionReport2.class.getName(),
											"getData",
											"0",
											"交易明报表异常版本" + LQKVersion.i() + "\r\n" +
											"【手机号】：" + RootApplication.getDbHelper().getPhoneNumber() + "<br/>" +
											"【订单号】：" + maps.get("orderNo") + "<br/> " +
											"【商品名字字符串】" + productNames + "<br/> " +
											"【商品数量字符串】" + cursor.getString(index_qty) + "<br/>"),
							LqkLogHelper.LogResultType.UNKNOWN,
							LqkLogHelper.LogTopicType.CRASH);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			//获取商品名称
			maps.put(TransactionReport2.LABEL_PRODUCT_PREFIX, tempbuilder.toString());
			maps.put(TransactionReport2.LABEL_PRODUCT, tempbuilder.toString());
			// 获取利润
			double profit = cursor.getDouble(index_profit);
			double amount = cursor.getDouble(index_amount);
			double preferential = cursor.getDouble(index_preferential);
			//如果为"退款"类型商品，则取反
			if ("100015".equals(firstTransactype)) {
				// Only the first listed type decides the sign, and only profit is changed; amount
				// and preferential keep the stored sign.
				profit *= -1;
			}
			maps.put(TransactionReport2.LABEL_AMOUNT, helper.formatAmount(amount));
			maps.put(TransactionReport2.LABEL_PROFIT, helper.formatAmount(profit));
			// The same millisecond value is stored raw under "orderTime" and is used for day
			// grouping.
			long orderTime = cursor.getLong(index_date);

			time.set(orderTime);
			// Expects the format to give exactly "date time" split by one space. [0] is the day
			// key and [1] is the time shown.
			String[] orderTimeStrs = time.format(ReportModel2.dateTimeFormat()).split(" ");

			// This date text is also the day key compared with helper.cachedOrderIdSql below.
			String orderId = orderTimeStrs[0];
			//在交易流水中指明交易时刻，而不仅仅是日期
			//获取交易时刻
			maps.put("orderTime", orderTime + "");
			// 在交易流水中仅指明时间，而不包含日期
			// 获取订单时间
			maps.put(TransactionReport2.LABEL_TIME, orderTimeStrs[1]);
			int orderSource = cursor.getInt(index_source);
			maps.put("sourceCode", orderSource + "");

			//如果是“交易明细”选项卡，则显示详细的扩展字段：
			if (isDetailed) {
				// 获取账单 帐号
				String account = cursor.getString(index_accountIDs);
				String amounts = cursor.getString(index_accountAmounts);
				double point = 0.0;
				// 获取积分
				if (index_point >= 0) {
					point = cursor.getDouble(index_point);
				}
				// 其余
				double tax = cursor.getDouble(index_tax);
				double rouding = cursor.getDouble(index_amountRounding);
				//如果为"退款"类型商品，则将抹零金额调整为负
				if ("100015".equals(firstTransactype)) {
					// The negated rounding feeds the taxable amount, the discount total and the
					// rounding field below.
					rouding = rouding * (-1);
				}

				//填写积分及累加的账单支付方式
				maps.put(TransactionReport2.LABEL_POINTS, helper.formatAmount(point));
				// If either list is null, no payment columns are written.
				if (account != null && amounts != null) {
					String[] accountArgs = account.split(",,");

					String[] amountArgs = amounts.split(",,");
					// Accounts and amounts are paired by position, and the longer list's extra
					// entries are ignored. Accounts mapping to the same label overwrite each
					// other.
					for (int k = 0; k < accountArgs.length && k < amountArgs.length; k++) {
						maps.put(helper.payTypeLabel(accountArgs[k]), helper.formatAmountText(amountArgs[k]));
					}
				}

				//填写会员相关信息
				maps.put(TransactionReport2.LABEL_VIP_BALANCE, cursor.getString(index_bpartnerNewAmount));
				maps.put(TransactionReport2.LABEL_VIP_NAME, cursor.getString(index_bpartnerNumber));

				//填写商品销售人员和推荐人
				maps.put(TransactionReport2.LABEL_USER, cursor.getString(index_userPhone));
				maps.put(TransactionReport2.LABEL_GUIDER, cursor.getString(index_guiderPhone));

				//填写账单编号、台位号
				maps.put(TransactionReport2.LABEL_BILL, cursor.getString(index_billNumber));
				maps.put(TransactionReport2.LABEL_TABLE_NUM, cursor.getString(index_tableNum));

				//填写商品应纳税金额、税额
				maps.put(TransactionReport2.LABEL_TAX_PRODUCT, helper.formatAmount(amount - tax - rouding - point));
				// The taxable amount above takes tax, rounding and points off the order amount:
				// amount 100, tax 6, rounding 0.5 and points 2 give 91.5.
				maps.put(TransactionReport2.LABEL_TAX, helper.formatAmount(tax));

				//填写订单备注
				maps.put(TransactionReport2.LABEL_COMMENTS, "");
				// Worked total: points 2, rounding 0.5 and discount 3 give -5.5 in the discount
				// field.
				double discount = cursor.getDouble(index_discount);
				// 优惠合计 = -(积分抵扣 + 抹零 + 折扣)
				maps.put(TransactionReport2.LABEL_DISCOUNT, helper.formatAmount(-(point + rouding + discount)));
				maps.put(TransactionReport2.LABEL_ROUNDING, helper.formatAmount(rouding));

				//填写订单来源
				if (orderSource == 0) {
					// Only source codes 0, 1 and 3 get a source label; for any other code this key
					// is left unset.
					maps.put(TransactionReport2.LABEL_SOURCE, this.helper.orderSourceEat);
				} else if (orderSource == 1) {
					maps.put(TransactionReport2.LABEL_SOURCE, this.helper.orderSourceWeixin);
				} else if (orderSource == 3) {
					maps.put(TransactionReport2.LABEL_SOURCE, this.helper.orderSourceKoubei);//口碑
				}
			}
			//累积当日流水
			if (orderId.equals(helper.cachedOrderIdSql)) {
				// The day key lives on the helper, so it carries over from earlier calls.
				// dayHashMap is null only before this call's first header, so a first row whose
				// day already equals the key gets no header and adds nothing to the totals.
				if (dayHashMap != null) {
					dayAmounts += amount;
					dayProfit += profit;
					dayPreferential += preferential;
					dayChildCount++;
				}
			} else {
				//新的一天，准备写新一天的
				HashMap<String, String> newDay = new HashMap<String, String>();
				// Time is reset to this order so that weekDay below matches the day key.
				time.set(orderTime);
				newDay.put(TransactionReport2.LABEL_DATE, orderId);
				newDay.put(TransactionReport2.LABEL_TIME, helper.dayLabel(orderId));
				newDay.put(TransactionReport2.LABEL_PRODUCT_PREFIX, helper.weekdayName(time.weekDay));
				newDay.put(TransactionReport2.LABEL_PRODUCT, helper.weekdayName(time.weekDay));
				ReportModel2.markDayRow(newDay);
				newDay.put("hideLine", "true");

				// Both the day header and the day's first order hide their separator line.
				maps.put("hideLine", "true");

				//新的一天的汇总行添加到表中
				output.add(newDay);
				//为下一个累积做好准备
				helper.cachedOrderIdSql = orderId;
				//如果要新起一天，则在上一天的汇总行上写上各项目总金额，包括：总金额、利润额、优惠、订单数
				if (dayHashMap != null) {
					// The day that just ended already has its header in output, so its totals are
					// written into that map in place.
					dayHashMap.put(TransactionReport2.LABEL_AMOUNT, helper.formatAmount(dayAmounts));
					dayHashMap.put(TransactionReport2.LABEL_PROFIT, helper.formatAmount(dayProfit));
					dayHashMap.put("preferentialAmount", helper.formatAmount(dayPreferential));
					dayHashMap.put("childCount", dayChildCount + "");
				}
				// The accumulators restart from the current order, so the count starts at 1.
				dayAmounts = amount;
				dayProfit = profit;
				dayPreferential = preferential;
				// From here on, the new header receives this day's totals.
				dayHashMap = newDay;

				dayChildCount = 1;
			}

			// Order rows follow their day's header in cursor order. Every change of day between
			// one row and the next starts a new header, so rows must arrive sorted by day to get
			// one header per day.
			output.add(maps);
		}
		cursor.close();
		//填写最后一天的统计数据
		if (dayHashMap != null) {
			//补上上一天的统计信息
			if (helper.useDailyTotals() && !isDetailed) {
				// Here the last day's amount, count and preferential come from getDailyTotals as
				// strings at indices 0, 1 and 2, while profit still comes from the accumulator.
				String[] results = helper.getDailyTotals(helper.cachedOrderIdSql);
				dayHashMap.put(TransactionReport2.LABEL_AMOUNT, results[0]);
				dayHashMap.put("childCount", results[1]);
				dayHashMap.put("preferentialAmount", results[2]);
				dayHashMap.put(TransactionReport2.LABEL_PROFIT, helper.formatAmount(dayProfit));
			} else {
				// Otherwise the accumulators are used, in the same way as for earlier days at each
				// change of day.
				dayHashMap.put(TransactionReport2.LABEL_AMOUNT, helper.formatAmount(dayAmounts));
				dayHashMap.put(TransactionReport2.LABEL_PROFIT, helper.formatAmount(dayProfit));
				dayHashMap.put("preferentialAmount", helper.formatAmount(dayPreferential));
				dayHashMap.put("childCount", dayChildCount + "");
			}
		}
		return output;
	}

	@Override
	public String[] queryTotals(String sql, ReportParams params2) {
		Cursor cursor = database.rawQuery(sql, null);
		long start = System.currentTimeMillis();

		// The timing covers moveToFirst, where the cursor actually runs the query. At least one
		// row with amount, count and preferential in columns 0 to 2 is expected.
		cursor.moveToFirst();
		ToastUtil.showDebug((Object) ("手动查询该天总金额的SQL语句的时间:" + (System.currentTimeMillis() - start)));

		// Amount and preferential are formatted by the helper, and the count is a plain integer
		// string.
		String amount = helper.formatAmount(cursor.getDouble(0));
		String count = cursor.getInt(1) + "";
		String preferential = helper.formatAmount(cursor.getDouble(2));
		cursor.close();

		// The order is amount, count, preferential, the same order loadOrderReport reads from
		// getDailyTotals.
		return new String[]{amount, count, preferential};
	}

	@Override
	public double[] queryAmounts(String sql, ReportParams params2, ReportInitValueEntity transData) {
		double[] result = new double[4];
		Cursor amountCursor = database.rawQuery(sql, null);
		// An empty result leaves all four values at 0. result[3] is always 0.
		if (amountCursor.moveToFirst()) {
			// Only the first row is read, and any further rows are ignored.
			result[0] = amountCursor.getDouble(0);
			result[1] = amountCursor.getDouble(1);
			result[2] = amountCursor.getDouble(2);
			result[3] = 0;
		}
		amountCursor.close();
		return result;
	}

	@Override
	public void setSql(String sql) {
		// Kept for the next loadOrderReport call; the other query methods take their own SQL
		// instead.
		this.sql = sql;
	}

	@Override
	public Pair<Integer, String> queryIdList(String sql, ReportParams params) {
		Cursor cursor = database.rawQuery(sql, null);
		// getCount is taken before iteration, so the count matches the number of quoted values
		// appended.
		int count = cursor.getCount();
		StringBuilder builder = new StringBuilder();
		// Builds 'a','b','c' from column 0. An empty result gives an empty string with count 0.
		if (cursor.moveToFirst()) {
			builder.append("'");
			builder.append(cursor.getString(0));
			builder.append("'");
			while (cursor.moveToNext()) {
				// Each later value is preceded by a comma, so the values 7 and 9 give '7','9'.
				builder.append(",'");
				builder.append(cursor.getString(0));
				builder.append("'");

			}
		}
		cursor.close();
		// The first value of the pair is the row count and the second is the joined list.
		return new Pair<>(count, builder.toString());
	}
}
