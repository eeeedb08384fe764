/*
 * Builds a three-tab screen in which a ViewPager holds three fragments, a row of header labels
 * marks the selected tab, and title bar buttons either close the screen or open a help page. The
 * tab to open comes from the launching intent and is applied to the pager on each resume. Header
 * clicks and page swipes both end in selectViewHeaders, which recolours the labels and shows one
 * cursor image. currentIndex is shared state: onPageSelected reads it as the previous tab to
 * choose a slide animation's start and end, then overwrites it with the new position.
 */
package com.evralix.sharearn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.sharearn.R;
import com.evralix.sharearn.fragment.OnemallAccountMineFragment;
import com.evralix.sharearn.fragment.OnemallAccountOpenFragment;
import com.evralix.sharearn.fragment.OnemallAccountPendingFragment;

import java.util.ArrayList;
import java.util.List;

public class OnemallAccountMainActivity extends FragmentActivity implements View.OnClickListener{
    private final String TAG = "[YYSC-Account]";
    private ViewPager mViewPager;

    private TextView tvViewHeader0;
    private TextView tvViewHeader1;
    private TextView tvViewHeader2;

    private ImageView imgCursor;
    private ImageView imgCursor0;
    private ImageView imgCursor1;
    private ImageView imgCursor2;

    /**
     * The list order is the pager order, so index 0, 1 and 2 must line up with the TAB_ constants;
     * the same list instance is handed to the adapter.
     */
    List<Fragment> fragmentList = new ArrayList<Fragment>();

    private Matrix matrix = new Matrix();
    /**
     * Holds the tab to show on resume and, inside onPageSelected, the tab being left before it is
     * updated.
     */
    private int currentIndex = 0;

    /**
     * These values serve as pager positions, switch cases and header indexes at once, so they must
     * stay 0, 1, 2 in fragment order.
     */
    public static final int TAB_PENDING_FRAGMENT = 0;
    public static final int TAB_OPEN_FRAGMENT = 1;
    public static final int TAB_MINE_FRAGMENT = 2;

