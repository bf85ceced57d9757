/*
 * Shows a paged feed of posts fetched as JSON from a remote API, filtered by a category (city
 * scope plus sex) and a type (all posts or photos only). onCreate reads the access key and sex
 * from the first row of the local user table and starts a SolrelinTask. The task's onPostExecute
 * stores the page data and pager numbers in shared fields and signals handler h. h then appends to
 * `list`, or replaces it when isRefresh is set, and notifies the adapter. Category picks, the
 * change button, pull-to-refresh and scrolling to the footer each set thispage and isRefresh
 * before calling loadMoreData, because the task reads those fields when it builds its request.
 */
package com.solrelin.duiai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.Common;
import com.solrelin.duiai.util.GrapeGridView;
import com.solrelin.duiai.util.ImageListAdapter;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.RefreshableListView;
import com.solrelin.duiai.util.RoundedCornersImage;
import com.solrelin.duiai.util.Solrelin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolrelinActivity extends Activity implements AbsListView.OnScrollListener{
    private TextView solrelin_title;
    private LinearLayout solrelin_category_ll;
    private ListView listview;
    private Button solrelin_change_button;
    private RefreshableListView solrelin_listview;
	
    /**
     * Opened once in onCreate to read the signed-in user's row, then closed.
     */
    private UserDBHelper udb = new UserDBHelper(this, "user", null,1);
    /**
     * Created later in onCreate than the category click listener that calls pd.show(). It is shown
     * before each load and dismissed by h or by the task's failure branches.
     */
    private ProgressDialog pd = null;
    
	private SolrelinListAdapter listview_Adapter;
    private List<Solrelin> list = new ArrayList<Solrelin>();
	/**
	 * dataja holds only the most recent page of items; h copies it into `list`.
	 */
	private JSONArray dataja;
	private JSONObject pagejo;
	/**
	 * The page number last reported by the server. The next request asks for thispage+1, so
	 * resetting it to 0 makes the next load fetch page 1.
	 */
	private int thispage = 0;
	private int count;
	private int pagecount;
	private Handler handler = new Handler();
	private int lastVisibleIndex;
	/**
	 * When true, SolrelinTask waits 2 seconds before requesting and h clears `list` before adding
	 * the new page. When false, h appends.
	 */
	private boolean isRefresh = false;
	/**
	 * date is an eight-digit year-month-day string sent with every request. accesskey and sex come
	 * from the user table.
	 */
	private String accesskey,date,sex;
	/**
	 * type and category are query-string fragments appended directly to the feed URL, each
	 * starting with "&".
	 */
	private String type = "&a=index";
	/**
	 * Default filter is same-city with sex=w. onCreate switches it to sex=m when the user's own
	 * sex is "w".
	 */
	private String category = "&city=city&sex=w";
	/**
	 * Indexes 0–5 match the cases of the category click listener and also give the title text for
	 * each choice.
	 */
	private String[] tips = {"全部女生","同省女生","同城女生","全部男生","同省男生","同城男生"};
	/**
	 * Grid thumbnails are sized at one fifth of this width.
	 */
	private int screenW;
	
	/**
	 * footerView is added or removed by h depending on whether more pages remain. pg and tv inside
	 * it show the loading state.
	 */
	private View footerView;
	private ProgressBar pg;
	private TextView tv;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.solrelin);
        
        MyApplication.getInstance().addActivity(this);
        
        // Screen width in pixels, kept for thumbnail sizing in the row adapter.
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        screenW = dm.widthPixels;  
        
        solrelin_title = (TextView) findViewById(R.id.solrelin_title);
        solrelin_category_ll = (LinearLayout) findViewById(R.id.solrelin_category_ll);
        listview = (ListView) findViewById(R.id.solrelin_category_listview);
        // Each tip becomes a map under key "text", which the SimpleAdapter binds to R.id.text1.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
        for(String t:tips){
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("text", t);
        	listItems.add(map);
        }
        
        solrelin_change_button = (Button) findViewById(R.id.solrelin_change_button);
        solrelin_listview = (RefreshableListView) findViewById(R.id.solrelin_listview);
        
        //add footerView
        footerView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) footerView.findViewById(R.id.pg);
		tv = (TextView) footerView.findViewById(R.id.bt_load);
        
		// The formatter produces a four-digit year followed by two-digit month and day, with no
		// separators.
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Formatter ft = new Formatter(Locale.CHINA);
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();
		
		// Requires the user table to hold at least one row. Column 3 is read as the access key and
		// column 5 as the sex. If the table is empty, getString on the unpositioned cursor throws.
		udb.getReadableDatabase();
		Cursor c=udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		sex = c.getString(5);
		c.close();
		udb.close();
		
		// For a user whose sex is "w", the default feed shows same-city "m" posts, and the title
		// is set to match.
		if(sex.equals("w")){
			solrelin_title.setText("同城男生");
			category = "&city=city&sex=m";
		}
        
        listview.setAdapter(new SimpleAdapter(this, listItems,
                R.layout.category_list, new String[] {"text" }, new int[] { R.id.text1 }));
        // Clicking a category replaces the filter, closes the panel and reloads from page 1 as a
        // refresh, so h replaces the list instead of appending to it.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(position){
        		case 0:category = "&city=all&sex=w";break;
        		case 1:category = "&city=province&sex=w";break;
        		case 2:category = "&city=city&sex=w";break;
        		case 3:category = "&city=all&sex=m";break;
        		case 4:category = "&city=province&sex=m";break;
        		case 5:category = "&city=city&sex=m";break;
        		}
        		solrelin_title.setText(tips[position]);
        		solrelin_category_ll.setVisibility(View.GONE);
        		isRefresh = true;
        		thispage = 0;
        		pd.show();
        		loadMoreData();
				
			}
        	
        });
		
		// Cancelable, so the user can dismiss the spinner while a request is still running.
		pd = new ProgressDialog(this);
        pd.setMessage("加载中，请稍等…");
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
		
        // The adapter wraps the same `list` object that h clears and fills, so
        // notifyDataSetChanged is enough to show new pages.
        listview_Adapter = new SolrelinListAdapter(this, list);
        solrelin_listview.setAdapter(listview_Adapter);
        solrelin_listview.setOnScrollListener(this);
    	
    	// Pull-to-refresh waits 1.5 seconds, then reloads page 1 as a refresh. The task itself
    	// adds another 2-second wait because isRefresh is set.
    	solrelin_listview.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {
            /*在这个update方法中可以执行数据更新的耗时操作
              此方法处于后台线程，所以可以进行耗时的任务*/
			@Override
			public void updateBackground() {
	            try {  
                    Thread.sleep(1500);  
                } catch (InterruptedException e) {  
                    e.printStackTrace();  
                } 
	            thispage = 0;
	    		isRefresh = true;
	            loadMoreData();
            }

            //onUpdateStart()是执行耗时操作前要执行的任务
            //此方法是UI线程，一般可做一些刷新列表前的工作
            @Override
            public void onUpdateStart() {
            }
            //updateUI()更新UI，完成刷新操作
            //此方法处于UI线程，所以其中可以放心的更新UI
            @Override
            public void updateUI() {
            }
			
		});
        
	    // Starts the first page load from a separate thread using the default filter set above.
	    new Thread(){   
	  	  public void run() {  
	  		  Looper.prepare();
	        	SolrelinTask myTask = new SolrelinTask();
			    myTask.execute(100);
			    Looper.myLooper().quitSafely();
			    Looper.loop();
	  	  }   
		}.start();
    }
    
    /**
     * Toggles the category panel between visible and gone.
     */
    public void dropDown(View view){
		if(solrelin_category_ll.getVisibility()==View.VISIBLE){
			solrelin_category_ll.setVisibility(View.GONE);
		}else{
			solrelin_category_ll.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Flips between the full feed ("&a=index") and photo posts only ("&a=photo"), and reloads from
     * page 1. The button text always names the other mode, the one a press would switch to.
     */
    public void change(View view){
		isRefresh = true;
		thispage = 0;
		pd.show();
    	if(type.equals("&a=index")){
    		type = "&a=photo";
    		solrelin_change_button.setText("查看全部");
    		loadMoreData();
    	}else{
    		type = "&a=index";
    		solrelin_change_button.setText("只看图片");
    		loadMoreData();
    	}
    }
    
    /**
     * Opens the screen for writing a new post.
     */
    public void gotoPost(View view){
    	Intent intent = new Intent();
		intent.setClass(this, PostSolrelinActivity.class);
		startActivity(intent);
	}
    
    /**
     * Binds each Solrelin's attribute JSON to a row holding an avatar, text, optional photos, an
     * optional question, an address, counts, and like, dislike and comment boxes.
     */
    public class SolrelinListAdapter extends ArrayAdapter<Solrelin>{
    	/**
    	 * The three grid metrics are computed once by adjustPhotoSizeIfNeed. mPhotoWidth of 0
    	 * means they have not been computed yet.
    	 */
    	private int mPhotoGridNumColumns;
        private int mPhotoGridSpacing;
        private int mPhotoWidth;
    	//构造函数
        public SolrelinListAdapter(Activity activity, List<Solrelin> data) {
            super(activity, 0, data);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Activity activity = (Activity)getContext();
			try{
            // Inflate the views from XML
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.solrelin_item, null);
            }
            final JSONObject attrjo = getItem(position).getAttr();
            
            String avatar = attrjo.getJSONObject("uinfo").getString("photo");
            String name = attrjo.getJSONObject("uinfo").getString("niname");
            String content = attrjo.getString("content");
            String addtime = attrjo.getString("addtime_text");
            // Prefixes the source name with "来自" ("from").
            String vfrom = "来自" + attrjo.getJSONObject("vfrom").getString("name");;
            String commentcount = attrjo.getString("comentcount");
            String digo = attrjo.getString("digo");
		    final String shit = attrjo.getString("shit");
            String vtype = attrjo.getString("vtype");
            
            RoundedCornersImage avatarView = (RoundedCornersImage) convertView.findViewById(R.id.solrelin_avatar);
			AQuery aq = new AQuery(convertView);
			// Loads the avatar through AQuery with both cache flags on. A loaded bitmap gets
			// corners rounded at radius 15; a failed load shows default_pic.
			aq.id(R.id.solrelin_avatar).image(avatar,true,true,0,0,new BitmapAjaxCallback() {
				
			public void callback(String url, RoundedCornersImage iv, Bitmap bm, AjaxStatus status) {
				if(bm!=null){
					iv.setImageBitmap(Common.toRoundCorner(bm,15));
				}else{
					iv.setImageResource(R.drawable.default_pic);
				}
			}
			});
			
			// Tapping the avatar opens ProfileActivity for the post's uid.
			avatarView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent();
						intent.putExtra("uid", attrjo.getString("uid"));
						intent.setClass(SolrelinActivity.this, ProfileActivity.class);
						SolrelinActivity.this.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
            
            ImageView picView = (ImageView) convertView.findViewById(R.id.solrelin_pic);
            GrapeGridView gridView = (GrapeGridView) convertView.findViewById(R.id.solrelin_pic_gridview);
            
            // Only the first row bound does the measurement; later rows reuse the stored values.
            adjustPhotoSizeIfNeed();
            
            // The single-photo view is forced square at the same width as a grid cell.
            ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
            layoutParams.width = layoutParams.height= mPhotoWidth;
            // Gridview not have attr to set width. Must set here
            gridView.setNumColumns(mPhotoGridNumColumns);
            gridView.setHorizontalSpacing(mPhotoGridSpacing);
            gridView.setVerticalSpacing(mPhotoGridSpacing);
            gridView.setColumnWidth(mPhotoWidth);
            
            // Exactly one photo uses the single large view. Any other count uses the grid,
            // including zero, which yields an empty grid adapter.
            if(vtype.equals("photo") || vtype.equals("textpic")){
            	JSONArray photoja = attrjo.getJSONArray("photolist");
            	final ArrayList<String> imagelist = new ArrayList<String>();
            	if(photoja.length()==1){
					gridView.setVisibility(View.GONE);
					picView.setVisibility(View.VISIBLE);
					String pic = photoja.getJSONObject(0).getString("icon");
					imagelist.add(pic);
					// Same load-and-fallback pattern as the avatar, but the bitmap is shown
					// unrounded.
					new AQuery(SolrelinActivity.this).id(picView).image(pic, true, true, 0, 0, new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							if(bm!=null){
								iv.setImageBitmap(bm);
							}else{
								iv.setImageResource(R.drawable.default_pic);
							}
						}
						});
					// Both image click paths pass the full URL list plus the start index, so the
					// flipper can page through all of a post's photos.
					picView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("currentIndex", 0);
							intent.putStringArrayListExtra("imagelist", imagelist);
							intent.setClass(SolrelinActivity.this, ImageViewFlipper.class);
							SolrelinActivity.this.startActivity(intent);
						}});
				}else{
					picView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					for(int i=0;i<photoja.length();i++){
	            		 String item = photoja.getJSONObject(i).getString("icon");
						 imagelist.add(item);
	            	}
					// Thumbnail bounds are a fifth of the screen width, passed alongside the
					// computed cell width.
					gridView.setAdapter(new ImageListAdapter(SolrelinActivity.this, imagelist, "solrelin", 
							screenW / 5, screenW / 5,mPhotoWidth));
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
							Intent intent = new Intent();
							intent.putExtra("currentIndex", index);
							intent.putStringArrayListExtra("imagelist", imagelist);
							intent.setClass(SolrelinActivity.this, ImageViewFlipper.class);
							SolrelinActivity.this.startActivity(intent);
						}});
				}
            }else{
            	gridView.setVisibility(View.GONE);
            	picView.setVisibility(View.GONE);
            }
            
            
            
            TextView faqView = (TextView) convertView.findViewById(R.id.solrelin_faq);
            // For question posts, the row shows the asker's nickname and question, and the main
            // content text is replaced by the answer.
            if(vtype.equals("faq")){
            	faqView.setVisibility(View.VISIBLE);
            	faqView.setText(attrjo.getJSONObject("faqinfo").getJSONObject("uinfo").getString("niname")+"："+
            			attrjo.getJSONObject("faqinfo").getString("question"));
            	content = attrjo.getJSONObject("faqinfo").getString("answer");
            }else{
            	faqView.setVisibility(View.GONE);
            }
            
            TextView posiView = (TextView) convertView.findViewById(R.id.solrelin_posi);
            // The address line is hidden when the address is empty.
            if(attrjo.getString("address")!=null && attrjo.getString("address").length()>0){
            	posiView.setVisibility(View.VISIBLE);
            	posiView.setText(attrjo.getString("address"));
            }else{
            	posiView.setVisibility(View.GONE);
            }
            
            TextView addtimeView = (TextView) convertView.findViewById(R.id.solrelin_addtime);
            addtimeView.setText(addtime);
            
            TextView comentcountView = (TextView) convertView.findViewById(R.id.solrelin_commentcount);
            comentcountView.setText(commentcount);
            
            RelativeLayout comment_rl = (RelativeLayout) convertView.findViewById(R.id.solrelin_comment_box);
            // Reads list.get(position) at click time rather than the captured attrjo. The comment
            // screen therefore receives the JSON as it stands after any local count updates.
            comment_rl.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("wjo", list.get(position).getAttr().toString());
					intent.setClass(SolrelinActivity.this, SolrelinCommentActivity.class);
					SolrelinActivity.this.startActivity(intent);
				}});
            
            TextView contentView = (TextView) convertView.findViewById(R.id.solrelin_content);
            contentView.setText(content);
            
            TextView nameView = (TextView) convertView.findViewById(R.id.solrelin_name);
            nameView.setText(name);
            
            final TextView digoView = (TextView) convertView.findViewById(R.id.solrelin_digo);
            digoView.setText(digo);
            
            RelativeLayout digo_rl = (RelativeLayout) convertView.findViewById(R.id.solrelin_digo_box);
            // Like: posts the id with shit=false. On error "0", a message containing "取消"
            // ("cancel") decrements the count, but never below 0; any other message increments it.
            // Example: the view shows "5" and the message has no "取消", so attr digo becomes 6 and
            // the view shows "6".
            digo_rl.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						Map<String,String> parmas = new HashMap<String,String>();
		       			parmas.put("id", attrjo.getString("id"));
		       			parmas.put("shit", "false");
	       			    parmas.put("submitupdate", "true");
						// postData returns null when the status is not 200 or the request throws,
						// which leads to the "操作失败" ("operation failed") toast below.
						new AsyncTask<Integer, Integer, String>() {
							@Override
							protected String doInBackground(Integer... params) {
			       			    String result = postData("https://api.app.example/v/digo.api?appid=YOUR_APP_ID&key=androidapi&pass=YOUR_API_PASS&date="+date+"&version=1.0&accesskey="+accesskey,parmas);
								return result;
							}
							@Override
							protected void onPostExecute(String result) {
								try {
				       			    if(result!=null && result.length()>0){
				       				    JSONObject jo = new JSONObject(result);
				       				    if(jo.getString("error").equals("0")){
				       				    	if(jo.getString("message").contains("取消")){
				       				    		// The count is parsed from the on-screen text rather
				       				    		// than from the JSON. The view and the stored attr
				       				    		// are both updated so a recycled row redraws the new
				       				    		// value.
				       				    		if(Integer.parseInt(digoView.getText().toString())!=0){
				       				    			list.get(position).getAttr().put("digo", Integer.parseInt(digoView.getText().toString())-1);
				       				    			digoView.setText(""+(Integer.parseInt(digoView.getText().toString())-1));
				       				    		}
							    			}else{
							    				list.get(position).getAttr().put("digo", Integer.parseInt(digoView.getText().toString())+1);
						       				    digoView.setText(""+(Integer.parseInt(digoView.getText().toString())+1));
							    			}
				       				    }
				       				    Toast.makeText(SolrelinActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
				       				 }else{
				       					Toast.makeText(SolrelinActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				       				 }
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.execute(100);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
            
            
            final TextView shitView = (TextView) convertView.findViewById(R.id.solrelin_shit);
            shitView.setText(shit);
            
            RelativeLayout shit_rl = (RelativeLayout) convertView.findViewById(R.id.solrelin_shit_box);
            // Dislike: same endpoint with shit=true. Here success always increments the count;
            // there is no cancel branch.
            shit_rl.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						Map<String,String> parmas = new HashMap<String,String>();
		       			parmas.put("id", attrjo.getString("id"));
		       			parmas.put("shit", "true");
	       			    parmas.put("submitupdate", "true");
						new AsyncTask<Integer, Integer, String>() {
							@Override
							protected String doInBackground(Integer... params) {
			       			    String result = postData("https://api.app.example/v/digo.api?appid=YOUR_APP_ID&key=androidapi&pass=YOUR_API_PASS&date="+date+"&version=1.0&accesskey="+accesskey,parmas);
								return result;
							}
							@Override
							protected void onPostExecute(String result) {
								try {
				       			    if(result!=null && result.length()>0){
				       				    JSONObject jo = new JSONObject(result);
				       				    if(jo.getString("error").equals("0")){
						    				list.get(position).getAttr().put("shit", Integer.parseInt(shitView.getText().toString())+1);
						       				shitView.setText(""+(Integer.parseInt(shitView.getText().toString())+1));
				       				    }
				       				    Toast.makeText(SolrelinActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
				       				 }else{
				       					Toast.makeText(SolrelinActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				       				 }
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.execute(100);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
            
            TextView vfromView = (TextView) convertView.findViewById(R.id.solrelin_vfrom);
            vfromView.setText(vfrom);
        }catch(JSONException e){
        	e.printStackTrace();
        }
            return convertView;
        }
        
        /**
         * Splits the width left after padding and the avatar into whole columns of about reqWidth.
         * Example: contentWidth 600 and reqWidth 190 give round(3.16)=3 columns. With spacing 6,
         * the cell width is floor((600 − 2·6)/3) = 196.
         */
        private void adjustPhotoSizeIfNeed() {
            if (mPhotoWidth == 0) {
                Resources res = getContext().getResources();
                // Get expected photo width, then calculate gridview matched
                // width and spacing.
                int reqWidth = res.getDimensionPixelSize(R.dimen.solrelin_item_photo_width);
                int contentWidth =
                        res.getDisplayMetrics().widthPixels
                                - res.getDimensionPixelSize(R.dimen.solrelin_item_left_padding)
                                - res.getDimensionPixelSize(R.dimen.solrelin_item_right_padding)
                                - res.getDimensionPixelSize(R.dimen.solrelin_item_avatar_width)
                                - res.getDimensionPixelSize(R.dimen.solrelin_item_content_left_padding)
                                - res.getDimensionPixelSize(R.dimen.solrelin_item_content_right_padding);
                mPhotoGridNumColumns = (int) Math.round(((double) contentWidth) / reqWidth);
                mPhotoGridSpacing = res.getDimensionPixelSize(R.dimen.solrelin_item_photo_grid_spacing);
                double d = (double) (contentWidth - ((mPhotoGridNumColumns - 1) * mPhotoGridSpacing))
                        / mPhotoGridNumColumns;
                mPhotoWidth = (int) Math.floor(d);
            }
        }
        
    }
    
    /**
     * Fetches one page of the feed in the background and hands it to h on success.
     */
    private class SolrelinTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			// Refresh loads wait 2 seconds before the request; appending loads start immediately.
			if(isRefresh){
				try {  
	                Thread.sleep(2000);  
	            } catch (InterruptedException e) {  
	            }  
			}
			// Requests page thispage+1 with 10 items per page and the current type and category.
			// Null params send an empty form body.
			String result = postData("https://api.app.example/v?appid=YOUR_APP_ID&key=androidapi&pass=YOUR_API_PASS&date="+date+"&version=1.0&accesskey="+accesskey+"&pagesize=10&page="+(thispage+1)+type+category,null);
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				if(result!=null && result.length()>0){
					JSONObject jo = new JSONObject(result);
					if(jo.getString("error").equals("0")){
						dataja = jo.getJSONArray("data");
						pagejo = jo.getJSONObject("pager");
						thispage = pagejo.getInt("thispage");
						count = pagejo.getInt("count");
						pagecount = pagejo.getInt("pagecount");
						h.sendEmptyMessage(0);
					}else{
						if(pd!=null){pd.dismiss();}
						Toast.makeText(SolrelinActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
					}
				}else{
					if(pd!=null){pd.dismiss();}
					Toast.makeText(SolrelinActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
    
    @SuppressLint("HandlerLeak")  
	final Handler h = new Handler(){    

    // Runs on the main looper because h is created on the UI thread. This is where `list` and the
    // footer are changed.
    public void handleMessage(Message msg) {    
    	// If a non-refresh load returns count 0, the list is left as it is, but the adapter is
    	// still notified and pd is dismissed.
    	if(count>0 || isRefresh){
			// Example: thispage 2 and pagecount 5 keep the footer; thispage 5 and pagecount 5
			// remove it. The count checks prevent adding the footer twice.
			if (thispage < pagecount) { // 还有下一页数据的话，则显示多功能栏
				if (solrelin_listview.getFooterViewsCount() == 0) {
					solrelin_listview.addFooterView(footerView);
				}
			} else { // 已经是最后一页则移除
				if (solrelin_listview.getFooterViewsCount() > 0) {
					solrelin_listview.removeFooterView(footerView);
				}
			}
    		if(isRefresh){
    			list.clear();
    		}
    		// An item that fails to parse is skipped; the rest of the page is still added.
    		for(int i=0;i<dataja.length();i++){
    			try {
    				list.add(new Solrelin(dataja.getJSONObject(i)));
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	}
	
    	listview_Adapter.notifyDataSetChanged();   
    	// After page 1 is loaded, the list is moved to position 1.
    	if(thispage==1){
    		solrelin_listview.setSelection(1);
    	}
    	pd.dismiss();
        super.handleMessage(msg);    
    	}    
	};
	
	
	/**
	 * Sends params as a UTF-8 form-encoded POST. Returns the body text only for HTTP 200;
	 * otherwise, or after an IOException, it returns null.
	 */
	private String postData(String url,Map<String,String> parmas ){
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		if(parmas!=null){
			Set<String> keys = parmas.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				pairs.add(new BasicNameValuePair(key,parmas.get(key)));
			}
		}
		String returnConnection = null;
		try {
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs,"utf-8");
			httpPost.setEntity(p_entity);
			HttpResponse response = client.execute(httpPost);	
			
			if(response.getStatusLine().getStatusCode()==200){
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			returnConnection = convertStreamToString(content);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnConnection;
	}
	
	/**
	 * Joins lines without newline separators. That is fine for JSON bodies but would merge lines
	 * of plain text. The stream is closed even when reading fails.
	 */
	private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        return sb.toString();
    }
	
	/**
	 * Confirming closes every activity registered with MyApplication and then ends the process.
	 * Cancelling does nothing.
	 */
	public void openCancelDialog() {
		new AlertDialog.Builder(this) 
		.setTitle("提示") 
		.setMessage("确定要退出吗？") 
		.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
		public void onClick(
		DialogInterface dialogInterface, int i) { 
			MyApplication.getInstance().exit();
			android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
		} 
		}).setNegativeButton("取消", 
		new DialogInterface.OnClickListener() { 
		public void onClick( 
		DialogInterface dialog, int i) { 
		} 
		}).show(); 
	}
	
	/**
	 * Carries no arguments; the task reads thispage, type, category and isRefresh when it builds
	 * the request. Callers must set those fields before calling.
	 */
	private void loadMoreData(){
		new Thread(){   
  	  public void run() { 
  		  Looper.prepare();
        	SolrelinTask myTask = new SolrelinTask();
		    myTask.execute(100);
		    Looper.myLooper().quitSafely();
		    Looper.loop();
  	  }   
		}.start();
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
			// Example: firstVisibleItem 3 and visibleItemCount 7 give 8, which equals the adapter
			// count when 8 posts are loaded.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 2; // 这里要-2，因为一个是列表本身就有1个，另外还有底部多功能栏1个，因此要-2
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Triggers only when scrolling stops with the last post in view. The loading indicator
		// appears, and after 1 second the next page is fetched and appended.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE   
                && lastVisibleIndex == listview_Adapter.getCount()){// 所有项目都已经加载完毕，则显示多功能栏
			pg.setVisibility(View.VISIBLE); 
			tv.setText("加载更多中...");
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isRefresh = false;
					loadMoreData();
				}
			}, 1000);

		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is always consumed, so it never finishes the activity directly. Only the first
	    // non-repeating press opens the exit dialog.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {// 是否触发按键为back键
	        if (event.getAction() == KeyEvent.ACTION_DOWN
	                && event.getRepeatCount() == 0) {
	        	this.openCancelDialog();
	        }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onStop(){
		// Hides the category panel, so it is closed when the screen is shown again.
		solrelin_category_ll.setVisibility(View.GONE);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}    
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts and pauses the analytics session for this screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
	}
	
	@Override
	public void onLowMemory() {
		// Frees AQuery's in-memory bitmap cache under memory pressure. Avatars and photos are
		// fetched again as rows are rebound.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

}
