/*
 * Callbacks through which WeshopInfoPresenter pushes loaded field values, loading and saving
 * progress, the load outcome and error text to the screen; the presenter calls them on the main
 * thread.
 */
package com.ixsalia.pos.industry.weiorder;

/**
 * 微店店铺信息页: WeshopInfoPresenter 读取、保存后把数据和状态推给页面
 */
public interface WeshopInfoView {
    void setContact(String contact);

    void setDetailedAddress(String detailedAddress);

    void setShopName(String shopName);

    void hideProgress();

    void hideSaveProgress();

    boolean isAdd();

    void loadFail();

    void loadSuccess();

    void setBusinessHours(String businessHours);

    void setCoverFigure(String coverFigure);

    void setOpenShop(boolean isOnline);

    void setShopinfo(String info);

    void showError(String msg);

    void showProgress();

    void showSaveProgress();
}
