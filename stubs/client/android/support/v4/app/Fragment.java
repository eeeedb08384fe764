// Stand-in for the Android support library's Fragment: a piece of screen with its own view and
// lifecycle, hosted by a FragmentActivity through a FragmentManager (which drives the perform* steps).
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private Bundle arguments;
    private FragmentActivity activity;
    private FragmentManager children;
    private View view;
    private boolean added;
    boolean resumed;

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    // null once the fragment is destroyed, as with the support library.
    public FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Resources getResources() {
        // When the fragment is not attached, activity is null, so this throws
        // NullPointerException, whereas the support library throws IllegalStateException.
        return activity.getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public boolean isAdded() {
        return added;
    }

    public View getView() {
        return view;
    }

    public FragmentManager getChildFragmentManager() {
        if (children == null) children = new FragmentManager(activity, this);
        return children;
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityFromFragment(this, intent, requestCode);
    }

    public void onAttach(Context context) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    void performCreate(FragmentActivity host, ViewGroup container) {
        activity = host;
        added = true;
        onAttach(host);
        // Saved state is always null here, whereas the support library passes the fragment's saved
        // Bundle to onCreateView and onActivityCreated when the fragment is recreated.
        view = onCreateView(LayoutInflater.from(host), container, null);
        if (view != null) container.addView(view);
        onActivityCreated(null);
    }

    void performResume() {
        resumed = true;
        onResume();
        if (children != null) children.dispatchResume();
    }

    void performPause() {
        if (children != null) children.dispatchPause();
        onPause();
        resumed = false;
    }

    void performDestroy() {
        if (resumed) performPause();
        if (children != null) children.dispatchDestroy();
        children = null;
        if (view != null) ((ViewGroup) view.getParent()).removeView(view);
        onDestroyView();
        view = null;
        onDestroy();
        added = false;
        activity = null;
    }
}
