/*
 * Opens an activity whose whole content is the view that EditTextHelper.createDesignLayout builds
 * for it.
 */
package com.ixsalia.report.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixsalia.util.EditTextHelper;

public class UtilsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EditTextHelper.createDesignLayout(this));
    }
}
