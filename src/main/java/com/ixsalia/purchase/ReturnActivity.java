/*
 * An activity that uses ActivityRoot as it is, with no members of its own.
 */
package com.ixsalia.purchase;

import com.ixsalia.ui.ActivityRoot;

public class ReturnActivity extends ActivityRoot {
}
