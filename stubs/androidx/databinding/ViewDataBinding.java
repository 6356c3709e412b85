// Stands in for androidx.databinding's ViewDataBinding (databinding-runtime is not served here, and no
// binding classes are generated): a binding that holds the root view of the layout it was made from.
package androidx.databinding;

import android.view.View;

import androidx.annotation.NonNull;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(@NonNull View root) {
        this.root = root;
    }

    @NonNull
    public View getRoot() {
        return root;
    }
}
