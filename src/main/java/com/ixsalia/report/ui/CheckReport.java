/*
 * Shows a stock-check history as a list of stock movement rows, with a summary header, date sort
 * arrows and a product search box that narrows the query to one product. onCreate builds the views
 * and ends with showData. showData clears the list, tags the query with a random number and starts
 * a LoadDataThread. When the matching data arrives and a product search is active, afterSetData
 * starts a summary thread, whose result comes back through the handler as message 30 and reaches
 * setTopSum. The product search runs on an RxJava io thread; back on the main thread it fills
 * productIDs, directly or through a picker dialog, and calls showData again.
 */
package com.ixsalia.report.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.report.models.ReportKeys;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.util.ToastUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 报表的盘点功能
 */
public class CheckReport extends ReportRoot {
	private View sum_view;
	private TextView sum_qty,sum_amount,add_qty,sub_qty,sale_qty;
	private TextView sum_amount_lab,sum_qty_lab;
	private EditText etProductBar;
	private View sum_profit_l,ll_date, sale_qty_l, sub_qty_l, add_qty_l,iv_product_check_search;
	/**
	 * Random tag of the latest showData query; afterSetData compares it with the tag carried by
	 * the load and resets it to 0, so the summary starts at most once per query.
	 */
	private int querySumName;
	private View scan_clear;
	private View[] vSortDateViews;
	private AccountPickerDialog psDialog;
	private ArrayList<ProductEntity> mList;
	/**
	 * One-element array handed out as productIDs; both search paths overwrite its single slot
	 * instead of allocating a new array.
	 */
	private long[] product = new long[1];
	/**
	 * Set true by the search button and false by the clear button; the summary thread is only
	 * started while it is true.
	 */
	private boolean isSearch=false;
	

	
	/**
	 * Adds two list headers. The first is the summary block, relabelled as begin and end stock,
	 * with profit hidden and the added, subtracted and sold rows shown. The second holds the date
	 * sort arrows. It uses listView and reportModel, so it must run after super.onCreate.
	 */
	private void setListView(){
		View headerView =View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_transaction_report_header,null);
		sum_view=headerView.findViewById(com.ixsalia.rhodolite.R.id.sum_l);
		sum_qty=(TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_qty);
		sum_profit_l=sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_profit_l);
		sum_amount=(TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_amount);
		sum_qty_lab=(TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_qty_lab);
		sum_amount_lab=(TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sum_amount_lab);
		sum_qty_lab.setText(com.ixsalia.rhodolite.R.string.pos_check_report_begin_stock);
		sum_amount_lab.setText(com.ixsalia.rhodolite.R.string.pos_check_report_end_stock);
		sum_profit_l.setVisibility(View.GONE);
		sale_qty_l=sum_view.findViewById(com.ixsalia.rhodolite.R.id.sale_qty_l);
		sale_qty_l.setVisibility(View.VISIBLE);
		sale_qty=(TextView) sum_view.findViewById(com.ixsalia.rhodolite.R.id.sale_qty);
		sub_qty_l=sum_view.findViewById(com.ixsalia.rhodolite.R.id.sub_qty_l);
		sub_qty_l.setVisibility(View.VISIBLE);
		sub_qty=(TextView)sum_view.findViewById(com.ixsalia.rhodolite.R.id.sub_qty);
		add_qty_l=sum_view.findViewById(com.ixsalia.rhodolite.R.id.add_qty_l);
		add_qty_l.setVisibility(View.VISIBLE);
		add_qty=(TextView)sum_view.findViewById(com.ixsalia.rhodolite.R.id.add_qty);

		listView.addHeaderView(headerView);
		
		View v = View.inflate(this,com.ixsalia.rhodolite.R.layout.pos_report_check_list_group, null);
		ll_date =v.findViewById(com.ixsalia.rhodolite.R.id.ll_date);
		View dateSortUp = v.findViewById(com.ixsalia.rhodolite.R.id.date_sort_up);
		// Each arrow's tag is the ORDER BY clause passed to reportModel.setOrderBy when it is
		// clicked.
		dateSortUp.setTag(" order by nDateTime");
		dateSortUp.setOnClickListener(onClickArrow);
		View dateSortDown = v.findViewById(com.ixsalia.rhodolite.R.id.date_sort_down);
		dateSortDown.setTag(" order by nDateTime desc");
		dateSortDown.setOnClickListener(onClickArrow);
		vSortDateViews = new View[]{dateSortUp, dateSortDown};
		// The date label's tag holds both arrows, so its click handler can reach them without
		// fields.
		ll_date.setTag(vSortDateViews);
		dateSortDown.setSelected(true);
		// Descending date order is the starting sort and must be set before the first showData.
		reportModel.setOrderBy((String) dateSortDown.getTag());
		ll_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackViewHelper.trackViewOnClick(v);
				View[] vs = (View[]) v.getTag();
				// Clicking the label flips the sort: if descending is selected it clicks the
				// ascending arrow, otherwise the descending one.
				if (vs[1].isSelected()) {
					CheckReport.this.performClick(vs[0]);
				} else {
					CheckReport.this.performClick(vs[1]);
				}
			}
		});
		listView.addHeaderView(v);
		listView.setAdapter(new CheckAdapter(new ArrayList<HashMap<String, String>>()));
		listView.setEmptyView(findViewById(com.ixsalia.takeaway.R.id.no_data));
	}
	
	
	/*重写Oncreate()方法*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitleTextViewHideRightView(com.ixsalia.rhodolite.R.string.pos_product_stock_check_history);
		setFilterDate(0,true);
		setListView();
		setOnClickListenerByShowType(null, null, 0);
		setFilterOther(17);
		/*设置扫描功能*/
		setScan();
		// Runs last because it reads the sort order and clears the list, both of which are set up
		// above.
		showData();
	}
	

	//此方法决定当前listView的条目能否被点击，在CheckReport中设置能被点击
	@Override
	protected boolean hasClickListenerOfListViewItem() {
		return true;
	}
	
	/*日期排序的监听事件*/
	View.OnClickListener onClickArrow = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			TrackViewHelper.trackViewOnClick(v);
			for (int i = 0; i < vSortDateViews.length; i++)
			{
				// Only the clicked arrow stays selected; the other is deselected.
				vSortDateViews[i].setSelected(vSortDateViews[i] == v);
			}
			reportModel.setOrderBy((String) v.getTag());
			showData();
		}
	};
	
	/*自定义listview的adapter*/
	private class CheckAdapter extends ReportAdapter{
		/**
		 * Red marks rows that add stock and green marks rows that remove it.
		 */
		private ColorStateList redColor;
		private ColorStateList greenColor;
		public CheckAdapter(ArrayList<HashMap<String, String>> data) {
			super(data,
					com.ixsalia.rhodolite.R.layout.pos_report_check_list_child,
					new String[]{"id",ReportKeys.exportTimeLabel,ReportKeys.exportProductLabel,ReportKeys.originalStockLabel,ReportKeys.barcodeLabel,ReportKeys.exportReasonLabel,ReportKeys.exportUserLabel},
					new int[]{com.ixsalia.rhodolite.R.id.recordID,androidx.media.R.id.time,com.ixsalia.db.R.id.product,com.ixsalia.rhodolite.R.id.original_qty,com.ixsalia.rhodolite.R.id.barcode,com.ixsalia.rhodolite.R.id.reason,com.ixsalia.db.R.id.user}
					);
			this.redColor = ColorStateList.valueOf(getResources().getColor(com.ixsalia.db.R.color.pos_text_red));
			this.greenColor = ColorStateList.valueOf(getResources().getColor(com.ixsalia.db.R.color.pos_text_green));
		}
		
		@Override
		public ReportViewHolder createViewHolder(View v) {
			TextView qty = (TextView) v.findViewById(com.ixsalia.vip.R.id.qty);
			TextView currentQty = (TextView) v.findViewById(com.ixsalia.rhodolite.R.id.current_qty);
			return new CheckViewHolder(qty,currentQty);
		}
		
		@Override
		public void bindViewHolder(ReportViewHolder holder, View destView,
								   HashMap<String, String> data, int position) {
			super.bindViewHolder(holder, destView, data, position);
			// add、sell、check
			String originalQty = data.get(ReportKeys.originalStockLabel);
			String qty = data.get(ReportKeys.productQtyLabel);
			String productTransacType = data.get("productTransacType");
			CheckViewHolder vh = (CheckViewHolder) holder;
			// Kept so onClickItem can read nDateTime and sOrderNo from the view's tag.
			vh.rowData = data;
			// Only these two transaction type codes count as additions; every other type is shown
			// as a removal. Example: original "10" and qty "3" show "+3" and 13 for an addition,
			// or "-3" and 7 for anything else.
			if("100004".equals(productTransacType) || "100015".equals(productTransacType)){//add qty
				vh.qty.setTextColor(redColor);
				vh.qty.setText("+"+qty);
				vh.currentQty.setText(ToastUtil.formatDecimal(ToastUtil.parseDouble(originalQty)+ToastUtil.parseDouble(qty), 3));
			}else{//check、sell
				vh.qty.setTextColor(greenColor);
				vh.qty.setText("-"+qty);
				vh.currentQty.setText(ToastUtil.formatDecimal(ToastUtil.parseDouble(originalQty)-ToastUtil.parseDouble(qty), 3));
			}
		}

		class CheckViewHolder extends ReportViewHolder {
			TextView qty, currentQty;

			public CheckViewHolder(TextView qty, TextView currentQty) {
				this.qty = qty;
				this.currentQty = currentQty;
			}
		}
	}
	

	@Override
	protected void setTopSum(double[] sumData) {
		// A null array hides the whole summary block. Otherwise indexes 0 to 4 fill begin stock,
		// end stock, added, subtracted and sold quantity, so the array needs at least five
		// entries.
		if (sumData == null) {
			sum_view.setVisibility(View.GONE);
		}
		else {
			sum_view.setVisibility(View.VISIBLE);
			sum_qty.setText(ToastUtil.formatNumber(sumData[0], true, false, 3));
			sum_amount.setText(ToastUtil.formatNumber(sumData[1],true, false, 3));
			add_qty.setText(ToastUtil.formatNumber(sumData[2], true, false, 3));
			sub_qty.setText(ToastUtil.formatNumber(sumData[3],true, false, 3));
			sale_qty.setText(ToastUtil.formatNumber(sumData[4], true, false, 3));
		}
	}

	@Override
	protected void showData() {
		ToastUtil.log("这里是showData()");
		if(getIxsaliaPreferenceManager().isDataChanged()){
			getIxsaliaPreferenceManager().setDataChanged(false);
		}
		/*设置topSum为空*/
		getSumValueThreadName = null;
		handler.removeMessages(30);
		setTopSum(null);
		// Math.random()*10000 truncates to 0..9999, and the +1 gives 1..10000. The tag is
		// therefore never 0, which afterSetData treats as "no pending query".
		querySumName = (int) (Math.random()*10000)+1;/*随机生成查询标识*/
		/*刷新，清空数据*/
		clearData();
		setListViewScrllListener(true);
		/*check*/
		checkNetWork(true, (isLocal)->{
			LoadDataThread loadDataThread = new LoadDataThread(true);
			loadDataThread.setQuerySumName(querySumName);/*放一个随机参数*/
			loadDataThread.start();
		});
	}

	/******
	启动一个线程，获取合计数据
	******/
	@Override
	protected void afterSetData(boolean isLocal, ArrayList<HashMap<String, String>> appendData, int querySumName) {
		super.afterSetData(isLocal, appendData, querySumName);
		// Only the first delivery carrying the current tag passes. A later call for the same query
		// finds 0, and a stale load carries a different tag.
		if (
				this.querySumName != 0
				&& this.querySumName == querySumName
				) {
			this.querySumName = 0;
			// The summary is only computed for a local load with an active product search that
			// returned rows. Otherwise it stays hidden, because showData already called
			// setTopSum(null).
			if (isLocal && isSearch && productIDs != null) {				//如果是筛选
				if (appendData.isEmpty()) {			//没数据
					return;
				}

				Thread sumThread = new Thread() {
					@Override
					public void run() {
						// The latest summary thread's name is kept in the shared field. The == check
						// below compares by reference, so a thread whose name was overwritten by a
						// newer one or a new query drops its result.
						super.run();
						double[] sumData = reportModel.getSumValue();
						if (getName() == getSumValueThreadName) {
							Message msg = new Message();
							msg.what = 30;
							msg.obj = sumData;
							handler.sendMessage(msg);
						}
					}
				};
				// The name is stored before start, so the thread's own check can already see it.
				getSumValueThreadName = sumThread.getName();
				sumThread.start();
			}
		}
	}

	@Override
	protected String generatedExportData() {
		ReportKeys keys = new ReportKeys(this);
		keys.setCheckReasonID(checkReasonID);
		String data = keys.exportReport(null, dates[0], dates[1], nUserID, productIDs, payTypeEntity, getFilterUserName(), getFilterProductName());
		reportModel.setExportFileName(
				dates[0],
				dates[1],
				getString(com.ixsalia.db.R.string.pos_report_export_filename_check)
		);
		keys.close();
		return data;
	}

	@Override
	protected void setHanderOther(Message msg) {
		// Message 30 is the only one handled; it carries the summary array built in afterSetData.
		if (msg.what == 30) {
			setTopSum((double[]) msg.obj);
		}
	}




	/**
	 * Shows the scan bar and wires its newline filter, its text watcher, the clear button and the
	 * search button.
	 */
	private void setScan() {
		View view = findViewById(com.ixsalia.db.R.id.scan_l);
		view.setVisibility(View.VISIBLE);
		etProductBar = (EditText) view.findViewById(com.ixsalia.db.R.id.scan_productName);
		iv_product_check_search = view.findViewById(com.ixsalia.db.R.id.iv_product_check_search);
		etProductBar.requestFocus();
		InputFilter inputFilter = new InputFilter() { //欺骗软键盘输入换行
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Input that contains a newline is discarded and focus moves to the search icon.
				// Returning null tells InputFilter to keep the input unchanged.
				if (source.toString().contains("\n")) {
					iv_product_check_search.requestFocus();
					return "";
				} else {
					return null;
				}
			}
		};
		etProductBar.setFilters(new InputFilter[] { inputFilter });
		etProductBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty box shows the scanner icon; any text shows the clear button instead.
				if (0 == s.length()) {
					scan_clear.setVisibility(View.GONE);
					ivScannerProduct.setVisibility(View.VISIBLE);
				} else {
					scan_clear.setVisibility(View.VISIBLE);
					ivScannerProduct.setVisibility(View.GONE);
				}

			}
		});
		scan_clear = view.findViewById(com.ixsalia.db.R.id.scan_clear);
		scan_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				TrackViewHelper.trackViewOnClick(v);
				// Clearing drops the search flag and the product filter, then reloads every row.
				isSearch=false;
				etProductBar.setText("");
                productIDs = null;
				showData();
			}
		});
		iv_product_check_search.setOnClickListener(OnClickSearchListener);
	}
	View.OnClickListener OnClickSearchListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			

			TrackViewHelper.trackViewOnClick(v);
			isSearch=true;
			ToastUtil.hideKeyboard(CheckReport.this, v);
			// The button stays unclickable until the query returns, or until the input turns out
			// to be empty, so searches cannot overlap.
			iv_product_check_search.setClickable(false);
			etProductBar.selectAll();
			final String s = etProductBar.getText().toString().trim();
			if (TextUtils.isEmpty(s)) {
				ToastUtil.show(com.ixsalia.rhodolite.R.string.pos_check_product_input_nothing);
				iv_product_check_search.setClickable(true);
				return;
			}

			// No match shows a toast. One match filters on it at once. Several matches open a
			// picker listing "name(barcode)".
			Observable.create((ObservableOnSubscribe<ArrayList<ProductEntity>>) emitter -> {
				emitter.onNext(getProductInfo(s,0,0));
			}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<ArrayList<ProductEntity>>) list -> {
				iv_product_check_search.setClickable(true);
				mList = list;
				if (mList.size() == 0) {
					ToastUtil.showToast((CharSequence)getString(com.ixsalia.db.R.string.pos_main_no_this_product));
				}
				else if (mList.size() == 1) {
					product[0] = mList.get(0).getID();
					productIDs = product;
					etProductBar.setText(mList.get(0).getName());
					showData();
				} else {
					String[] names = new String[mList.size()];
					for (int i = 0; i < mList.size(); i++) {
						names[i] = mList.get(i).getName() + "(" + mList.get(i).getBarcode() + ")";
					}
					psDialog = new AccountPickerDialog(CheckReport.this, names,
							selectFileListeners);
					psDialog.setDialogWidth(500);
					// -1 opens the picker with no row preselected.
					psDialog.setSelectedPosition(-1);
					psDialog.show();
				}
			});
		}
	};
	AccountPickerDialog.AccountSelectListener selectFileListeners = new AccountPickerDialog.AccountSelectListener() {

		@Override
		public void onSelect(int position) {
			// A position of -1 means nothing was picked and leaves the filter unchanged.
			if(position > -1){
				product[0] = mList.get(position).getID();
				productIDs = product;
				etProductBar.setText(mList.get(position).getName());
				showData();			
			}
		}
	};

	@Override
	protected String getFilterProductName() {
		// The text in the box is used as the product name only while a product filter is set;
		// otherwise an empty string is returned.
		if (productIDs != null && productIDs.length > 0) {
			return etProductBar.getText().toString();
		} else {
			return "";
		}
	}

	@Override
	protected ArrayList<ProductEntity> getProductInfo(String productBarcode, int payType, int categoryId) {
		// Single quotes are doubled, as SQL string literals need. An exact query runs first, and
		// if it is empty the term is wrapped in % wildcards, so "abc" becomes "%abc%".
		productBarcode = productBarcode.replace("'", "''");
		ArrayList<ProductEntity> list = reportModel.queryProducts(productBarcode, 0, 0);
		if(list.size() == 0) {
			list = reportModel.queryProducts("%"+productBarcode+"%", 0, 0);
		}

		return list;
	}


	/*点击某一项查看详情*/
	@Override
	protected void onClickItem(View view) {
		// Reads the id and reason from the row's TextViews and the time and order number from the
		// row data of the CheckViewHolder in the view's tag, then opens CheckDetails with all
		// four.
		String id = ((TextView)view.findViewById(com.ixsalia.rhodolite.R.id.recordID)).getText().toString();
		String reason = ((TextView)view.findViewById(com.ixsalia.rhodolite.R.id.reason)).getText().toString();
		CheckAdapter.CheckViewHolder tag = (CheckAdapter.CheckViewHolder)view.getTag();
		startActivity(new Intent(CheckReport.this, CheckDetails.class)
		.putExtra("id", id)
		.putExtra("reason",reason)
		.putExtra("orderTime",tag.rowData.get("nDateTime"))
		.putExtra("sOrderNo",tag.rowData.get("sOrderNo")));
	}


	@Override
	@NonNull
	protected ReportModel2 getModel() {
		// Returns a new ReportKeys, the model used for this report's queries.
		return new ReportKeys(this);
	}

}
