/*
 * Dialog built on the dialog_image layout that loads one image file into its image view with
 * Picasso.
 */
package com.ixsalia.print.dualscreen;

import android.content.Context;
import android.widget.ImageView;

import com.ixsalia.infrastructure.R;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.dialog.BaseDialog;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageDialog extends BaseDialog {
    /**
     * Field initializers run after BaseDialog's constructor returns, so this lookup happens after
     * that constructor has run.
     */
    private ImageView imageView=(ImageView) ViewFinder.find(getWindow(), R.id.iv);

    public ImageDialog(Context context, File f) {
        super(context, R.layout.dialog_image);
        Picasso.with(getContext()).load(f).into(imageView);
    }
}