    private Bitmap bmCursor;  
    /**
     * Gap in pixels on each side of the cursor bitmap within one third of the screen width,
     * computed in initViewCursor.
     */
    private int offset;
    /**
     * Kept between selections, so a page change that matches no branch leaves the previous
     * animation object in place.
     */
    private Animation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_onemall_account);

        TextView tvPageTitle= (TextView)findViewById(R.id.tv_page_title);
        tvPageTitle.setText(R.string.str_onemall_mine);

        ImageButton btnPageLeft = (ImageButton)findViewById(R.id.btn_page_left);
        btnPageLeft.setVisibility(View.VISIBLE);
        btnPageLeft.setOnClickListener(this);
        
        ImageButton btnPageRight = (ImageButton)findViewById(R.id.btn_page_right);
        btnPageRight.setVisibility(View.VISIBLE);
        btnPageRight.setOnClickListener(this);

        // The tab to open comes from the "tab_index" extra and defaults to the pending tab. It
        // is applied to the pager in onResume, once the adapter exists.
        currentIndex = getIntent().getIntExtra("tab_index", TAB_PENDING_FRAGMENT);
        initViewHeaders();
        initViewCursor();
        initFragments();
    }
    
    @Override 
    protected void onResume() { 
    	super.onResume(); 
    	// Runs on every resume, so returning to the screen puts the pager back on the last
    	// recorded tab.
    	mViewPager.setCurrentItem(currentIndex); 
    } 

    private void initFragments(){
        mViewPager = (ViewPager)findViewById(R.id.vPager);
        // Adding order fixes the positions: pending 0, open 1, mine 2.
        fragmentList.add(OnemallAccountPendingFragment.newInstance());
        fragmentList.add(OnemallAccountOpenFragment.newInstance());
        fragmentList.add(OnemallAccountMineFragment.newInstance());
        mViewPager.setAdapter(new MyPageAdapter(getSupportFragmentManager(), fragmentList));
        // The listener is added after the adapter is set, so it only hears page changes made from
        // this point on.
        mViewPager.addOnPageChangeListener(new AccountPageChangeListener());
    }

    private void initViewHeaders(){
        tvViewHeader0 = (TextView)findViewById(R.id.yysc_account_header_1);
        tvViewHeader1 = (TextView)findViewById(R.id.yysc_account_header_2);
        tvViewHeader2 = (TextView)findViewById(R.id.yysc_account_header_3);

        tvViewHeader0.setOnClickListener(new HeaderOnClickListener(TAB_PENDING_FRAGMENT));
        tvViewHeader1.setOnClickListener(new HeaderOnClickListener(TAB_OPEN_FRAGMENT));
        tvViewHeader2.setOnClickListener(new HeaderOnClickListener(TAB_MINE_FRAGMENT));

        imgCursor0 = (ImageView)findViewById(R.id.image_cursor_1);
        imgCursor1 = (ImageView)findViewById(R.id.image_cursor_2);
        imgCursor2 = (ImageView)findViewById(R.id.image_cursor_3);

        // The pending tab is highlighted first whatever the intent asked for; the header follows
        // the pager once a page selection is reported.
        selectViewHeaders(TAB_PENDING_FRAGMENT);
    }

    /**
     * Every label is reset to the normal colour and every cursor hidden before one is highlighted,
     * so an index outside 0 to 2 leaves no tab marked.
     */
    private void selectViewHeaders(int targetIndex){
        tvViewHeader0.setTextColor(getResources().getColor(R.color.f6));
        tvViewHeader1.setTextColor(getResources().getColor(R.color.f6));
        tvViewHeader2.setTextColor(getResources().getColor(R.color.f6));

        imgCursor0.setVisibility(View.INVISIBLE);
        imgCursor1.setVisibility(View.INVISIBLE);
        imgCursor2.setVisibility(View.INVISIBLE);
        
        switch(targetIndex){
        case TAB_PENDING_FRAGMENT:
            tvViewHeader0.setTextColor(getResources().getColor(R.color.orange_normal));
            imgCursor0.setVisibility(View.VISIBLE);
            break;
        case TAB_OPEN_FRAGMENT:
            tvViewHeader1.setTextColor(getResources().getColor(R.color.orange_normal));
            imgCursor1.setVisibility(View.VISIBLE);
            break;
        case TAB_MINE_FRAGMENT:
            tvViewHeader2.setTextColor(getResources().getColor(R.color.orange_normal));
            imgCursor2.setVisibility(View.VISIBLE);
            break;
        }
    }

    private void initViewCursor() {
        bmCursor = BitmapFactory.decodeResource(getResources(), R.mipmap.img_cursor);  
        int bmWidth = bmCursor.getWidth();  
  
        DisplayMetrics dm = getResources().getDisplayMetrics();  
        int screenW = dm.widthPixels;  
  
        // Each tab is screenW/3 wide, and offset centres the bitmap in it; for example, screenW
        // 1080 and bmWidth 60 give (1080 - 180) / 6 = 150.
        offset = (screenW - bmWidth*3) / 6;  
  
        // The matrix holds a horizontal shift of offset pixels, the left edge of the cursor in the
        // first tab.
        matrix.setTranslate(offset, 0);  
    } 

    /** 
     * ViewPager Fragment
     */    
    private class MyPageAdapter extends FragmentPagerAdapter {
        private List<String> titleList;
        private List<Fragment> fragmentList;

        public MyPageAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            // An empty list yields no fragment; getCount then reports 0, so the pager has no pages
            // to ask for.
            if (fragmentList == null || fragmentList.size() == 0) {
                return null;
            }
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return (fragmentList == null) ? 0 : fragmentList.size();
        }
    }

    private class AccountPageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            // Each tab step moves the cursor by offset*2 + bmWidth, one third of the screen; with
            // the figures above that is 360 px to the open tab and 720 px to the mine tab.
            switch(pos){
            case TAB_PENDING_FRAGMENT:
                if(currentIndex == TAB_OPEN_FRAGMENT){  
                    // Starts one step to the right and slides back to 0, the pending position.
                    animation = new TranslateAnimation(offset*2 + bmCursor.getWidth(), 0, 0, 0);  
                }  
                else if(currentIndex == TAB_MINE_FRAGMENT){  
                    animation = new TranslateAnimation(offset*4+bmCursor.getWidth()*2, 0, 0, 0); 
                } 	    
                selectViewHeaders(TAB_PENDING_FRAGMENT);
                break;
            case TAB_OPEN_FRAGMENT:
                if(currentIndex == TAB_PENDING_FRAGMENT){  
                    animation = new TranslateAnimation(0, offset*2 + bmCursor.getWidth(), 0, 0);  
                }  
                else{  
                    // Taken when the previous tab was mine or already open, sliding from the mine
                    // position to the open one.
                    animation = new TranslateAnimation(offset*4 + bmCursor.getWidth()*2, offset*2 + bmCursor.getWidth(), 0, 0);  
                } 
                selectViewHeaders(TAB_OPEN_FRAGMENT);
                break;
            case TAB_MINE_FRAGMENT:
                if(currentIndex == TAB_PENDING_FRAGMENT){  
                    animation = new TranslateAnimation(0, offset*4 + bmCursor.getWidth()*2, 0, 0);  
                }  
                else if(currentIndex == TAB_OPEN_FRAGMENT){  
                    animation = new TranslateAnimation(offset*2 + bmCursor.getWidth(), offset*4+bmCursor.getWidth()*2, 0, 0);  
                }  
                else if(currentIndex == TAB_MINE_FRAGMENT){  
                    // With no previous tab to the left, the cursor slides in from the pending
                    // position.
                    animation = new TranslateAnimation(0, offset*4 + bmCursor.getWidth()*2, 0, 0);  
                } 
                selectViewHeaders(TAB_MINE_FRAGMENT);
                break;
            }
            // Updated only after the switch, since every branch above needs the previous tab.
            currentIndex = pos;
            if(animation != null){
                // 150 ms slide; fill-after keeps the view at the end position once the animation
                // finishes.
                animation.setDuration(150);  
                animation.setFillAfter(true);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class HeaderOnClickListener implements View.OnClickListener{
        private int index = 0;

        public HeaderOnClickListener(int i){
            index = i;
        }

        @Override
        public void onClick(View v) {
            // The header is recoloured at once; moving the pager then reports the selection as
            // well when the position actually changes.
            selectViewHeaders(index);
            mViewPager.setCurrentItem(index);
        }
    }

	@Override
	public void onClick(View v) {
		// Handles the title bar buttons: left closes this screen, right opens the help page.
		if(v.getId()==R.id.btn_page_left){
			finish();
		}else if(v.getId()==R.id.btn_page_right){
			// The page address travels to GeneralWebviewActivity in the "url_to_load" extra.
			Intent wvIntent=new Intent(this,GeneralWebviewActivity.class);
			wvIntent.putExtra("url_to_load", "http://data.example/file/help/help-shop.html");
			startActivity(wvIntent);
		}
	}
}
