/*
 * Loads price-change report data from the server instead of a local database. queryOrderList posts
 * the date range, employee and order numbers, then turns each returned order into a detail row.
 * Whenever the date changes, it inserts a day header row, which later gets that day's amount and
 * order count. The PriceChangeReport passed in is shared state: its lastDate carries day grouping
 * across pages, and its totals array receives the overall figures. queryDiscountTotal and
 * queryTotals both call the order-total URL, while queryOrderNoList returns one page of quoted
 * order numbers. The SQL strings and database handle passed in are ignored.
 */
package com.ixsalia.report.models.pricechange;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Pair;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PriceChangeNetworkSource implements PriceChangeDataSource{
	/**
	 * Report that owns lastDate and totals; this source reads and overwrites both, and uses its
	 * formatters for quantities, amounts and date labels.
	 */
	private PriceChangeReport priceChangeReport;

	public PriceChangeNetworkSource(Context context, PriceChangeReport priceChangeReport) {
		this.priceChangeReport = priceChangeReport;
	}

	@Override
	public ArrayList<HashMap<String, String>> queryOrderList(ReportParams params, ReportInitValueEntity param) {
		// Filled in place, so an exception partway through the loop still returns the rows already
		// added.
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("start", params.start);
		paramMap.put("end", params.end);
		paramMap.put("employeeID", params.userID);
		paramMap.put("orderNo", params.orderNos);
		paramMap.put("isDiscountData", true);
		NetworkRequester requester = new NetworkRequester();
		try {
			// Online reports and ordinary reports use different detail URLs; everything else about
			// the request is the same.
			NetworkResponse3 res = requester.request(requester.buildParams(paramMap), params.isOnline ? ServerConfig.ApiUrls.getOnlineOrderDetailUrl() : ServerConfig.ApiUrls.getOrderDetailUrl(), 1);
			if (res.isSuccess()) {
				ArrayList<Map<String, String>> orders = JsonParser.parseList(res.getBody());
				if (orders != null)	{
					HashMap<String, String> subHashMap = null, totalHashMap = null;
					double amount = 0d, totalAmount = 0.0d, allAmount = 0.0d;
					Time time = new Time();
					int count = 0;
					for (Map<String, String> mapOrderTmp : orders) {
						HashMap<String, String> mapOrder = new HashMap<String, String>();
						mapOrder.put("orderNo", mapOrderTmp.get("orderNo"));
						mapOrder.put("orderTime", mapOrderTmp.get("dateTime"));// 添加订单时间字段
						// The three fields are ",,"-joined lists, matching the group_concat
						// delimiter in PriceChangeReport.appendDetailSelect. The loop runs over
						// the quantities, so names and types must have at least as many entries.
						String[] productNames = mapOrderTmp.get("productNames").split(",,");
						String[] nProductQtys = mapOrderTmp.get("qtys").split(",,");
						String[] productTransacType = mapOrderTmp.get("productTransacTypes").split(",,");
						//连接各个子商品，并且设置字符串末尾不需要斜杠
						StringBuilder orderChildString = new StringBuilder();
						String productTransacTypeId = null;
						for (int i = 0; i < nProductQtys.length; i++) {
							// Products with an empty transaction type are left out of the product
							// text; the first non-empty type is remembered for the order.
							if (!"".equals(productTransacType[i])) {
								if (productTransacTypeId == null) {
									productTransacTypeId = productTransacType[i];
								}
								if (i > 0) {
									orderChildString.append(" / ");
								}
								// Example: names "Tea,,Cake" with qtys "2.0,,1.0" give "Tea" plus
								// the formatted 2, then " / Cake", because formatQuantity hides a
								// quantity of exactly 1.
								orderChildString.append(productNames[i]).append(priceChangeReport.formatQuantity(nProductQtys[i]));
							}
						}
						mapOrder.put(PriceChangeReport.PRODUCT_HEADER, orderChildString.toString());
						amount = ToastUtil.parseDouble(mapOrderTmp.get("amount"));
						if ("".equals(productTransacTypeId)) {//改价带-号
							amount = amount * -1;
						}
						mapOrder.put(PriceChangeReport.AMOUNT_HEADER, priceChangeReport.formatAmount(Double.valueOf(amount)));
						// Only online reports need this running sum; it becomes totals[1] after
						// the loop.
						if (params.isOnline) {
							allAmount += amount;
						}
						//服务器时间也需要转换
						long orderTime = ToastUtil.parseLong(mapOrderTmp.get("dateTime"));
						time.set(orderTime);
						String[] dateTime = time.format(ReportModel2.getDateTimePattern()).split(" ");
						String date = dateTime[0], timeStr = dateTime[1];
						mapOrder.put(PriceChangeReport.TIME_HEADER, timeStr);
						mapOrder.put("sourceCode", "" + ToastUtil.parseInt(mapOrderTmp.get("filed")));
						mapOrder.put("tmp_change_price", "" + ToastUtil.parseInt(mapOrderTmp.get("sumfiled")));
						//
						if (date.equals(priceChangeReport.lastDate)) {
							if (totalHashMap != null) {//在本次循环  不是第一条订单
								++count;
								totalAmount += amount;
							}
						} else {//添加子行之前，为总行添加一个小计类目。
							// A new day starts. The header row holds the date under DATE_HEADER, a
							// formatted label under TIME_HEADER and the weekday under
							// PRODUCT_HEADER.
							subHashMap = new HashMap<String, String>();
							time.set(orderTime);
							subHashMap.put(PriceChangeReport.DATE_HEADER, date);//添加一个新的日期组项头
							subHashMap.put(PriceChangeReport.TIME_HEADER, priceChangeReport.formatDateLabel(date));
							subHashMap.put(PriceChangeReport.PRODUCT_HEADER, priceChangeReport.getWeekdayName(time.weekDay));
							ReportModel2.markHeaderRow(subHashMap);
							subHashMap.put("hideLine", "true");
							subHashMap.put("tmp_change_price", "0");
							mapOrder.put("hideLine", "true" );
							data.add(subHashMap);
							//
							priceChangeReport.lastDate = date;
							//处理前一天的总数：第一次循环totalAmount = 0.0;count = 0
							if (totalHashMap != null) {
								totalHashMap.put(PriceChangeReport.AMOUNT_HEADER, priceChangeReport.formatAmount(Double.valueOf(totalAmount)));
								totalHashMap.put("childCount", "" + count);
							}
							totalHashMap = subHashMap;
							totalAmount = amount;
							count = 1;
						}
						data.add(mapOrder);
					}
					// 循环结束，添加最后一天的总数
					if (totalHashMap != null) {
						// With more pages pending, the last day may continue on the next page, so
						// its full amount and count are queried for the whole day instead of using
						// the partial sums.
						if (priceChangeReport.hasMore()) {
							//重新查询该天的总金额和订单数
							String[] result = priceChangeReport.getDailyTotal(priceChangeReport.lastDate);
							totalHashMap.put(PriceChangeReport.AMOUNT_HEADER, result[0]);//清空单笔金额，改为添加总的金额
							totalHashMap.put("childCount", result[1]);//添加总的数量
						} else {
							totalHashMap.put(PriceChangeReport.AMOUNT_HEADER, priceChangeReport.formatAmount(Double.valueOf(totalAmount)));//清空单笔金额，改为添加总的金额
							totalHashMap.put("childCount", "" + count);//添加总的数量
						}
					}
					//
					if (params.isOnline)	{
						priceChangeReport.totals = new double[3];
						priceChangeReport.totals[0] = params.orderCount;
						priceChangeReport.totals[1] = allAmount;
					}
					return data;
				}
			} else {
				ToastUtil.show(res.getBody());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public double[] queryDiscountTotal(String totalCountSql, ReportParams params, ReportInitValueEntity reportInitValueEntity) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("start", reportInitValueEntity.getStart());
		paramMap.put("end", reportInitValueEntity.getEnd());
		paramMap.put("employeeID", reportInitValueEntity.getUserID());
		paramMap.put("isDiscountData", true);
		NetworkRequester requester = new NetworkRequester();
		try {
			NetworkResponse3 res = requester.request(requester.buildParams(paramMap), ServerConfig.ApiUrls.getOrderTotalUrl(), 1);
			if (res.isSuccess()) {
                JSONObject json = new JSONObject(res.getBody());
                priceChangeReport.totals[0] = ToastUtil.parseDouble(json.getString("orderCount"));
				priceChangeReport.totals[1] = ToastUtil.parseDouble(json.getString("amount"));
			} else {
				ToastUtil.show(res.getBody());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priceChangeReport.totals;
	}

	@Override
	public Pair<Integer, String> queryOrderNoList(String orderArraySql, ReportInitValueEntity param, int pageIndex, int pageSize) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("start", param.getStart());
		paramMap.put("end", param.getEnd());
		paramMap.put("employeeID", param.getUserID());
		paramMap.put("page", pageIndex);
		paramMap.put("limit", pageSize);
		paramMap.put("isDiscountData", true);
		NetworkRequester requester = new NetworkRequester(); NetworkResponse3 res;
		int length = 0;
		StringBuilder orderNoStringBuilder = new StringBuilder();
		try {
			res = requester.request(requester.buildParams(paramMap), ServerConfig.ApiUrls.getOrderNoListUrl(), 1);
			if (res.isSuccess()) {
				ArrayList<Map<String, String>> orders = JsonParser.parseList(res.getBody());
				if (orders != null) {
					// The page size the server actually returned; the caller compares it with the
					// page size to decide whether more pages exist.
					length = orders.size();//实际该页记录数
					for (int i = 0; i < orders.size(); i++) {
						Map<String, String> mapOrder = orders.get(i);
						if (i == 0) {
							orderNoStringBuilder.append("'").append(mapOrder.get("sOrderNo")).append("'");
						} else {
							orderNoStringBuilder.append(",'").append(mapOrder.get("sOrderNo")).append("'");
						}
					}
				}
			} else {
				ToastUtil.show(res.getBody());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Pair<>(length, orderNoStringBuilder.toString());
	}

	@Override
	public String[] queryTotals(String totalCountSql, ReportInitValueEntity params) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("start", params.getStart());
		paramMap.put("end", params.getEnd());
		paramMap.put("employeeID", params.getUserID());
		paramMap.put("isDiscountData", true);
		NetworkRequester requester = new NetworkRequester(); NetworkResponse3 res;
		String totalMoney = "0", totalMoneyIsvalid = "0";
		try {
			res = requester.request(requester.buildParams(paramMap), ServerConfig.ApiUrls.getOrderTotalUrl(), 1);
			if (res.isSuccess()) {
				JSONObject json = new JSONObject(res.getBody());
				totalMoneyIsvalid = json.getString("orderCount");
				totalMoney = json.getString("amount");
			} else {
				ToastUtil.show(res.getBody());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[]{totalMoney, totalMoneyIsvalid};
	}

	/**
	 * Server data needs no local database or detail SQL, so both callbacks are empty.
	 */
	@Override
	public void onDatabaseReady(SQLiteDatabase database) {

	}

	@Override
	public void reset(String string0) {

	}
}
