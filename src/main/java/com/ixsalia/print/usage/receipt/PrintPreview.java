/*
 * A TextView subclass whose only addition is the two-argument constructor, which is the one layout
 * inflation from XML calls.
 */
package com.ixsalia.print.usage.receipt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class PrintPreview extends TextView {
  public PrintPreview(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }
}
