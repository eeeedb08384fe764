// Stand-in for the Android support library's FragmentPagerAdapter: supplies a ViewPager's pages as
// fragments and shows them through its FragmentManager.
package android.support.v4.app;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager manager;
    private final DataSetObservable observers = new DataSetObservable();

    public FragmentPagerAdapter(FragmentManager fm) {
        manager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    // Puts the fragment in the pager's place, in place of the page shown before.
    public void showItem(ViewGroup container, Fragment fragment) {
        // Destroys the old page; the support library only detaches it.
        manager.beginTransaction().replace(container.getId(), fragment).commit();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    public void notifyDataSetChanged() {
        observers.notifyChanged();
    }
}
