/*
 * The face grid is built only the first time the picker opens. A reflection loop over drawable
 * fields named f001 to f104 fills facenames, and listItems is built alongside it. The click
 * listener maps a grid position back to the same facenames index and face name, then appends the
 * text that FaceNameUtil.mapEtoC holds for that name. Only send reads the typed text, and the
 * reply is accepted only after trimming, with 1 to 140 characters.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.FaceNameUtil;
import com.solrelin.duiai.util.MyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reply composer with a face picker. Sending forwards the content with the wjo and cid extras to
 * SolrelinCommentActivity, then closes this screen.
 */
public class ReplySolrelinActivity extends Activity {
	
	private EditText content_et;
	private GridView face_gridview;
	
	/**
	 * Resource ids in grid order, where index 0 holds face f001. Both the builder loop and the
	 * click listener rely on this ordering.
	 */
	private List<Integer> facenames = new ArrayList<Integer>();
	private ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;
		
	private String wjo;
	private String cid;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_solrelin);
		MyApplication.getInstance().addActivity(this);
		
		wjo = getIntent().getStringExtra("wjo");
		cid = getIntent().getStringExtra("cid");
		
		face_gridview = (GridView)findViewById(R.id.face_gridview);
    	content_et = (EditText)findViewById(R.id.comment_content);
    	
	}
	
	/**
	 * Tapping the text field closes the face grid so the keyboard and the grid are not shown
	 * together.
	 */
	public void edittextClick(View view) {
		if (face_gridview.getVisibility() == View.VISIBLE) {
			face_gridview.setVisibility(View.GONE);
		}
	}
	
	public void express(View view) {
		if(face_gridview.getVisibility() == View.VISIBLE){
			face_gridview.setVisibility(View.GONE);
		}else{
			// Hides the soft keyboard for the focused view before showing the grid in its place.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			face_gridview.setVisibility(View.VISIBLE);
			
			// Reopening the picker reuses the adapter built here, so the reflection loop runs at
			// most once per activity.
			if (face_gridview.getAdapter() == null) {
				//insert face
	            for (int i = 1; i < 105; i++) {
	            	try {
	            		if (i < 10) {
	            			Field field = R.drawable.class.getDeclaredField("f00" + i); 
	            			// The static R field holds the int resource id, which is converted to
	            			// text and parsed back.
	            			int resourceId = Integer.parseInt(field.get(null).toString());
	            			facenames.add(resourceId);
	            		} else if (i < 100){
	            			Field field = R.drawable.class.getDeclaredField("f0" + i); 
	            			int resourceId = Integer.parseInt(field.get(null).toString());
	            			facenames.add(resourceId);
	            		} else {
	            			Field field = R.drawable.class.getDeclaredField("f" + i); 
	            			int resourceId = Integer.parseInt(field.get(null).toString());
	            			facenames.add(resourceId);
	            		}
	            		
	            		HashMap<String,Object> listItem = new HashMap<String, Object>();         
	                    listItem.put("image",facenames.get(i-1));        
	                    listItems.add(listItem);
					} catch (NumberFormatException e) {
						// Each face's lookup fails on its own and is only logged, so the loop
						// moves on to the next number.
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}	            		
	            }
	            
	            // Binds each map's "image" value to the all_photo view in the photo_item layout.
	            adapter = new SimpleAdapter(this, listItems,//数据源      
	                    R.layout.photo_item,//xml实现       
	                    new String[] {"image"},//对应map的key     
	                    new int[] {R.id.all_photo});        
	                          
	            face_gridview.setAdapter(adapter);
	            face_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

	        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), facenames.get(position));
	                    ImageSpan imageSpan = new ImageSpan(ReplySolrelinActivity.this, bitmap);
	                    String faceName;
	                    
	                    // This uses the same padding as the builder loop, so position 0 becomes
	                    // "f001" and position 99 becomes "f100".
	                    if (position + 1 < 10) {
	        				faceName = "f" + "00" + (position + 1);
	        			} else if (position + 1 < 100) {
	        				faceName = "f" + "0" + (position + 1);
	        			} else {
	        				faceName = "f" + (position + 1);
	        			}
	        			
	        			SpannableString spannableString = new SpannableString(faceName);  
	                    // The span covers characters 0 to 4, which is the whole of the
	                    // four-character face name.
	                    spannableString.setSpan(imageSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                  
	                    // The edit text receives the mapped text for the face, not the face name
	                    // or the image span.
	                    content_et.append(FaceNameUtil.mapEtoC.get(faceName));  
	        		}
	        	});
			}
		}
	}
	
	public void back(View view)
	{
		finish();
	}
	
	public void send(View view) {
		// Trimming makes a whitespace-only reply count as empty.
		String content = content_et.getText().toString().trim();
		if (content != null && content.length() > 0) {
			// The limit applies to the trimmed text: 140 characters are accepted and 141 are
			// rejected.
			if (content.length() <= 140) {
				Intent intent = new Intent();
				intent.putExtra("content", content);
				intent.putExtra("wjo", wjo);
				intent.putExtra("cid", cid);
				intent.setClass(ReplySolrelinActivity.this, SolrelinCommentActivity.class);
				startActivity(intent);
				
				finish();
				
			} else {
				Toast.makeText(ReplySolrelinActivity.this, "发送内容不能大于140个字符", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ReplySolrelinActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		}		
	}
	
	//友盟
	public void onResume() {
		// Paired with the MobclickAgent.onPause call below so the analytics agent sees when this
		// screen is visible.
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
