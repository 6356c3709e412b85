/*
 * Help screen that shows the help_activity_jindou layout under a custom title set to the service
 * platform help string.
 */
package com.ixsalia.pos.help;

import android.os.Bundle;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;

public class HelpActivityOfJindou extends ActivityRoot {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewSetCustomTitle(R.layout.help_activity_jindou);
		setTitleTextViewHideRightView(R.string.service_platform_help);
	}

}
