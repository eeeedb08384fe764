/*
 * Shows a paged, pull-to-refresh list of user posts for one business type, and a form for writing
 * a new post with up to three photos. The activity switches between two panels: the post list and
 * the input form. The back key and the left header button go from the form back to the list, or
 * close the screen from the list. Queries use a server-returned cursor to page: pull-down reloads
 * and pull-up appends. Results fill dataUserPost, which UserPostAdapter renders row by row. Photos
 * from the camera or gallery return through onActivityResult into the slot named by curImageIndex,
 * and on submit they are sent as JPEG parts of a multipart request.
 */
package com.evralix.sharearn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.util.AndroidUtil;
import com.evralix.sharearn.util.JSONUtil;
import com.evralix.sharearn.util.L;
import com.evralix.sharearn.util.MultipartEntity;
import com.evralix.sharearn.util.MultipartRequest;
import com.evralix.sharearn.util.MyJSONObjectRequest;
import com.evralix.sharearn.util.SharearnRequestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnemallUserPostActivity extends Activity implements View.OnClickListener {
    /**
     * Read from the launching intent's "type" extra, default 0, and sent with both the list query
     * and the post submit.
     */
    private int businessType = 0;
    private static final String TAG = "[YYSC-Post]";

    /**
     * The only message code mHandler acts on. It shares the value 1 with PHOTO_PICK_FROM_GALLERY,
     * but the two are never compared with each other.
     */
    private static final int MSG_POST_SUBMIT_OK = 1;

	// Activity request codes (used for onActivityResult)
	private static final int PHOTO_PICK_FROM_GALLERY = 1;
	private static final int PHOTO_TAKE_FROM_CAMERA = 2;
    /**
     * Folder on external storage where the camera is told to write its photo; doTakePhoto creates
     * it if it does not exist.
     */
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	private ImageButton btnPageLeft;
	private ImageButton btnPageRight;

	private PullToRefreshListView ptrUserPost;
    private UserPostAdapter adapterUserPost;
    /**
     * Backing rows for the list. The query callbacks clear it or append to it, and UserPostAdapter
     * reads it by position, so notifyDataSetChanged must follow every change.
     */
    private List<UserPostBean> dataUserPost;

	private AlertDialog progressDialog;

    //for post of user
    private ViewGroup vgUserPostInput;
    private EditText etPostInput;
    private ImageView imgPostUp1;
    private ImageView imgPostUp2;
    private ImageView imgPostUp3;
    /**
     * One bitmap per photo slot; null means the slot is empty, and an empty slot sends no image
     * part on submit.
     */
    private Bitmap bitmapUp1;
    private Bitmap bitmapUp2;
    private Bitmap bitmapUp3;
    /**
     * Target file for the camera capture. doTakePhoto sets it, onSaveInstanceState keeps it, and
     * the camera branch of onActivityResult reads it back.
     */
    private File mCurrentPhotoFile;

    /**
     * Slot (1 to 3) that the next picked or taken photo fills. At 0 no branch in onActivityResult
     * matches, so a result is dropped.
     */
    private int curImageIndex = 0;

    /**
     * Paging cursor: the "callback" value from the last successful page, sent with the next
     * pull-up query. Pull-down resets it to "" before building the request.
     */
    private String callbackReturn = "";

	private Button btnPostSubmit;

    /**
     * First visible row from the previous onScroll call, compared with the new one to tell the
     * scroll direction.
     */
    private int ptrFirstVisible = 0;

    private SimpleDateFormat sdf =  new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
    /**
     * Row time format: year.month.day hour:minute, used by UserPostAdapter.
     */
    private SimpleDateFormat sdf1 =  new SimpleDateFormat("yyyy.MM.dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The camera may outlive this screen: its file and slot come back with the result.
			mCurrentPhotoFile = (File) savedInstanceState.getSerializable("photo_file");
			// getInt gives 0 when the key is absent, which leaves no slot selected.
			curImageIndex = savedInstanceState.getInt("image_index");
		}
		
		//Intent starts activity
        businessType = getIntent().getIntExtra("type", 0);

		setContentView(R.layout.layout_onemall_user_post);

		//Locate the header elements
		btnPageLeft = (ImageButton)findViewById(R.id.btn_page_left);
		btnPageRight = (ImageButton)findViewById(R.id.btn_page_right);
        btnPageRight.setImageResource(R.mipmap.icon_post_edit);
		TextView tvPageTitle = (TextView)findViewById(R.id.tv_page_title);
        tvPageTitle.setText(R.string.str_onemall_post);

		//Set the header elements
		btnPageLeft.setVisibility(View.VISIBLE);
		btnPageRight.setVisibility(View.VISIBLE);

		btnPageLeft.setOnClickListener(this);
        btnPageRight.setOnClickListener(this);

		ptrUserPost = (PullToRefreshListView) findViewById(R.id.ptr_yysc_user_posts);
        dataUserPost = new ArrayList<UserPostBean>();
        adapterUserPost = new UserPostAdapter(this);
        ptrUserPost.getRefreshableView().setAdapter(adapterUserPost);

        // OnRefreshListener2 gives each pull direction its own callback: pull-up queries with 1
        // (append a page) and pull-down with 0 (reload from an empty cursor).
        ptrUserPost.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryUserPosts(1);
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryUserPosts(0);
            }
        });

        ptrUserPost.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                L.i(TAG, "onScroll" + firstVisibleItem+"-"+visibleItemCount+"-"+totalItemCount);

                // A growing first-visible index means the list is moving toward its end, so the
                // label shows the load text. A shrinking index switches it to the refresh text,
                // and an equal index leaves the label as it is.
                if(firstVisibleItem > ptrFirstVisible) {
                    ptrUserPost.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_load));
                } else if (firstVisibleItem < ptrFirstVisible) {
                    ptrUserPost.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.str_pullup_refresh));
                }

                ptrFirstVisible = firstVisibleItem;
            }
        });

        vgUserPostInput = (ViewGroup)findViewById(R.id.vg_yysc_post_input);
        etPostInput = (EditText)findViewById(R.id.tv_yysc_post_input);
        imgPostUp1 = (ImageView)findViewById(R.id.img_yysc_post_up1);
        imgPostUp1.setOnClickListener(this);
        imgPostUp2 = (ImageView)findViewById(R.id.img_yysc_post_up2);
        imgPostUp2.setOnClickListener(this);
        imgPostUp3 = (ImageView)findViewById(R.id.img_yysc_post_up3);
        imgPostUp3.setOnClickListener(this);

        btnPostSubmit = (Button)findViewById(R.id.btn_yysc_post_submit);
        btnPostSubmit.setOnClickListener(this);

        // Puts the list into its refreshing state as the screen opens; onCreate makes no direct
        // queryUserPosts call.
        ptrUserPost.setRefreshing();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Both the list queries and the submit request are queued with the tag "", the same tag
        // passed here when the screen is destroyed.
        SharearnApplication.getInstance().cancelPendingRequests("");
    }

    /**
     * Sends one list query. A direction of 0 reloads from the start and 1 fetches the next page
     * after callbackReturn. The response replaces or extends dataUserPost and always ends the
     * pull-to-refresh state.
     */
    private void queryUserPosts(final int direction) {
        // The cursor is cleared before the params are built, so a reload sends an empty cursor
        // even after earlier pages set one.
        if(direction == 0) {
            callbackReturn = "";
        }

        Map<String, String> reqParams = SharearnRequestUtils.getUserPostsParams(businessType, callbackReturn);

        MyJSONObjectRequest objRequest =
                new MyJSONObjectRequest(Request.Method.POST, "https://posts.example/shaidan.jsp", reqParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                L.i(TAG, "onResponse" + jsonObject.toString());
                                int result = JSONUtil.getInt(jsonObject, "result");
                                // Only result 1 changes the rows. Any other value leaves the list
                                // and cursor as they were, and still reaches onRefreshComplete
                                // below.
                                if (result == 1) {
                                    if(direction == 0) {
                                        // Rows are cleared only once a successful reply arrives,
                                        // so a failed reload keeps the old rows on screen.
                                        dataUserPost.clear();
                                    } else if(direction == 1){}
                                    // The cursor is stored before the rows are parsed, so the next
                                    // pull-up continues after this page even when the page has no
                                    // data.
                                    callbackReturn = JSONUtil.getString(jsonObject, "callback");
                                    JSONArray dataArray = JSONUtil.getJSONArray(jsonObject, "data");
                                    // With no "data" array the list is redrawn and the refresh
                                    // ends early. After a reload this leaves the list empty,
                                    // because it was cleared above.
                                    if(dataArray == null) {
                                        adapterUserPost.notifyDataSetChanged();
                                        ptrUserPost.onRefreshComplete();
                                        return;
                                    }
                                    for(int i = 0; i<dataArray.length(); i++) {
                                        JSONObject obj = JSONUtil.getJSONByIndex(dataArray, i);
                                        String userName = JSONUtil.getString(obj, "name");
                                        String postContent = JSONUtil.getString(obj, "content");
                                        String urlHead = JSONUtil.getString(obj, "url");
                                        long timestamp = JSONUtil.getLong(obj, "time");

                                        // The three image URLs sit in a nested "imgs" object. The
                                        // adapter treats an empty string as no image in that
                                        // position.
                                        JSONObject imgs = JSONUtil.getJSON(obj, "imgs");
                                        String urlImg1 = JSONUtil.getString(imgs, "img1");
                                        String urlImg2 = JSONUtil.getString(imgs, "img2");
                                        String urlImg3 = JSONUtil.getString(imgs, "img3");

                                        UserPostBean postBean = new UserPostBean(userName,
                                                postContent, timestamp, urlHead, urlImg1, urlImg2,
                                                urlImg3);
                                        dataUserPost.add(postBean);
                                    }
                                    adapterUserPost.notifyDataSetChanged();
                                }
                                // Reached for every non-null reply with or without success, so the
                                // refresh spinner always stops.
                                ptrUserPost.onRefreshComplete();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.w(TAG, "onErrorResponse" + volleyError.toString());
                        // A network error leaves rows and cursor unchanged, so the same pull can
                        // be repeated.
                        ptrUserPost.onRefreshComplete();
                    }
                });

        SharearnApplication.getInstance().addToRequestQueue(objRequest, "");
    }

    /**
     * Shows the list panel and the edit button. Used by the left header button and by mHandler
     * after a successful post.
     */
    private void displayPosts() {
        ptrUserPost.setVisibility(View.VISIBLE);
        vgUserPostInput.setVisibility(View.GONE);
        btnPageRight.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the form panel with empty text and all three slots reset to the camera placeholder.
     */
    private void transmitToPostSubmit() {
        ptrUserPost.setVisibility(View.GONE);
        vgUserPostInput.setVisibility(View.VISIBLE);
        btnPageRight.setVisibility(View.GONE);

        etPostInput.setText("");
        // The placeholders are set before the bitmaps are recycled, so no ImageView is left
        // drawing a recycled bitmap.
        imgPostUp1.setImageResource(R.drawable.btn_selector_onemall_post_cam);
        imgPostUp2.setImageResource(R.drawable.btn_selector_onemall_post_cam);
        imgPostUp3.setImageResource(R.drawable.btn_selector_onemall_post_cam);
        if(bitmapUp1 != null)    bitmapUp1.recycle();
        if(bitmapUp2 != null)    bitmapUp2.recycle();
        if(bitmapUp3 != null)    bitmapUp3.recycle();
        // Recycled bitmaps must not be sent with the next post
        bitmapUp1 = null;
        bitmapUp2 = null;
        bitmapUp3 = null;
    }

	@Override
	public void onClick(View v) {
		// A GONE list means the form is showing, so the left button returns to the list. Otherwise
		// it closes the activity.
		if (v.getId() == R.id.btn_page_left) {
            if(ptrUserPost.getVisibility() == View.GONE) {
                displayPosts();
            } else {
                finish();
            }
		} else if (v.getId() == R.id.btn_page_right) {
            transmitToPostSubmit();
		} else if (v.getId() == R.id.img_yysc_post_up1) {
            // The slot is recorded before the chooser opens, because onActivityResult uses it to
            // know which bitmap and view to fill.
            curImageIndex = 1;
            pickPhotoAction();
		} else if (v.getId() == R.id.img_yysc_post_up2) {
            curImageIndex = 2;
            pickPhotoAction();
		} else if (v.getId() == R.id.img_yysc_post_up3) {
            curImageIndex = 3;
            pickPhotoAction();
		} else if (v.getId() == R.id.btn_yysc_post_submit) {
            L.i(TAG, "Submit my post");
            // Text shorter than 8 characters is rejected before any request is built; for example,
            // 7 characters shows the too-short toast and sends nothing.
            if(etPostInput.getText().toString().length() < 8) {
                Toast.makeText(this,R.string.error_post_too_short,Toast.LENGTH_SHORT).show();
            } else {
                MultipartRequest postRequest = new MultipartRequest("https://posts.example/shaidan.jsp",
                        new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        L.i(TAG,"onResponse : "+s);
                        JSONObject jsonObj = JSONUtil.getJSON(s);
                        // The progress dialog is hidden before the result is checked, so it closes
                        // whether the server accepts the post or not.
                        hideProgressing();
                        int result = JSONUtil.getInt(jsonObj, "result");
                        if (result == 1) {
                            // Success goes through mHandler, which shows the success toast and
                            // switches back to the list panel.
                            Message msg = mHandler.obtainMessage(MSG_POST_SUBMIT_OK);
                            msg.sendToTarget();
                        } else {
                            Toast.makeText(OnemallUserPostActivity.this, R.string.error_post_failure, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        L.e(TAG,"onErrorResponse : "+volleyError.toString());
                        hideProgressing();

                        if(volleyError instanceof TimeoutError) {
                            Toast.makeText(OnemallUserPostActivity.this, "", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(OnemallUserPostActivity.this, "", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Parts are added to the request's entity after it is constructed but before it is
                // queued, so they are all in place when it is sent.
                MultipartEntity entity = postRequest.getMultiPartEntity();

                SharedPreferences sharePref = SharearnApplication.getInstance().getSharedPreferences();
                // Defaults to an empty string when no id has been saved, and is sent as is.
                String strOpenId = sharePref.getString("user_wechat_open_id", "");
                entity.addStringPart("cmd",""+22);
                entity.addStringPart("wx_open_id",strOpenId);
                entity.addStringPart("type", Integer.toString(businessType));
                entity.addStringPart("content", etPostInput.getText().toString());

                entity.addStringPart("channel", AndroidUtil.getUmengChannel(this));
                entity.addStringPart("app_version",AndroidUtil.getVersion(this)+"");

                // Each filled slot adds its own named part, image1 to image3; for example, only
                // slot 2 filled sends just "image2".
                if(bitmapUp1 != null) {
                    byte[] bytes = bitmapToBytes(bitmapUp1);
                    entity.addBinaryPart("image1", bytes);
                }

                if(bitmapUp2 != null) {
                    byte[] bytes = bitmapToBytes(bitmapUp2);
                    entity.addBinaryPart("image2", bytes);
                }

                if(bitmapUp3 != null) {
                    byte[] bytes = bitmapToBytes(bitmapUp3);
                    entity.addBinaryPart("image3", bytes);
                }

                // Shown just before queueing; both the response and error listeners hide it.
                showProgressing();

                // One try that waits up to 60000 ms: a retry after a slow reply would post twice.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0,1.0f));
                SharearnApplication.getInstance().addToRequestQueue(postRequest, "");
            }
        }
	}

    /**
     * Compresses the whole bitmap to JPEG at quality 100 in memory and returns the bytes for a
     * multipart part.
     */
    public byte[] bitmapToBytes(Bitmap bm){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

	/**
	 * Builds a plain AlertDialog and replaces its window content with the progress layout.
	 * setContentView is called after show() because the dialog fills its window on show, which
	 * would replace content set earlier.
	 */
	private void showProgressing() {
        L.i(TAG, "showProgressBar called in onCreate");
        View progressView = LayoutInflater.from(this)
                .inflate(R.layout.layout_dialog_progressbar, null);
        TextView tvProgressInfo = (TextView)progressView.findViewById(R.id.tv_progress_info);
        tvProgressInfo.setText("发布中,请稍候");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        progressDialog = builder.create();
        progressDialog.show();
        progressDialog.getWindow().setContentView(progressView);

        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lp.gravity = Gravity.CENTER;
        // 260 dp converted to pixels; for example, at density 2.0 the dialog is 520 px wide.
        lp.width = (int) (dm.density * 260);

        progressDialog.getWindow().setAttributes(lp);
	}

	private void hideProgressing() {
		// Null until the first submit, so a hide with no earlier show does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the progress dialog is up, this branch does nothing, so back cannot leave the
            // form during a submit.
            if (progressDialog == null || !progressDialog.isShowing()) {
                // Same switch as displayPosts: from the form back to the list, otherwise close the
                // activity.
                if (ptrUserPost.getVisibility() == View.GONE) {
                    ptrUserPost.setVisibility(View.VISIBLE);
                    vgUserPostInput.setVisibility(View.GONE);
                    btnPageRight.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            }
        }
        // Back is consumed here; other keys keep their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a camera result that arrives after the activity was recreated can still find its
        // file and slot.
        outState.putSerializable("photo_file", mCurrentPhotoFile);
        outState.putInt("image_index", curImageIndex);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored, so the slot keeps its earlier image.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {

			case PHOTO_PICK_FROM_GALLERY:
				Uri pickUri = data.getData();

				// decodeBitmapStream returns null on an IOException. The slot then becomes empty,
				// and setImageBitmap(null) clears its view.
				try {
                    if(curImageIndex == 1) {
                        bitmapUp1 = decodeBitmapStream(pickUri);
                        imgPostUp1.setImageBitmap(bitmapUp1);
                    } else if(curImageIndex == 2) {
                        bitmapUp2 = decodeBitmapStream(pickUri);
                        imgPostUp2.setImageBitmap(bitmapUp2);
                    } else if(curImageIndex == 3) {
                        bitmapUp3 = decodeBitmapStream(pickUri);
                        imgPostUp3.setImageBitmap(bitmapUp3);
                    }
				} catch (Exception e) {
					L.e(TAG, "getBitmap() return:" + e.getMessage());
				}

				break;

			case PHOTO_TAKE_FROM_CAMERA:
				// set mCurrentPhotoFile in other method
				Uri tmpUri = Uri.fromFile(mCurrentPhotoFile);

				try {
                    if(curImageIndex == 1) {
                        bitmapUp1 = decodeBitmapStream(tmpUri);
                        imgPostUp1.setImageBitmap(bitmapUp1);
                    } else if(curImageIndex == 2) {
                        bitmapUp2 = decodeBitmapStream(tmpUri);
                        imgPostUp2.setImageBitmap(bitmapUp2);
                    } else if(curImageIndex == 3) {
                        bitmapUp3 = decodeBitmapStream(tmpUri);
                        imgPostUp3.setImageBitmap(bitmapUp3);
                    }
				} catch (Exception e) {
					L.e(TAG, "getBitmap() return:" + e.getMessage());
				}
				break;
			}
		}
	}

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_POST_SUBMIT_OK) {
                Toast.makeText(OnemallUserPostActivity.this, R.string.error_post_success, Toast.LENGTH_SHORT).show();
                displayPosts();
            }
        }
	};

	/**
	 * Decodes in two passes: first only the size, to choose a downsample factor from the screen
	 * width, then the actual pixels.
	 */
	private Bitmap decodeBitmapStream(Uri uri) {
		Bitmap bitmap = null;
		try {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// In bounds-only mode decodeStream fills outWidth and outHeight without allocating
			// pixels.
			opts.inJustDecodeBounds = true;

			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();

			Display display = getWindowManager().getDefaultDisplay();
			int windowWidth = display.getWidth();

			int scale = 1;
			// Integer division gives the factor; for example, a width of 3000 on a 1080-wide
			// screen gives 2. The decoder rounds inSampleSize down to a power of two, so 4000 /
			// 1080 = 3 decodes at 1/2.
			if (opts.outWidth > windowWidth) {
				scale = opts.outWidth / windowWidth;
			}

			opts.inJustDecodeBounds = false;
			opts.inSampleSize = scale;

			in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
		} catch (IOException e) {
			L.e(TAG, "IOException :" + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Shows a chooser whose item 0 starts the camera and item 1 the gallery; the negative button
	 * just closes it.
	 */
	private void pickPhotoAction() {
        final String strTitle = "选项";
        String cancel = "返回";
        String[] choices;
        choices = new String[2];
        choices[0] = "拍照";
        choices[1] = "从相册中选择";
        ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.layout_item_simple_list, choices);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_style_base);
        builder.setTitle(strTitle);
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
              // The chooser is dismissed before the camera or gallery activity is started.
              dialog.dismiss();
              switch (which) {
                  case 0:
                      String status = Environment.getExternalStorageState();
                      // The camera writes to PHOTO_DIR on external storage, so capture starts only
                      // when that storage is mounted.
                      if (status.equals(Environment.MEDIA_MOUNTED)) {
                          doTakePhoto();
                      } else {
                          Toast.makeText(OnemallUserPostActivity.this, "没有SD卡", Toast.LENGTH_SHORT).show();
                      }

                      break;
                  case 1:
                      doPickPhotoFromGallery();
                      break;
              }
          }
        });

        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
          }

        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Builds a capture file name from the current time to the second, with a .jpg suffix.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy_MM_dd HH:mm:ss");
		//For JPG
		return dateFormat.format(date) + ".jpg";
	}

	private void doTakePhoto() {
		try {
			PHOTO_DIR.mkdirs(); // Create directory, if it does not exist

            // A new file is chosen for each capture, and its URI is handed to the camera through
            // EXTRA_OUTPUT.
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());

			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, PHOTO_TAKE_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			// Reached when no app on the device handles the capture intent.
			Toast.makeText(this, "", Toast.LENGTH_LONG).show();
		}
	}

	private void doPickPhotoFromGallery() {
		try {
            // Launch picker to choose a photo
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			// Limits the content picker to images; the chosen URI comes back through
			// data.getData() in onActivityResult.
			intent.setType("image/*");
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_PICK_FROM_GALLERY);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "系统中没有安装有相册应用", Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * One post row, filled from a JSON item in queryUserPosts and read by UserPostAdapter.getView.
	 */
	private class UserPostBean {
        public String mName;
        public String mContent;
        public long mTimestamp;

        public String mUrlHead;
        public String mUrlImg1;
        public String mUrlImg2;
        public String mUrlImg3;

        public UserPostBean(String name, String content,
                            long timestamp, String head,
                            String img1, String img2, String img3) {
            mName = name;
            mContent = content;
            mTimestamp = timestamp;

            mUrlHead = head;
            mUrlImg1 = img1;
            mUrlImg2 = img2;
            mUrlImg3 = img3;
        }
    }

    /**
     * Reads the activity's dataUserPost directly, so it must be notified after every change to
     * that list. getItem returns the position, not the post.
     */
    private class UserPostAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public UserPostAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataUserPost.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row view is reused as is, so every child view is reset below.
			if (view == null) {
				view = inflater.inflate(R.layout.layout_onemall_item_user_post, null);
			}

            NetworkImageView imgHead = (NetworkImageView) view.findViewById(R.id.img_yysc_post_head);
            TextView tvName = (TextView) view.findViewById(R.id.tv_yysc_post_name);
			TextView tvContent = (TextView) view.findViewById(R.id.tv_yysc_post_content);
            TextView tvTime = (TextView) view.findViewById(R.id.tv_yysc_post_time);
            NetworkImageView img1 = (NetworkImageView) view.findViewById(R.id.img_yysc_post_img1);
            NetworkImageView img2 = (NetworkImageView) view.findViewById(R.id.img_yysc_post_img2);
            NetworkImageView img3 = (NetworkImageView) view.findViewById(R.id.img_yysc_post_img3);

			final UserPostBean post = dataUserPost.get(position);

            imgHead.setImageUrl(post.mUrlHead, SharearnApplication.getInstance().getVolleyImageLoader());
			tvName.setText(post.mName);
            tvContent.setText(post.mContent);
            // mTimestamp is read as milliseconds since the epoch by the Date constructor.
            tvTime.setText(sdf1.format(new Date(post.mTimestamp)));

            //Load multiple images
            List<String> urlImgs = new ArrayList<String>();
            // Non-empty URLs are packed into the first image views in order; for example, with
            // img1 empty and img2 and img3 set, views 1 and 2 show img2 and img3, and view 3 is
            // hidden.
            if(!post.mUrlImg1.equals("")) {
                urlImgs.add(post.mUrlImg1);
            }
            if(!post.mUrlImg2.equals("")) {
                urlImgs.add(post.mUrlImg2);
            }

            if(!post.mUrlImg3.equals("")) {
                urlImgs.add(post.mUrlImg3);
            }

            List<NetworkImageView> imgViews = new ArrayList<NetworkImageView>();
            imgViews.add(img1);imgViews.add(img2);imgViews.add(img3);

            for(int j = 0; j < urlImgs.size(); ++j) {
                NetworkImageView tmpImg = imgViews.get(j);
                final String urlImg = urlImgs.get(j);
                tmpImg.setImageUrl(urlImg, SharearnApplication.getInstance().getVolleyImageLoader());
                tmpImg.setVisibility(View.VISIBLE);
                // Each click opens ImageGeneralActivity with that view's URL. urlImg is final per
                // loop pass, so each listener keeps its own URL.
                tmpImg.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        Intent imgIntent = new Intent(context, ImageGeneralActivity.class);
                        imgIntent.putExtra("url_to_load", urlImg);
                        startActivity(imgIntent);
                    }
                });
            }
            // Views left over from a recycled row's post are hidden.
            for(int j = urlImgs.size(); j < imgViews.size(); ++j) {
                // Hiding the views that are not needed keeps a row with fewer images from showing
                // the last post's pictures.
                imgViews.get(j).setVisibility(View.GONE);
            }

			return view;
		}
	}
}
