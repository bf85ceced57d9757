/*
 * Binds NoticeList items into system_notice_list rows showing an avatar, a shortened title and the
 * add time. The avatar is read from a jpg cache on external storage when that file exists.
 * Otherwise it is downloaded through AQuery, and a successful download is written to the cache by
 * SaveImageToSd.saveBmpToSd under the same name, so later binds can find the local file.
 */
package com.solrelin.duiai.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solrelin.duiai.R;

import java.io.File;
import java.util.List;

public class NoticeListAdapter extends ArrayAdapter<NoticeList>{

	public NoticeListAdapter(Activity activity, List<NoticeList> products){
        super(activity, 0, products);
    }
	
	@Override
    public long getItemId(int position) {
        return position;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        Activity activity = (Activity) getContext();
       
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.system_notice_list, null);
        }
        
        NoticeList item = this.getItem(position);
    	//加载图片
    	String imageUrl = item.getAvatar();
        // The cache file name is the URL's last segment without its extension, plus ".jpg". For
        // example, ".../a/b12.png" becomes "b12.jpg". The avatar URL must be non-null; one with no
        // "." after its last "/" keeps the whole segment (".../a/b12" also becomes "b12.jpg").
        AQuery aq= new AQuery(convertView);
        
        //检查本地缓存图片是否存在
        final String name = imageUrl.substring(imageUrl.lastIndexOf("/") + 1).replaceAll("\\.[^.]*$", "");
        // The cached file is found only if saveBmpToSd writes to this same folder with a ".jpg"
        // suffix.
        String ImagePath = Environment.getExternalStorageDirectory() + "/.Duiai/.Cache/" + name + ".jpg";
        File mfile=new File(ImagePath);
        if(mfile.exists()){
        	// Loads from the local file with target width 0, so no scaling is requested.
        	aq.id(R.id.notice_avatar).image(mfile, 0);
        }else{
        	aq.id(R.id.notice_avatar).image(imageUrl, true, true, 0, 0, new BitmapAjaxCallback() {
			    @Override
			    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
			        
			        if(bm != null){
			        	iv.setImageBitmap(bm);
			        	// name is final so this callback can use it. The cache is written only
			        	// when a bitmap arrived.
			        	SaveImageToSd.saveBmpToSd(bm,name);//缓存图片到本地
			        } else {
			        	iv.setImageResource(R.drawable.default_pic);
			        }
			        
			    }
			});
        }   
        
        //标题
        TextView notice_title = (TextView) convertView.findViewById(R.id.notice_title);
        String notice_title_text = item.getTitle();
        // Titles longer than 28 characters are cut to 27 plus "...". A 40-character title shows as
        // 30 characters, and one of exactly 28 stays unchanged. getTitle must not return null.
        if(notice_title_text.length() > 28){
        	notice_title_text = notice_title_text.substring(0, 27) + "...";
        }
        notice_title.setText(notice_title_text);
        
        //时间
        TextView notice_addtime = (TextView) convertView.findViewById(R.id.notice_addtime);
        notice_addtime.setText(item.getAddtime());

        return convertView;
    }
	
}
