// Stand-in for the Android support library's FragmentActivity: an Activity that hosts fragments,
// forwarding resume, pause, destroy and the results of activities its fragments started.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this, null);
    private final SparseArray<Fragment> resultTargets = new SparseArray<>();
    private int nextTarget = 1;
    boolean fragmentsResumed;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragmentsResumed = true;
        fragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        fragments.dispatchPause();
        fragmentsResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        fragments.dispatchDestroy();
        super.onDestroy();
    }

    // The fragment's slot goes in the upper 16 bits of the request code, its own code in the lower.
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        resultTargets.put(nextTarget, fragment);
        // Request codes above 16 bits are cut off silently; the support library throws
        // IllegalArgumentException.
        startActivityForResult(intent, (nextTarget++ << 16) | (requestCode & 0xffff));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = resultTargets.get(requestCode >> 16);
        resultTargets.remove(requestCode >> 16);
        if (fragment != null) fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
    }
}
