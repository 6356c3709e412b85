// Stands in for androidx.databinding's DataBindingUtil (databinding-runtime is not served here): sets
// the layout as the activity's content and returns a plain binding over its root view, since no
// generated binding classes exist in this build.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

public class DataBindingUtil {
    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, @LayoutRes int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        return (T) new ViewDataBinding(root) {
        };
    }
}
