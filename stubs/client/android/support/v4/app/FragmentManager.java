// Stand-in for the Android support library's FragmentManager: keeps one fragment per container view
// of its host (the activity, or a parent fragment's view for a child manager) and runs its lifecycle.
package android.support.v4.app;

import android.util.SparseArray;
import android.view.ViewGroup;

public class FragmentManager {
    private final FragmentActivity host;
    private final Fragment parent;
    private final SparseArray<Fragment> shown = new SparseArray<>();
    private boolean destroyed;

    FragmentManager(FragmentActivity host, Fragment parent) {
        this.host = host;
        this.parent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void replace(int containerId, Fragment fragment) {
        Fragment old = shown.get(containerId);
        // A destroyed manager silently ignores the replacement, whereas the support library's
        // commit throws IllegalStateException once the activity has been destroyed.
        if (destroyed || old == fragment) return;
        if (old != null) old.performDestroy();
        shown.put(containerId, fragment);
        ViewGroup container = (ViewGroup) (parent == null
                ? host.findViewById(containerId) : parent.getView().findViewById(containerId));
        fragment.performCreate(host, container);
        if (parent == null ? host.fragmentsResumed : parent.resumed) fragment.performResume();
    }

    void dispatchResume() {
        for (int i = 0; i < shown.size(); i++) {
            if (!shown.valueAt(i).resumed) shown.valueAt(i).performResume();
        }
    }

    void dispatchPause() {
        for (int i = 0; i < shown.size(); i++) {
            if (shown.valueAt(i).resumed) shown.valueAt(i).performPause();
        }
    }

    void dispatchDestroy() {
        destroyed = true;
        for (int i = 0; i < shown.size(); i++) shown.valueAt(i).performDestroy();
        shown.clear();
    }
}
