/*
 * Receives the shop fields to show. ShopInfoPresenter's fillView pushes the stored values here,
 * and its address and *2 setters push each new selection. Province, city and district arrive
 * either as a provider object, when the stored name matched the address table, or as the raw
 * stored string when it did not.
 */
package com.ixsalia.pos.settings;

import com.ixsalia.cloudservicefee.entity.CloudServiceCheck;
import com.ixsalia.models.AddressProvider;

public interface ShopInfoDisplay {
	void setShopName(String shopName);
	void setShopType(int shopType);
	void setCrowdOriented(String crowdOriented);
	void setProvince(String province);
	void setProvince(AddressProvider.Province province);
	void setCity(String city);
	void setCity(AddressProvider.City city);
	void setDistrict(String district);

	void setDistrict(AddressProvider.District district);

	void setDetailedAddress(String str);

	void setIndustrys(String industrys);

	void setTel(String tel);
	void setRocNo(String rocNo);
	void setGstRegNo(String gstRegNo);
	void setEmail(String email);

	void setCloudService(CloudServiceCheck serviceCheck);
}
