package com.ixsalia.pos.settings;

import com.ixsalia.models.AddressProvider;

/**
 * Receives shop info field values. Province, city and district each accept either a free-text name
 * or an entry picked from the address list.
 */
public interface ShopInfoSetter {
	void setShopName(String shopName);
	void setShopType(int shopType);
	void setCrowdOrientedType(String crowdOrientedType);
	void setProvince(String province);
	void setProvince(AddressProvider.Province province);
	void setCity(String city);
	void setCity(AddressProvider.City city);
	void setDistrict(String district);
	void setDistrict(AddressProvider.District district);
	void setDetailedAddress(String str);
	void setSettleApproach(int settleApproach);
	void setIndustryTypes(String industrys);
}
