/*
 * Edits three extra fields of a product dialog: a status chosen from a spinner, an extra coupon
 * amount and whether the product takes part in member points. `newInstance` packs the entity into
 * the arguments, and `onCreate` unpacks it. `onCreateView` then wires the widgets in `initViews`
 * and fills them from the entity in `bindViews`, so the entity must be present before the view is
 * built. The spinner listener keeps `productStatus` in step with the selection. When the host
 * calls `checkProduct`, `fillEntity` writes the current widget values back into the entity it is
 * given.
 */
package com.ixsalia.product.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixsalia.db.PosConfiguration;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.ui2.CheckProductPresenter;
import com.ixsalia.product.listener.ActionCallback;
import com.ixsalia.product.listener.AutoCreateListener;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.filter.DecimalInputFilter;

public class ExpandProductEditFragment extends FragmentRoot implements CheckProductPresenter {

	private View rootView;

	private Spinner statusSpinner;
	private EditText extraCouponEdit;
	private ImageCheckBox participateCheckBox;
	private View participateLayout;

	/**
	 * Status code that `fillEntity` copies into the entity; it starts at 600001, the code for
	 * spinner position 0, and changes only through the spinner listener.
	 */
	private int productStatus = 600001;

	private ProductDialogEntity dialogEntity;

	private void initViews() {
		participateLayout = rootView.findViewById(R.id.ll_product_participate_in_member_points);
		participateCheckBox = (ImageCheckBox) rootView.findViewById(R.id.cb_product_participate_in_member_points);
		extraCouponEdit = (EditText) rootView.findViewById(R.id.et_product_extra_coupon);
		statusSpinner = (Spinner) rootView.findViewById(R.id.sp_product_status);

		extraCouponEdit.setFilters(DecimalInputFilter.createFilters(9999));

		String[] productStatusArray = getResources().getStringArray(R.array.product_edit_status);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), com.ixsalia.db.R.layout.item_spinselect, productStatusArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner.setAdapter(adapter);
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TrackViewHelper.trackViewOnClick(parent, view, position);
				// Position 1 maps to 600004 and every other position maps to 600001; `bindViews`
				// uses the reverse mapping, so a stored status other than 600001 selects position
				// 1 and becomes 600004 once this listener fires.
				if (position == 1) {
					productStatus = 600004;
				} else {
					productStatus = 600001;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The checkbox row is hidden when member points are disabled, but `fillEntity` still
		// copies the checkbox state into the entity.
		boolean isMember = PosConfiguration.getInstance().isMemberPointsEnabled();
		participateLayout.setVisibility(isMember?View.VISIBLE:View.GONE);
	}

	private void bindViews() {

		// Relies on `onCreate` having read a non-null entity from the arguments.
		statusSpinner.setSelection(dialogEntity.getProductStatus() == 600001 ? 0 : 1);
		extraCouponEdit.setText(CommonUtil.formatDecimal(dialogEntity.getExtraCoupon()));
		participateCheckBox.setChecked(dialogEntity.isPartInMemberPoint());

		extraCouponEdit.requestFocus();
	}

	@Override
	public void reset() {
		statusSpinner.setSelection(0);
		participateCheckBox.setChecked(true);
		extraCouponEdit.setText("0");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement `AutoCreateListener`; any other context fails at attach time
		// with a `RuntimeException`.
		if (context instanceof AutoCreateListener) {
			AutoCreateListener listener = (AutoCreateListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnBaseProductEditFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			dialogEntity = (ProductDialogEntity) this.getArguments().getSerializable("ARG_PARAM_PRODUCTDIALOG_ENTITY");
			boolean isCreate = this.getArguments().getBoolean("ARG_PARAM_IS_CREATE");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_expand_product_edit, container, false);

		initViews();
		bindViews();

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Stores the entity and the create flag under the same keys that `onCreate` reads back.
	 */
	public static ExpandProductEditFragment newInstance(ProductDialogEntity entity, boolean isCreate) {
		ExpandProductEditFragment fragment = new ExpandProductEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("ARG_PARAM_PRODUCTDIALOG_ENTITY", entity);
		args.putSerializable("ARG_PARAM_IS_CREATE", isCreate);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean checkProduct(ProductDialogEntity entity, ActionCallback callback) {
		return fillEntity(entity);
	}

	/**
	 * Parses the trimmed coupon text with `CommonUtil.parseDouble` and sets the three values
	 * through chained setters; it returns true whatever the input, so `checkProduct` never rejects
	 * the product.
	 */
	private boolean fillEntity(ProductDialogEntity entity) {
		entity.extraCoupon(CommonUtil.parseDouble(extraCouponEdit.getText().toString().trim()))
				.partInMemberPoint(participateCheckBox.isChecked())
				.productStatus(productStatus);
		return true;
	}
}
