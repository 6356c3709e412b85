/*
 * Empty serializable type, annotated with @Keep so code shrinking retains it.
 */
package com.ixsalia.pos.hold;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class PendingFullOrderDetail implements Serializable {
}
