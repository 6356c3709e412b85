/*
 * Shows the customer-service QR code and a tip under a custom title bar. The window feature is
 * requested first, and then ContentHolder inflates the layout, sets it as the window content and
 * keeps its image and text views. The channel reported by the db helper picks which QR image
 * appears.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.TitleBar;

public class CustomerServiceActivity extends ActivityRoot {

	private TitleBar title;
	private ContentHolder content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before any content is set, so this must
		// come before ContentHolder.create.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		content = ContentHolder.create(getWindow());

		// The title bar is bound after the content exists, and its right-hand button and text are
		// hidden because this screen has no action.
		title = TitleBar.bind(this);
		title.rightButton.setVisibility(View.GONE);
		title.rightText.setVisibility(View.GONE);
		title.titleView.setText(R.string.customer_service_title);

		content.text.setText(R.string.customer_service_qrcode_tip);
		// Channel "2" gets its own QR image; every other channel gets the default.
		if(RootApplication.getDbHelper().getChannel().equals("2"))
			content.image.setImageResource(R.drawable.customer_service_ade);
		else {
			content.image.setImageResource(R.drawable.customer_service);
		}
	}

	/**
	 * Keeps the inflated view's image and text so onCreate can fill them after setup.
	 */
	private static class ContentHolder {
		public ImageView image;
		public TextView text;

		public ContentHolder(final View root) {
			image = (ImageView) ViewFinder.findView(root, com.ixsalia.vip.R.id.iv);
			text = (TextView) ViewFinder.findView(root, com.ixsalia.vip.R.id.tv);
		}

		/**
		 * Inflates with no parent and then makes the view the window's whole content, returning a
		 * holder for it.
		 */
		public static ContentHolder create(final Window window) {
			final View view = View.inflate(window.getContext(), R.layout.activity_customer_service, null);
			window.setContentView(view);
			return new ContentHolder(view);
		}
	}
}
