/*
 * Runs a multi-page first-run setup for a shop: a ViewFlipper holds the pages, curPosition tracks
 * the page index, and the Next and back title buttons move between them. Each Next press first
 * runs saveCache for the current page, which copies that page's inputs into ShopInfoPresenter and
 * stops with a toast when a required value is missing. Finishing runs the presenter's validate and
 * save, starts ShopInfoSyncTask on success, and then always opens the home activity. The activity
 * also implements ShopInfoDisplay and ShopInfoSetter, whose setters near the end write values into
 * the views. SettingsViews maps layout ids to the views used here and is bound in onCreate before
 * the other setup steps read its views.
 */
package com.ixsalia.pos.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.cloudservicefee.entity.CloudServiceCheck;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.models.AddressProvider;
import com.ixsalia.pos.labels.BusinessLabels;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.util.ActivityRouter;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InitialSettingsActivity extends ActivityRoot implements ShopInfoSetter, ShopInfoDisplay {
	/**
	 * Page indexes into the flipper, compared with curPosition; index 1 is the page whose inputs
	 * saveCache reads as industry types and target crowd.
	 */
	public static final int SHOP_INFO = 0;
	public static final int ADDRESS = 1;
	public static final int SETTLE_APPROACH = 2;
	/**
	 * Holds the values collected across all pages; the option listeners built in initShopData read
	 * it only when clicked, after onCreate has assigned it.
	 */
	ShopInfoPresenter mPresenter;
	
	ViewGroup layoutTitleBack;
	/**
	 * Index of the page the flipper shows; it is kept in step with showNext and showPrevious by
	 * hand, so every flipper move must also update it.
	 */
	int curPosition = 0;
	TextView tvTitle;
	/**
	 * Selected industry labels mapped to their type ids, toggled by getsbValue and handed to the
	 * industry picker dialogs.
	 */
	HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
	/**
	 * Comma separated ids of the selected industries, rebuilt by getStringBuffer in label order.
	 */
	StringBuffer sbValue;
	/**
	 * Root container bound to the activity's content view; the nested containers resolve their
	 * child views from it.
	 */
	SettingsViews container = new SettingsViews(android.R.id.content);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout can
		// only be installed with setFeatureInt afterwards, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_initial_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.db.R.layout.ui_titlebar);
		// Binding comes before initShopData and initViewStyle because both reach their views
		// through container.
		container.bind(findViewById(container.getViewId()));
		initShopData();
		mPresenter = new ShopInfoPresenter(this);
		mPresenter.load(this);
		findViewById(com.ixsalia.db.R.id.ui_titlebar_help_btn).setVisibility(View.GONE);
		layoutTitleBack = findViewById(com.ixsalia.db.R.id.ui_titlebar_back_btn);
		tvTitle = findViewById(com.ixsalia.db.R.id.ui_titlebar_txt);
		// The title text is the previous-step label; the back button next to it is shown or hidden
		// by updateCurrentPage.
		tvTitle.setText(getString(com.ixsalia.db.R.string.prev_step));
		initViewStyle();
		// The start page is chosen from stored data unless the shop is new or already set up. In
		// that case the flipper stays on its first child.
		if (!(AppSettings.getInstance().isNewShop() || AppSettings.getInstance().isSetUpDone())) {
			interceptIntentPage();
		}
		setListeners();
	}
	/**
	 * Gives the three stacked shop fields top, middle and bottom rounded backgrounds and sets the
	 * Next label. For a new shop or a finished setup the step header and the bar are hidden and
	 * the button reads as done, which matches onButtonNextClick finishing on the first press
	 * without any page checks.
	 */
	private void initViewStyle() {
        container.nextButton.getView().setBackgroundResource(com.ixsalia.db.R.drawable.red_button_round);
        container.shopInfo.shopNameField.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_up);
        container.shopInfo.shopTypeField.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_unupdown_click);
        container.shopInfo.detailedAddressField.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_down);
		if (AppSettings.getInstance().isNewShop() || AppSettings.getInstance().isSetUpDone()) {
            container.nextButton.getView().setText(getString(R.string.init_settings_done));
            container.header.getView().setVisibility(View.GONE);
			findViewById(R.id.bar).setVisibility(View.GONE);
		} else {
            container.nextButton.getView().setText(getString(com.ixsalia.db.R.string.next_step));
		}
	}
	
	/**
	 * Every handler first reports the click to TrackViewHelper and then runs the matching
	 * on...Click method.
	 */
	private void setListeners() {
		layoutTitleBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TrackViewHelper.trackViewOnClick(v);
						onLayoutTitleBackClick();
					}
				});
        container.nextButton.getView().setOnClickListener(new View.OnClickListener() {	
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                onButtonNextClick();
            }
        });
        container.shopInfo.addressSelector.provinceField.getView().setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                onProvinceClick();
            }
        });
        container.shopInfo.addressSelector.cityField.getView().setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                onCityClick();
            }
        });
        container.shopInfo.addressSelector.districtField.getView().setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                onDistrictClick();
            }
        });
        // The two settle layouts store settle approach 1 or 2 in the presenter.
        findViewById(R.id.layout_before_meal).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onLayoutBeforeMealClick();
        });
        findViewById(R.id.layout_after_meal).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onLayoutAfterMealClick();
        });
	}
	
	/**
	 * Picks the resume page from the stored shop record: a missing name or a zero shop type keeps
	 * page 0, a record with name and type but no industry jumps to page 1, and any other record
	 * also stays on page 0. The store is closed right after the read, before shopInfo is
	 * inspected.
	 */
	private void interceptIntentPage() {
		ShopDataStore dataStore = new ShopDataStore(this);
		ShopDataStore.ShopInfo shopInfo = dataStore.getShopInfo();
		dataStore.close();
		if (TextUtils.isEmpty(shopInfo.shopName)) {
			curPosition = SHOP_INFO;
			updateCurrentPage(curPosition, true);
		} else if (shopInfo.shopType == 0) {
			curPosition = SHOP_INFO;
			updateCurrentPage(curPosition, true);
		} else if(StringUtil.isEmpty(shopInfo.industry)) {
			// Jumping ahead passes false, so the back button stays hidden on this resumed page
			// even though page 0 exists.
			container.flipper.getView().showNext();
			curPosition ++;
			updateCurrentPage(curPosition, false);
		} else {
			curPosition = SHOP_INFO;
			updateCurrentPage(curPosition, true);
		}
	}
	
	/**
	 * Only builds the option lists for shop type, industry and target crowd; no selection is made
	 * here.
	 */
	private void initShopData() {
		initShopType();
		initBusinessCategory();
		initCrowd();
	}
	
	private void initShopType() {

        // The handler turns the clicked option view's id into a shop type by adding 1, and
        // setShopType checks the radio with id shopType - 1, so the two stay inverse: clicked id 0
        // stores type 1. Retail builds use their own label array.
        container.shopInfo.shopTypeField.setOptions(this, getResources().getStringArray(LQKVersion.isRetail() ? R.array.shop_type_array_retail : R.array.shop_type_array), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                mPresenter.setShopType2(1 + v.getId());
            }
        });
	}
	
	/**
	 * Labels and ids are parallel arrays: the label at index i comes from BusinessLabels for the
	 * id at index i, so any entry added or moved must change both arrays together.
	 */
	private void initBusinessCategory() {
        container.businessCategory.categoryLayout.setOptions(
                this,
                new String[]{
                        BusinessLabels.getIndustryTypeLabel(this, 160050),
                        BusinessLabels.getIndustryTypeLabel(this, 160051),
                        BusinessLabels.getIndustryTypeLabel(this, 160052),
                        BusinessLabels.getIndustryTypeLabel(this, 160053),
                        BusinessLabels.getIndustryTypeLabel(this, 160043),
                        BusinessLabels.getIndustryTypeLabel(this, 160054),
                        BusinessLabels.getIndustryTypeLabel(this, 160044),
                        BusinessLabels.getIndustryTypeLabel(this, 160045),
                        BusinessLabels.getIndustryTypeLabel(this, 160006)
                },
                new int[]{160050, 160051, 160052, 160053, 160043, 160054, 160044, 160045, 160006}
        );
	}
	
	/**
	 * Target crowd uses age groups 1 to 3, labelled the same way; saveCache reads the selection
	 * back as a value string.
	 */
	private void initCrowd() {
        container.businessCategory.crowdLayout.setOptions(
                this,
                new String[]{BusinessLabels.getAgeGroupLabel(this, 1), BusinessLabels.getAgeGroupLabel(this, 2), BusinessLabels.getAgeGroupLabel(this, 3)},
                new int[]{1, 2, 3}
        );
	}

	/**
	 * Back always lands on page 0. From page 1 one showPrevious reaches it; from page 2 the first
	 * step leaves curPosition at 1, so the inner branch steps back again and resets it to 0. On
	 * page 0 nothing happens, and updateCurrentPage then hides the back button.
	 */
	private void onLayoutTitleBackClick() {
		if (curPosition != 0) {
            container.flipper.getView().showPrevious();
			curPosition --;
			if (curPosition == 1) {
                container.flipper.getView().showPrevious();
				curPosition = 0;
			}
			updateCurrentPage(curPosition, true);
		}
	}
	
	/**
	 * Syncs the surrounding controls with a page index: the highlighted header step, the back
	 * button and the Next label.
	 */
	private void updateCurrentPage(int position, boolean hasPreviousPage) {
        switch (position) {
            case SHOP_INFO:
                container.header.showShopInfoStep();
                break;
            case ADDRESS:
                container.header.showAddressStep();
                break;
            case SETTLE_APPROACH:
                container.header.showSettleApproachStep();
                break;
            default:
                break;
        }
		// The back button shows only when position is above 0 and hasPreviousPage is true.
		if (position == 0) {
			layoutTitleBack.setVisibility(View.GONE);
		} else {
			if (hasPreviousPage) {
				layoutTitleBack.setVisibility(View.VISIBLE);
			} else {
				layoutTitleBack.setVisibility(View.GONE);
			}
		}
        // The label reads as done only on the flipper's last child; with three pages that is
        // position 2.
        if (position == container.flipper.getView().getChildCount() - 1) {
            container.nextButton.getView().setText(getString(R.string.init_settings_done));
        } else {
            container.nextButton.getView().setText(getString(com.ixsalia.db.R.string.next_step));
        }
	}
	
	/**
	 * New or finished shops skip the page checks and finish at once. Otherwise, on the last page
	 * saveCache runs first and finishSetUp follows only if it passes, while on an earlier page a
	 * passing saveCache advances one page. A failing check on the last page matches neither
	 * branch, so only the toast that saveCache showed remains.
	 */
	private void onButtonNextClick() {
		if (AppSettings.getInstance().isNewShop()
				|| AppSettings.getInstance().isSetUpDone()
				|| (container.flipper.getView().getDisplayedChild() == container.flipper.getView().getChildCount() - 1 && saveCache(curPosition))) {
			finishSetUp();
		} else if (container.flipper.getView().getDisplayedChild() != container.flipper.getView().getChildCount() - 1) {
			if (saveCache(curPosition)) {
                container.flipper.getView().showNext();
				curPosition ++;
				updateCurrentPage(curPosition, true);
			}
		}
	}
	private void finishSetUp() {
		// The choices are saved and synced only when the presenter validates. The home screen is
		// opened and this activity finished in both cases; a failure only shows a toast first.
		boolean validate = mPresenter.validate() && mPresenter.save();
		if (validate) {
            new ShopInfoSyncTask(this).syncShopInfo();
		} else {
			ToastUtil.instance.showToast(this, R.string.pos_toast_save_fail);
		}
		// ActivityRouter chooses the home activity class, and finish removes this activity so Back
		// does not return to setup.
		Class<?> activityClass = ActivityRouter.getHomeActivity(this);
		startActivity(new Intent(this, activityClass));
		finish();
	}

    /**
     * Copies one page's inputs into the presenter and returns false at the first missing value,
     * after a toast naming it. On page 0 the checks run in field order: name, type, province,
     * city, district, detailed address; setShopName and setDetailedAddress report an unaccepted
     * value by returning false. Positions outside 0 to 2 return true.
     */
    private boolean saveCache(int position) {
		switch (position) {
			case SHOP_INFO:
                if (!mPresenter.setShopName(container.shopInfo.shopNameField.input.getView().getText().toString())) {
					ToastUtil.instance.showToast(this, R.string.shop_name_null);
					return false;
				}
				if(mPresenter.getShopType() == 0) {
					ToastUtil.instance.showToast(this, R.string.shop_type_null);
					return false;
				}
				if (mPresenter.getProvince() == null) {
					ToastUtil.instance.showToast(this, R.string.shop_province_null);
					return false;
				}
				if (mPresenter.getCity() == null) {
					ToastUtil.instance.showToast(this, R.string.shop_city_null);
					return false;
				}
				if (mPresenter.getDistrict() == null) {
					ToastUtil.instance.showToast(this, R.string.shop_district_null);
					return false;
				}

                if(!mPresenter.setDetailedAddress(container.shopInfo.detailedAddressField.input.getView().getText().toString())) {
					ToastUtil.instance.showToast(this, R.string.shop_detailed_address_null);
					return false;
				}
				break;
			case ADDRESS:
                // Industry types and crowd are read from the multi-select layouts, stored in the
                // presenter and then checked for an empty string.
                mPresenter.setIndustryTypes(container.businessCategory.categoryLayout.getSelectedValues());
				if (StringUtil.isEmpty(mPresenter.getIndustryTypes())) {
					ToastUtil.instance.showToast(this, R.string.shop_industry_null);
					return false;
				}


                mPresenter.setCrowdOriented(container.businessCategory.crowdLayout.getSelectedValues());
				if (StringUtil.isEmpty(mPresenter.getCrowdOriented())) {
					ToastUtil.instance.showToast(this, R.string.crowd_oriented_null);
					return false;
				}
				break;
			case SETTLE_APPROACH:
				// -1 marks an unchosen settle approach; with no break, a passing check falls into
				// default and returns true.
				if (mPresenter.getSettleApproach() == -1) {
					ToastUtil.instance.showToast(this, "请选择结算方式");
					return false;
				}
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Names come out in the HashMap's iteration order, so the picker list is not sorted.
	 */
	private String[] getProvincesName(HashMap<String, AddressProvider.Province> hashMap) {
		ArrayList<String> provinceName = new ArrayList<>();
		Collection<AddressProvider.Province> province = hashMap.values();
		Iterator<AddressProvider.Province> iterator = province.iterator();
		while (iterator.hasNext()) {
			provinceName.add(iterator.next().getName());
		}
		return provinceName.toArray(new String[0]);
	}
	
	private void onProvinceClick() {
		AddressProvider.Country country = AddressProvider
				.getInstance(InitialSettingsActivity.this).getCountry();
		final String[] items = getProvincesName(country.getProvinces());
		new AccountPickerDialog<String>(InitialSettingsActivity.this, items,
				new AccountPickerDialog.AccountSelectListener() {

					@Override
					public void onItemSelected(int position) {
						// The picked index is mapped back through the same captured array, and the
						// province is then looked up with that name as the map key.
						String itemsName = items[position];
						AddressProvider.Province province = country.getProvinces()
								.get(itemsName);
						// The view shows the name first, then the presenter stores the object that
						// saveCache and onCityClick read later.
						setProvince(province);
						if (mPresenter != null) {
							mPresenter.setProvince(province);
						}
					}

					@Override
					public void onDismiss(boolean isCancel) {
						DialogHelper.bindCancel(this, isCancel);
					}
				}).show();
	}
	
	/**
	 * Builds the city names the same way as getProvincesName, in map iteration order.
	 */
	private String[] getCitiesName(HashMap<String, AddressProvider.City> hashMap) {
		ArrayList<String> cityName = new ArrayList<>();
		Collection<AddressProvider.City> cities = hashMap.values();
		Iterator<AddressProvider.City> iterator = cities.iterator();
		while (iterator.hasNext()) {
			cityName.add(iterator.next().getName());
		}
		return cityName.toArray(new String[0]);
	}
	
	private void onCityClick() {

		// Cities come from the province stored in the presenter, so a province must be picked
		// first; without one only a toast is shown.
		final AddressProvider.Province province = mPresenter.getProvince();
		if (province == null) {
			ToastUtil.instance.showToast(this, R.string.shop_province_null);
			return;
		}
		final String[] items = getCitiesName(province.getCities());
		new AccountPickerDialog<String>(InitialSettingsActivity.this, items,
				new AccountPickerDialog.AccountSelectListener() {

					@Override
					public void onItemSelected(int position) {
						String itemsName = items[position];
						AddressProvider.City city = province.getCities().get(itemsName);
						setCity(city);
						if (mPresenter != null) {
							mPresenter.setCity(city);
						}
					}

					@Override
					public void onDismiss(boolean isCancel) {
						DialogHelper.bindCancel(this, isCancel);
					}

				}).show();
	}

	private String[] getDistrictsName(HashMap<String, AddressProvider.District> hashMap) {
		ArrayList<String> districtsName = new ArrayList<>();
		Collection<AddressProvider.District> district = hashMap.values();
		Iterator<AddressProvider.District> iterator = district.iterator();
		while (iterator.hasNext()) {
			districtsName.add(iterator.next().getName());
		}
		return districtsName.toArray(new String[0]);
	}
	
	private void onDistrictClick() {

		// Districts come from the city stored in the presenter, so a city must be picked first;
		// without one only a toast is shown.
		final AddressProvider.City city = mPresenter.getCity();
		if (city == null) {
			ToastUtil.instance.showToast(this, R.string.shop_city_null);
			return;
		}
		final String[] items = getDistrictsName(city.getDistricts());
		new AccountPickerDialog<String>(InitialSettingsActivity.this, items,
				new AccountPickerDialog.AccountSelectListener() {

					@Override
					public void onItemSelected(int position) {
						String itemsName = items[position];
						AddressProvider.District district = city.getDistricts().get(itemsName);
						setDistrict(district);
						if (mPresenter != null) {
							mPresenter.setDistrict(district);
						}
					}

					@Override
					public void onDismiss(boolean isCancel) {
						DialogHelper.bindCancel(this, isCancel);
					}

				}).show();
	}

	/**
	 * Picker index i maps to shop type i + 1: retail builds offer types 1 and 2, other builds
	 * types 1 to 3. An index without a case changes nothing.
	 */
	private void onLayoutShopTypeClick() {
		if (LQKVersion.isRetail()) {
			new AccountPickerDialog<String>(
					InitialSettingsActivity.this,
					new String[]{
							BusinessLabels.getShopTypeLabel(this, 1),
							BusinessLabels.getShopTypeLabel(this, 2)},
					new AccountPickerDialog.AccountSelectListener() {

						@Override
						public void onItemSelected(int position) {
							switch (position) {
								case 0:
									mPresenter
											.setShopType2(1);
									break;
								case 1:
									mPresenter
											.setShopType2(2);
									break;
								default:
									break;

							}
						}

						@Override
						public void onDismiss(boolean isCancel) {
							DialogHelper.bindCancel(this, isCancel);
						}
					}).show();
		} else {
			new AccountPickerDialog<String>(
					InitialSettingsActivity.this,
					new String[]{
							BusinessLabels.getShopTypeLabel(this, 1),
							BusinessLabels.getShopTypeLabel(this, 2),
							BusinessLabels.getShopTypeLabel(this, 3)},
					new AccountPickerDialog.AccountSelectListener() {

						@Override
						public void onItemSelected(int position) {
							switch (position) {
								case 0:
									mPresenter
											.setShopType2(1);
									break;
								case 1:
									mPresenter
											.setShopType2(2);
									break;
								case 2:
									mPresenter
											.setShopType2(3);
									break;
							}
						}

						@Override
						public void onDismiss(boolean isCancel) {
							DialogHelper.bindCancel(this, isCancel);
						}
					}).show();
		}
	}
	/**
	 * Chooses the industry dialog by build: retail builds get the retail id list, others the
	 * clothing list.
	 */
	private void onLayoutShopIndustryClick() {
		isDialog = true;
		if (LQKVersion.isRetail()) {
			showRetailIndustryTypeDialog();
		} else {
			showClothingIndustryTypeDialog();
		}
	}
	
	/**
	 * Stores settle approach 1; saveCache on the settle page only requires that it is no longer
	 * -1.
	 */
	private void onLayoutBeforeMealClick() {
		mPresenter.selectSettleApproach(1);
	}
	
	private void onLayoutAfterMealClick() {
		mPresenter.selectSettleApproach(2);
	}

	public void saveSuccess() {
	}
	
	public void saveFail() {
	}
	
	boolean isDialog;
	/**
	 * Each picked index maps to a fixed industry id, which getsbValue toggles in hashMap before
	 * the resulting string goes to the presenter. The shared hashMap is passed to the dialog,
	 * together with a flag that is the negation of the is_ShowingIndustry resource.
	 */
	private void showClothingIndustryTypeDialog() {
		new AccountPickerDialog<String>(
						InitialSettingsActivity.this, new String[]{
								BusinessLabels
										.getIndustryTypeLabel(this, 160050),
								BusinessLabels
										.getIndustryTypeLabel(this, 160051),
								BusinessLabels
										.getIndustryTypeLabel(this, 160052),
								BusinessLabels
										.getIndustryTypeLabel(this, 160053),
								BusinessLabels
										.getIndustryTypeLabel(this, 160043),
								BusinessLabels
										.getIndustryTypeLabel(this, 160054),
								BusinessLabels
										.getIndustryTypeLabel(this, 160044),
								BusinessLabels
										.getIndustryTypeLabel(this, 160045),
								BusinessLabels
										.getIndustryTypeLabel(this, 160006)},
				new AccountPickerDialog.AccountSelectListener() {
							@Override
							public void onItemSelected(int position) {
								switch (position) {
								case 0:
									mPresenter.setIndustryTypes(getsbValue(160041));
									break;
								case 1:
									mPresenter.setIndustryTypes(getsbValue(160043));
									break;
								case 2:
									mPresenter.setIndustryTypes(getsbValue(160044));
									break;
								case 3:
									mPresenter.setIndustryTypes(getsbValue(160045));
									break;
								case 4:
									mPresenter.setIndustryTypes(getsbValue(160046));
									break;
								case 5:
									mPresenter.setIndustryTypes(getsbValue(160047));
									break;
								case 6:
									mPresenter.setIndustryTypes(getsbValue(160048));
									break;
								case 7:
									mPresenter
											.setIndustryTypes(getsbValue(160049));
									break;
								case 8:
									mPresenter.setIndustryTypes(getsbValue(160006));
									break;

								default:
									break;
								}
							}

							@Override
							public void onDismiss(boolean isCancel) {
								DialogHelper.bindCancel(this, isCancel);
							}
						},
				true, !(getActivity().getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)),hashMap).show();
	}

	/**
	 * Same flow as the clothing dialog with the retail id set; an index without a case leaves the
	 * selection unchanged.
	 */
	private void showRetailIndustryTypeDialog() {
		new AccountPickerDialog<String>(InitialSettingsActivity.this,
						new String[]{
								BusinessLabels
										.getIndustryTypeLabel(this, 160050),
								BusinessLabels
										.getIndustryTypeLabel(this, 160051),
								BusinessLabels
										.getIndustryTypeLabel(this, 160052),
								BusinessLabels
										.getIndustryTypeLabel(this, 160053),
								BusinessLabels
										.getIndustryTypeLabel(this, 160043),
								BusinessLabels
										.getIndustryTypeLabel(this, 160054),
								BusinessLabels
										.getIndustryTypeLabel(this, 160044),
								BusinessLabels
										.getIndustryTypeLabel(this, 160045),
								BusinessLabels
										.getIndustryTypeLabel(this, 160006)},
						new AccountPickerDialog.AccountSelectListener() {
							@Override
							public void onItemSelected(int position) {
								switch (position) {
									case 0:
										mPresenter.setIndustryTypes(getsbValue(160033));
										break;
									case 1:
										mPresenter.setIndustryTypes(getsbValue(160034));
										break;
									case 2:
										mPresenter.setIndustryTypes(getsbValue(160035));
										break;
									case 3:
										mPresenter.setIndustryTypes(getsbValue(160036));
										break;
									case 4:
										mPresenter.setIndustryTypes(getsbValue(160037));
										break;
									case 5:
										mPresenter.setIndustryTypes(getsbValue(160038));
										break;
									case 6:
										mPresenter.setIndustryTypes(getsbValue(160039));
										break;
									case 7:
										mPresenter.setIndustryTypes(getsbValue(160040));
										break;
									case 8:
										mPresenter.setIndustryTypes(getsbValue(160041));
										break;
									case 9:
										mPresenter.setIndustryTypes(getsbValue(160042));
										break;
									case 10:
										mPresenter.setIndustryTypes(getsbValue(160006));
										break;

									default:
										break;
								}
							}

							@Override
							public void onDismiss(boolean isCancel) {
								DialogHelper.bindCancel(this, isCancel);
							}
						},
				true, !(getActivity().getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)),hashMap).show();
	}

	/** Toggles the given industry type in the selection and returns the selected type ids, comma separated. */
	public String getsbValue(int value) {
		// When is_ShowingIndustry is true the map is replaced first, so at most one industry stays
		// in it at a time.
		if (getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)) {
			hashMap = new HashMap<String, Integer>();
		}
		// With an empty sbValue the id is added and its label, not an id list, is returned;
		// sbValue itself is left unchanged on this path.
		if (StringUtil.isEmpty(sbValue.toString())) {
			hashMap.put(BusinessLabels
					.getIndustryTypeLabel(this, value), value);
			return BusinessLabels.getIndustryTypeLabel(this, value);
		}
		// Otherwise the label acts as the toggle key: a present label is removed, an absent one
		// added, and getStringBuffer rebuilds sbValue. Example: the map holds label A for id 5 and
		// sbValue is "5"; toggling id 7 with label B returns "5,7".
		if (hashMap.containsKey(BusinessLabels.getIndustryTypeLabel(this, value))) {
			hashMap.remove(BusinessLabels
					.getIndustryTypeLabel(this, value));
		} else {
			hashMap.put(BusinessLabels
					.getIndustryTypeLabel(this, value), value);
		}
		getStringBuffer();
		return sbValue.toString();
	}

	@NonNull
	private StringBuffer getStringBuffer() {
		List<Map.Entry<String, Integer>> list = new ArrayList<>(
				hashMap.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> o1,
							   Map.Entry<String, Integer> o2) {
				return o1.getKey().toString().compareTo(o2.getKey());
			}
		});
		StringBuffer sb = new StringBuffer();
		sbValue = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			@SuppressWarnings("rawtypes")
			Map.Entry mapping = (Map.Entry) list.get(i);
			if (i != 0) {
				sb.append(",");
				sbValue.append(",");
			}
			sb.append((String) mapping.getKey());
			sbValue.append(mapping.getValue());
		}
		return sb;
	}

    public void showTip() {
	}

    @Override
	public void setShopName(String shopName) {
        container.shopInfo.shopNameField.input.getView().setText(shopName);
	}

    @Override
	public void setShopType(int shopType) {
        // Inverse of the option handler in initShopType: type 1 checks the radio with id 0.
        container.shopInfo.shopTypeField.radioGroup.getView().check(shopType - 1);
	}

    @Override
	public void setCity(AddressProvider.City city) {
        // Shows only the name; the picker handlers pass the object to the presenter separately.
        container.shopInfo.setCity(city.getName());
	}

    @Override
	public void setProvince(AddressProvider.Province province) {
        container.shopInfo.setProvince(province.getName());
	}

    @Override
	public void setDistrict(AddressProvider.District district) {
        container.shopInfo.setDistrict(district.getName());
	}

    @Override
	public void setCity(String city) {
        container.shopInfo.setCity(city);
	}

    @Override
	public void setDistrict(String district) {
        container.shopInfo.setDistrict(district);
	}

    @Override
	public void setProvince(String province) {
        container.shopInfo.setProvince(province);
	}

    @Override
	public void setDetailedAddress(String detailedAddress) {
        container.shopInfo.detailedAddressField.input.getView().setText(detailedAddress);
	}

    @Override
	public void setSettleApproach(int settleApproach) {
	}

    @Override
    public void setIndustryTypes(String types) {
        // Shows stored types by passing the string straight to the category layout.
        container.businessCategory.categoryLayout.setSelectedValues(types);
	}

    @Override
    public void setCrowdOrientedType(String types) {
        container.businessCategory.crowdLayout.setSelectedValues(types);
    }

    @Override
    public void setCrowdOriented(String crowdOriented) {
        // Forwards to the type setter, so both setter names update the same crowd layout;
        // setIndustrys below does the same for industries.
        setCrowdOrientedType(crowdOriented);
    }

    @Override
    public void setIndustrys(String industrys) {
        setIndustryTypes(industrys);
    }

    /**
     * Phone, email, tax numbers and the cloud service are not part of the initial settings.
     */
    @Override
    public void setTel(String tel) {
    }

    @Override
    public void setRocNo(String rocNo) {
    }

    @Override
    public void setGstRegNo(String gstRegNo) {
    }

    @Override
    public void setEmail(String email) {
    }

    @Override
    public void setCloudService(CloudServiceCheck serviceCheck) {
    }
    
    /**
     * Declares the view tree by layout id: step header, flipper, the two panels and the Next
     * button, each resolved from the view given to bind in onCreate.
     */
    static class SettingsViews extends ViewContainer<ViewGroup> {

        /**
         * Three step labels, each an icon and text pair; each show method enables one pair and
         * disables the other two, so exactly one step appears active.
         */
        public static class HeaderViews extends ViewContainer<ViewGroup> {
            public ViewContainer<ImageView> shopInfoIcon = new ViewContainer<>(R.id.iv_label_shop_info);
            public ViewContainer<ImageView> addressIcon = new ViewContainer<>(R.id.iv_label_address);
            public ViewContainer<ImageView> settleApproachIcon = new ViewContainer<>(R.id.iv_label_settle_approach);

            public ViewContainer<TextView> shopInfoText = new ViewContainer<>(R.id.tv_label_shop_info);
            public ViewContainer<TextView> addressText = new ViewContainer<>(R.id.tv_label_address);
            public ViewContainer<TextView> settleApproachText = new ViewContainer<>(R.id.tv_label_settle_approach);

            public HeaderViews(int id) {
                super(id);
            }

            @Override
            public void bind(View sourceView) {
                super.bind(sourceView);
            }

            public void showShopInfoStep() {
                shopInfoIcon.getView().setEnabled(true);
                shopInfoText.getView().setEnabled(true);

                addressIcon.getView().setEnabled(false);
                addressText.getView().setEnabled(false);

                settleApproachIcon.getView().setEnabled(false);
                settleApproachText.getView().setEnabled(false);
            }

            public void showAddressStep() {
                addressIcon.getView().setEnabled(true);
                addressText.getView().setEnabled(true);

                shopInfoIcon.getView().setEnabled(false);
                shopInfoText.getView().setEnabled(false);

                settleApproachIcon.getView().setEnabled(false);
                settleApproachText.getView().setEnabled(false);
            }

            public void showSettleApproachStep() {
                settleApproachIcon.getView().setEnabled(true);
                settleApproachText.getView().setEnabled(true);

                addressIcon.getView().setEnabled(false);
                addressText.getView().setEnabled(false);

                shopInfoIcon.getView().setEnabled(false);
                shopInfoText.getView().setEnabled(false);
            }
        }

        public HeaderViews header = new HeaderViews(com.ixsalia.meituan.R.id.layout_header);
        public ViewContainer<ViewFlipper> flipper = new ViewContainer<>(R.id.flipper);

        public ShopInfoPanel shopInfo = new ShopInfoPanel(R.id.layout_shop_info);
        public ShopCategoryBlock businessCategory = new ShopCategoryBlock(R.id.layout_business_category);

        public ViewContainer<Button> nextButton = new ViewContainer<>(R.id.btn_next);

        public SettingsViews(int id) {
            super(id);
        }
    }
}
