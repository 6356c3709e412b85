/*
 * Holds the filter conditions of one report query, built through the nested Builder. The start and
 * end of the range are fixed at construction. build creates the entity and then applyTo copies
 * every other Builder field onto it. toJsonStr turns the whole object into an org.json JSONObject
 * by way of Gson.
 */
package com.ixsalia.report.models;

import com.google.gson.Gson;
import com.ixsalia.db.entity.PayTypeEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每一个报表都有很多需要筛选的条件，这里将条件集合起来
 */
public class ReportInitValueEntity implements Serializable {

	private final long start;
	private final long end;
	/**
	 * Defaults to an empty array, but the Builder can replace it with whatever array it is given,
	 * including null.
	 */
	private long[] productIDs = {};//商品ID
	private long userID;//用户ID
	private PayTypeEntity payModeID;//支付方式ID
	private String paySales;//支付方式字符串
	private String deliveryPersonID;//配送人ID
	private String[] checkReasonID;
	private String orderType;
	private long guideUserID; //导购员ID
	private int cashierType;
	private int clientType;
	private boolean isOrderTypeTag;
	private String orderTypeStr;

	/**
	 * Sets only the range; the other fields keep Java defaults until applyTo or the setters fill
	 * them.
	 */
	public ReportInitValueEntity(long start, long end) {
		this.start = start;
		this.end = end;
	}
	
	public int getCashierType() {
		return cashierType;
	}

	public String[] getCheckReasonID() {
		return checkReasonID;
	}

	public int getClientType() {
		return clientType;
	}

	public String getDeliveryPersonID() {
		return deliveryPersonID;
	}

	public long getEnd() {
		return end;
	}

	public long getGuideUserID() {
		return guideUserID;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getOrderTypeStr() {
		return orderTypeStr;
	}

	public PayTypeEntity getPayModeID() {
		return payModeID;
	}

	public String getPaySales() {
		return paySales;
	}

	public long[] getProductIDs() {
		return productIDs;
	}

	public long getStart() {
		return start;
	}

	public long getUserID() {
		return userID;
	}

	public boolean isOrderTypeTag() {
		return isOrderTypeTag;
	}

	public void setCheckReasonID(String[] checkReasonID) {
		this.checkReasonID = checkReasonID;
	}


	public void setDeliveryPersonID(String deliveryPersonID) {
		this.deliveryPersonID = deliveryPersonID;
	}

	public void setGuideUserID(long guideUserID) {
		this.guideUserID = guideUserID;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}
	
	public JSONObject toJsonStr() {
		// Gson writes the fields under their own names, such as payModeID and isOrderTypeTag, so
		// renaming a field changes the JSON keys.
		String jsonStr = new Gson().toJson(this);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			// The exception is printed and swallowed, so a parse failure makes this method return
			// null.
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static class Builder {
		private final long start;
		private final long end;
		private long[] productIDs = {};//商品ID
		private long userID;//用户ID
		private PayTypeEntity payMode;//支付方式ID
		private String paySales;//支付方式字符串
		private String deliveryPersonID;//配送人ID
		private String[] checkReasonIDs;
		private String orderType;
		private long guideUserID; //导购员ID
		private int cashierType;
		private int clientType;
		private boolean orderTypeTag;
		private String orderTypeStr;

		/**
		 * The range is fixed here and cannot be changed later through the Builder.
		 */
		public Builder(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public Builder withProductIDs(long[] productIDs) {
			this.productIDs = productIDs;
			return this;
		}

		public Builder withUserID(long userID) {
			this.userID = userID;
			return this;
		}

		public Builder withPayMode(PayTypeEntity payMode) {
			this.payMode = payMode;
			return this;
		}

		public Builder withPaySales(String paySales) {
			this.paySales = paySales;
			return this;
		}

		public Builder withCashierType(int cashierType) {
			this.cashierType = cashierType;
			return this;
		}

		public Builder withClientType(int clientType) {
			this.clientType = clientType;
			return this;
		}

		public Builder withCheckReasonIDs(String[] checkReasonIDs) {
			this.checkReasonIDs = checkReasonIDs;
			return this;
		}

		public Builder withGuideUserID(long guideUserID) {
			this.guideUserID = guideUserID;
			return this;
		}

		public Builder withOrderTypeStr(String orderTypeStr) {
			this.orderTypeStr = orderTypeStr;
			return this;
		}

		public Builder withOrderTypeTag(boolean orderTypeTag) {
			this.orderTypeTag = orderTypeTag;
			return this;
		}

		/**
		 * Copies every Builder field over the entity's values, sharing arrays by reference.
		 * deliveryPersonID and orderType have no with-method here, so build copies null for them,
		 * and they can only be set afterwards through the entity's setters.
		 */
		void applyTo(ReportInitValueEntity entity) {
			entity.userID = userID;
			entity.productIDs = productIDs;
			entity.payModeID = payMode;
			entity.paySales = paySales;
			entity.deliveryPersonID = deliveryPersonID;
			entity.checkReasonID = checkReasonIDs;
			entity.orderType = orderType;
			entity.guideUserID = guideUserID;
			entity.cashierType = cashierType;
			entity.clientType = clientType;
			entity.orderTypeStr = orderTypeStr;
			entity.isOrderTypeTag = orderTypeTag;
		}

		/**
		 * Each call creates a new entity, so one Builder can produce several entities, though they
		 * share the same array instances.
		 */
		public ReportInitValueEntity build() {
			final ReportInitValueEntity entity = new ReportInitValueEntity(start, end);
			applyTo(entity);
			return entity;
		}
	}
}
