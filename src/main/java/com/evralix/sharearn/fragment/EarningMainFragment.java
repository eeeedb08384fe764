/*
 * Builds the earning screen: a horizontal row of category tabs above a ViewPager of content pages.
 * Both are built from the MyConfig task category list in the same order, so tab i always matches
 * page i. A tab tap posts the category id to mHandler, which finds its index and calls
 * selectTabByIndex; a swipe reaches the same method through MyPageChangeListener and records
 * currentIndex, which onResume restores. The fresher button posts a gift request and, on success,
 * shows a bonus dialog and hides itself.
 */
package com.evralix.sharearn.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.dialog.BonusDialog;
import com.evralix.sharearn.model.TaskCategory;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;
import com.evralix.sharearn.widget.SmoothScrollLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 赚收益
 */
public class EarningMainFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "[SE-EarnFrag]";
    /**
     * Message code posted by header tab clicks; mHandler ignores any other what value.
     */
    private static final int SELECT_BY_CATEGORY = 0x1;

    private HorizontalScrollView hsvHeader;
    private SmoothScrollLinearLayout llHeader;
    private ViewPager vpContentFrags;
    private MyPageAdapter adapterContentFrags;

    private ImageButton btnFresher;

    /**
     * One content page per task category, in category order; filled in onCreateView and emptied in
     * onDestroyView so a recreated view does not append a second set.
     */
    private List<EarningContentFragment> contentFrags = new ArrayList<EarningContentFragment>();
    /**
     * Set in initHeaderTabs, which must run before selectTabByIndex because that method divides
     * its width to get the scroll offset.
     */
    private DisplayMetrics dm;

    /**
     * Written only by onPageSelected, so it holds the last page the pager reported; onResume
     * reselects it.
     */
    private int currentIndex = 0;

    private BonusDialog bonusDialog;

    /**
     * Created without a Looper, so it binds to the thread that builds the fragment; handleMessage
     * does a linear search for the tapped category id, e.g. ids [5, 8, 3] and id 3 select index 2,
     * and an unknown id changes nothing.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            L.i(TAG, "get SELECT_BY_TAB_TOP msg:" + msg.arg1);
            if (msg.what == SELECT_BY_CATEGORY){
                int categoryToGo = msg.arg1;
                List<TaskCategory> taskCategories = MyConfig.getInstance().getTaskCategories();
                for (int i = 0; i < taskCategories.size(); i++){
                    if (taskCategories.get(i).getmId() == categoryToGo){
                        selectTabByIndex(i);
                        return;
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView ...");
        View view = inflater.inflate(R.layout.layout_fragment_earning, container, false);

        hsvHeader = (HorizontalScrollView) view.findViewById(R.id.hsv_header_earning);
        llHeader = (SmoothScrollLinearLayout) view.findViewById(R.id.ll_header_earning);
        vpContentFrags = (ViewPager) view.findViewById(R.id.vp_content_earning);

        btnFresher = (ImageButton) view.findViewById(R.id.btn_lm_fresher);
        btnFresher.setOnClickListener(this);

        // Headers must exist and dm must be set before the first selectTabByIndex call, which
        // walks llHeader's children.
        initHeaderTabs();
        initContentFragments();

        // The pager has no adapter yet at this point, so this call only highlights and scrolls the
        // first tab.
        selectTabByIndex(0);

        // The adapter reads the outer contentFrags field rather than the list passed in; the child
        // fragment manager is used because the pages are nested inside this fragment.
        adapterContentFrags = new MyPageAdapter(this.getChildFragmentManager(), contentFrags);
        vpContentFrags.setAdapter(adapterContentFrags);
        vpContentFrags.addOnPageChangeListener(new MyPageChangeListener());

        adapterContentFrags.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onResume() {
        L.i(TAG, "onResume ...");
        L.i(TAG, "contentFrags size:" + contentFrags.size());
        super.onResume();
        // Reapplies highlight, header scroll and page for the last selected page when the screen
        // returns.
        selectTabByIndex(currentIndex);

        // Status 2 or above hides the gift button; onClick handles the lower values.
        if (MyConfig.getInstance().user_status_news_hb >= 2){
            btnFresher.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentFrags.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 顶部页签页卡
     */
    private class MyPageAdapter extends FragmentPagerAdapter {

        /**
         * The list argument is not stored; getItem and getCount read contentFrags directly.
         */
        public MyPageAdapter(FragmentManager fm, List<EarningContentFragment> fragmentList) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // An empty page list yields null instead of indexing past the end.
            if(contentFrags == null || contentFrags.size() == 0){
                return null;
            }
            return contentFrags.get(position);
        }

        @Override
        public int getCount() {
            return contentFrags == null ? 0 : contentFrags.size();
        }
    }

    /**
     * 点击顶部页签切换下部页面
     *
     * @param index in
     */
    private void selectTabByIndex(int index){
        // Only the child at index gets the orange background; all others become transparent, and
        // an out-of-range index leaves no tab highlighted.
        for (int i = 0; i < llHeader.getChildCount(); i++){
            TextView tvItem = (TextView) llHeader.getChildAt(i).findViewById(R.id.tv_head_item);
            if(i == index){
                tvItem.setBackgroundResource(R.drawable.shape_round2_orange);
            }else{
                tvItem.setBackgroundResource(R.color.transparent);
            }
        }
        // Each tab is one third of the screen wide, so three fit; past index 2 the row scrolls so
        // the chosen tab is the rightmost visible one, e.g. width 1080, index 4 scrolls to 360 * 2
        // = 720, showing tabs 2 to 4.
        if (index > 2){
            hsvHeader.smoothScrollTo((dm.widthPixels/3) * (index-2), 0);
        }else{
            hsvHeader.smoothScrollTo(0, 0);
        }

        // A page change fires onPageSelected, which calls this method again with the same index;
        // that second setCurrentItem does not change the page, so the loop stops there.
        vpContentFrags.setCurrentItem(index);
    }

    /**
     * 根据名称更新控件
     * @param name in
     */
    private void selectTabByName(String name){
        // Matches the tab text exactly and marks it by text colour, unlike selectTabByIndex, which
        // uses the background.
        for (int i = 0; i < llHeader.getChildCount(); i++){
            TextView tvItem = (TextView) llHeader.getChildAt(i).findViewById(R.id.tv_head_item);
            if (name.equals(tvItem.getText().toString())){
                tvItem.setTextColor(getResources().getColor(R.color.tab_selected));
                vpContentFrags.setCurrentItem(i);
            }else{
                tvItem.setTextColor(getResources().getColor(R.color.tab_default));
            }
        }
    }

    /**
     * 从MyConfig中读取分类项目，添加到顶部。
     */
    private void initHeaderTabs(){
        dm = getResources().getDisplayMetrics();
        for (final TaskCategory itemCategory : MyConfig.getInstance().getTaskCategories()){
            // Inflated without a parent, so the item has no layout params until they are set
            // below.
            View viewItem = LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.layout_item_earning_head, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // Overrides the MATCH_PARENT width so each tab takes a third of the screen width.
            params.width = dm.widthPixels / 3;
            viewItem.setLayoutParams(params);
            TextView tvHeadItem = (TextView) viewItem.findViewById(R.id.tv_head_item);
            tvHeadItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap goes through mHandler with the captured category id, so index lookup
                    // happens in handleMessage.
                    Message msg = mHandler.obtainMessage(SELECT_BY_CATEGORY);
                    msg.arg1 = itemCategory.getmId();
                    msg.sendToTarget();
                }
            });
            tvHeadItem.setTag(itemCategory.getmId());
            tvHeadItem.setText(itemCategory.getmName());
            llHeader.addView(viewItem);
        }
    }

    /**
     * 看页面切换的状态，同步顶部页签
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // currentIndex is updated after the tab is synced.
            selectTabByIndex(position);
            currentIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * 初始化下部分各分类的内容页面
     */
    private void initContentFragments(){
        L.i(TAG, "initContentFragments");
        // Appended in the same order initHeaderTabs adds tabs, which keeps tab and page indexes
        // aligned.
        for (final TaskCategory itemCategory : MyConfig.getInstance().getTaskCategories()){
            this.contentFrags.add(EarningContentFragment.newInstance(itemCategory.getmId()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_lm_fresher:
                // Status 0 only shows a hint toast; any other value sends the gift request.
                if (MyConfig.getInstance().user_status_news_hb == 0) {
                    Toast.makeText(getContext(), "推荐好友阅读1条新闻即可领取", Toast.LENGTH_SHORT).show();
                } else {
                    getFresherGift();
                }
                break;
        }
    }

    /**
     * 显示首次登陆奖励
     */
    private void showFresherBonus(){
        // The dialog is built and filled once, then reused on later calls.
        if (bonusDialog == null) {
            bonusDialog = new BonusDialog(getContext());
            bonusDialog.updateContent(2000, "首次登录奖励", "", false);
        }
        bonusDialog.show();
    }

    /**
     * 领取送首次登录绑定好友的红包
     */
    private void getFresherGift(){
        // Falls back to an empty open id when none is saved.
        String strOpenId = SharearnApplication.getInstance().getSharedPreferences().getString("user_wechat_open_id", "");
        Map<String, String> reqParams = SharearnRequestUtils.getFresherGiftParams(strOpenId);
        MyJSONObjectRequest objRequest = new MyJSONObjectRequest(Request.Method.POST,
                "https://news.api.example/news.jsp",
                reqParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        L.i(TAG, "onResponse" + jsonObj.toString());
                        // The reply can arrive after the fragment is detached; returning avoids
                        // using a missing context and views.
                        if (!EarningMainFragment.this.isAdded()){
                            return;
                        }
                        // result 0 shows the bonus and hides the button, 2 shows a hint toast, and
                        // 1 or any other value does nothing.
                        int error = JSONUtil.getInt(jsonObj, "result");
                        if (error == 2){
                            Toast.makeText(EarningMainFragment.this.getContext(), "推荐好友观看视频即可领取", Toast.LENGTH_SHORT).show();
                        }else if (error == 1){
                        }else if (error == 0){
                            EarningMainFragment.this.showFresherBonus();
                            btnFresher.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG, "onErrorResponse" + volleyError.toString());
                        if (!EarningMainFragment.this.isAdded()){
                            return;
                        }
                        // Timeouts get their own message; every other Volley error shows the
                        // generic server error text.
                        if (volleyError instanceof TimeoutError){
                            Toast.makeText(EarningMainFragment.this.getContext(), getString(R.string.error_network_timeout), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(EarningMainFragment.this.getContext(), getString(R.string.error_network_server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Queued under an empty tag.
        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

}
