/*
 * Binds the shop name, shop type, address selector and detailed-address rows of one layout section
 * and styles them as a stacked group. Once the superclass has bound the view, each row gets a
 * background for its place in the stack. The name, type and detailed-address titles also get a red
 * asterisk marking them required. The address setters forward plain text to the selector or to the
 * detailed-address edit box.
 */
package com.ixsalia.pos.settings;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.container.AddressSelectorContainer;
import com.ixsalia.ui.container.TitleEditContainer;
import com.ixsalia.ui.container.TitleSelectContainer;
import com.ixsalia.ui.container.ViewContainer;

public class ShopInfoPanel extends ViewContainer<ViewGroup> {
    public TitleEditContainer shopNameField = new TitleEditContainer(R.id.layout_shop_title);
    public TitleSelectContainer shopTypeField = new TitleSelectContainer(R.id.layout_shop_type);
    public AddressSelectorContainer addressSelector = new AddressSelectorContainer(R.id.layout_address_selector);
    public TitleEditContainer detailedAddressField = new TitleEditContainer(R.id.layout_detailed_address);

    public ShopInfoPanel(int containerId) {
        super(containerId);
    }

    /**
     * Only these three titles get the asterisk; the address selector row keeps its own title.
     */
    private void applyLabels() {
        shopNameField.title.getView().setText(requiredLabel(com.ixsalia.db.R.string.shop_name_label));
        shopTypeField.title.getView().setText(requiredLabel(com.ixsalia.db.R.string.shop_type_label));
        detailedAddressField.title.getView().setText(requiredLabel(R.string.detailed_address));
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        // Both steps reach into the rows' views, so they run after super.bindView.
        applyBackgrounds();
        applyLabels();
    }

    public void setDetailedAddress(String detailedAddress) {
        detailedAddressField.edit.getView().setText(detailedAddress);
    }

    public void setProvince(String province) {
        addressSelector.setProvince(province);
    }

    public void setCity(String city) {
        addressSelector.setCity(city);
    }

    private void applyBackgrounds() {
        // Backgrounds follow the row order: the up shape goes on the first row, the unupdown click
        // shape on the two middle rows and the down shape on the last row.
        shopNameField.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_up);
        shopTypeField.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_unupdown_click);
        addressSelector.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_unupdown_click);
        detailedAddressField.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_down);
    }

    public void setDistrict(String district) {
        addressSelector.setDistrict(district);
    }

    // Label text followed by a red asterisk marking a required field
    private Spanned requiredLabel(int text) {
        // Example: a label "Shop name" becomes "Shop name<font color='#df554a'>*</font>", which
        // Html.fromHtml renders as the text followed by a red star.
        return Html.fromHtml(String.format("%s<font color='#df554a'>*</font>", getContext().getString(text)));
    }
}
