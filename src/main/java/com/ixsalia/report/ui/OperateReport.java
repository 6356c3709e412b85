/*
 * Shows a daily operating report whose rows hold the date, amount, customer count, price per
 * customer, cup count, average cups and average cup price, with OperateReportModel as the data
 * source. onCreate sets the title and filters, adds the headers and calls showData. showData
 * clears the list and starts a LoadDataThread inside the network check callback. No summary thread
 * runs and no extra handler messages are handled.
 */
package com.ixsalia.report.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.operate.OperateReportModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 营业报表
 */
public class OperateReport extends ReportRoot {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitleTextViewHideRightView(com.ixsalia.rhodolite.R.string.pos_report_operate_title);
		setFilterDate(3, true);
		setFilterOther(1);
		setListView();
		setOnClickListenerByShowType(null,null,0);
		showData();
	}

	private void setListView(){
		// The first header is a static clickable view.
		View headView=View.inflate(this,com.ixsalia.db.R.layout.listview_headview_10500, null);
		headView.setClickable(true);
		listView.addHeaderView(headView);

		// The row layout is reused as a column header; its item is disabled and given its own
		// background.
		View headerView =View.inflate(this,com.ixsalia.rhodolite.R.layout.pos_report_operate_item, null);
		View report_item=headerView.findViewById(com.ixsalia.rhodolite.R.id.report_item);
		report_item.setBackgroundResource(com.ixsalia.db.R.drawable.setting_leftll_selector_10500);
		report_item.setEnabled(false);
		listView.addHeaderView(headerView);
		listView.setAdapter(new OperateAdapter(new ArrayList<HashMap<String, String>>()));
		listView.setEmptyView(findViewById(com.ixsalia.takeaway.R.id.no_data));
	}


	/**
	 * 视图加载
	 */
	@Override
	protected void showData() {
		// The load thread gets no query tag here, unlike in the stock-check report.
		if(getIxsaliaPreferenceManager().isDataChanged()){
			getIxsaliaPreferenceManager().setDataChanged(false);
		}
		/*刷新，清空数据*/
		clearData();
		setListViewScrllListener(true);
		/*check*/
		checkNetWork(true, (isLocal)->{
			LoadDataThread loadDataThread = new LoadDataThread(true);
			loadDataThread.start();
		});
	}
	
	/*自定义adapter适配器*/
	private class OperateAdapter extends ReportAdapter{
		
		public OperateAdapter(ArrayList<HashMap<String, String>> data) {
			// Keys and view ids are matched by position, so both arrays must keep the same length
			// and order.
			super(data,com.ixsalia.rhodolite.R.layout.pos_report_operate_item,
					new String[]{"day",OperateReportModel.KEY_AMOUNT,OperateReportModel.KEY_CUSTOMER_COUNT,OperateReportModel.KEY_CUSTOMER_PRICE,OperateReportModel.KEY_CUP_COUNT,OperateReportModel.KEY_CUP_COUNT_AVERAGE,OperateReportModel.KEY_CUP_PRICE_AVERAGE},
					new int[]{com.ixsalia.rhodolite.R.id.date,com.ixsalia.rhodolite.R.id.amount,com.ixsalia.rhodolite.R.id.customerCount,com.ixsalia.rhodolite.R.id.customerPrice,com.ixsalia.rhodolite.R.id.cupCount,com.ixsalia.rhodolite.R.id.cupCountAverage,com.ixsalia.rhodolite.R.id.cupPriceAverage}
					);
		}

		@Override
		public ReportViewHolder createViewHolder(View v) {
			// A plain holder is enough, since every field is bound through the key-to-id arrays.
			return new ReportViewHolder();
		}
	}

	/**
	 * No extra handler messages are used by this report.
	 */
	@Override
	protected void setHanderOther(Message msg) {
	}


	@Override
	@NonNull
	protected ReportModel2 getModel() {
		return new OperateReportModel(this);
	}
}
