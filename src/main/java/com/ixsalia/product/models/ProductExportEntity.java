/*
 * Carries what is needed to write one spreadsheet sheet: its name, a title, a row list of
 * TripleMap entries with a matching key array, and a list of error messages. The constructor and
 * setters keep the references they are given and do not copy them.
 */
package com.ixsalia.product.models;

import com.ixsalia.util.TripleMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductExportEntity implements Serializable {

	/**
	 * Both start coordinates are 0, but the static getters return the literal 0 instead of reading
	 * these constants, so changing a constant alone does not change what the getters report.
	 */
	public static final int excelStartX = 0;
	public static final int excelStartY = 0;

	public static int getExcelStartX() {
		return 0;
	}
	public static int getExcelStartY() {
		return 0;
	}
	private String sheetName;
	private ArrayList<TripleMap<String, Boolean, String>> data;
	private String[] dataKey;
	private String title;
	private List<String> errorInfoList;

	public ProductExportEntity(String sheetName, ArrayList<TripleMap<String, Boolean, String>> data, String[] dataKey, String title, List<String> errorInfoList) {
		this.sheetName = sheetName;
		this.data = data;
		this.dataKey = dataKey;
		this.title = title;
		this.errorInfoList = errorInfoList;
	}

	public ArrayList<TripleMap<String, Boolean, String>> getData() {
		return data;
	}

	public String[] getDataKey() {
		return dataKey;
	}

	public List<String> getErrorInfoList() {
		return errorInfoList;
	}

	public String getSheetName() {
		return sheetName;
	}

	public String getTitle() {
		return title;
	}

	public void setData(ArrayList<TripleMap<String, Boolean, String>> data) {
		this.data = data;
	}

	public void setDataKey(String[] dataKey) {
		this.dataKey = dataKey;
	}

	public void setErrorInfoList(List<String> errorInfoList) {
		this.errorInfoList = errorInfoList;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
