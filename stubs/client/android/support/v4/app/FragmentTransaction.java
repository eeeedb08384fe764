// Stand-in for the Android support library's FragmentTransaction: collects replace operations and
// commit() runs them on the main looper, as the real one does.
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ops.add(() -> manager.replace(containerViewId, fragment));
        return this;
    }

    /**
     * Always returns 0 and may run again on a second call; the library returns a negative number
     * without a back stack and throws on a second commit.
     */
    public int commit() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable op : ops) op.run();
        });
        return 0;
    }
}
