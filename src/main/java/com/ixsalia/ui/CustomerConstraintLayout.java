/*
 * ConstraintLayout subclass that adds nothing; its one constructor takes only a Context and is
 * protected.
 */
package com.ixsalia.ui;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CustomerConstraintLayout extends ConstraintLayout {

    protected CustomerConstraintLayout(Context context) {
        super(context);
    }

}
