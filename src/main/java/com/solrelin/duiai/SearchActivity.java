/*
 * Shows a paged list of other users' profiles from a remote search service, either as a list or as
 * a grid inside a pull-to-refresh view, with four tabs that change the filter and sort order.
 * onCreate reads the logged-in user's access key, uid, sex and stored profile JSON from the local
 * user database, then reads or creates a per-uid search-settings row and turns it into the title
 * and the filter parameters in param_url. Each tab handler sets order_url, clears the shared
 * result list and starts a SearchTask. SearchTask posts to the service in the background, stores
 * the pager fields and data array in shared fields, and sends an outcome code to handler h, which
 * appends results to the list both adapters read and shows or hides the load-more footer.
 * Scrolling to the list footer, or pulling the grid's footer, fetches the next page through
 * loadMoreData, using thispage as the last page loaded. Location fixes give lat/lon for the nearby
 * tab, and the first fix is also uploaded in the background.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.DataDBHelper;
import com.solrelin.duiai.db.SearchSettingDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.ProvinceParse;
import com.solrelin.duiai.util.PullToRefreshView;
import com.solrelin.duiai.util.SearchItem;
import com.solrelin.duiai.util.SearchListAdapter;
import com.solrelin.duiai.util.SearchListGridAdapter;
import com.solrelin.duiai.util.SearchResult;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to list scrolling to detect when the footer is reached, and to the grid's footer pull;
 * both paths end in loadMoreData.
 */
public class SearchActivity extends Activity implements
        AbsListView.OnScrollListener, PullToRefreshView.OnFooterRefreshListener {
    private PullToRefreshView mPullToRefreshView;
    private ListView search_listview;
    private GridView search_gridview;
    private Button bt1, bt2, bt3, bt4;
    private TextView search_title, tv;
    private ImageButton search_change;
    private ProgressDialog pd = null;
    private View footerView;
    private ProgressBar pg;
    private String date;
    /**
     * 0 means the ListView is shown and 1 means the grid inside mPullToRefreshView is shown;
     * change toggles it, and onScrollStateChanged only pages automatically in list mode.
     */
    private int VIEW_STYLE = 0;
    /**
     * The single result list shared by both adapters: tab handlers clear it and handler case 3
     * appends each page to it.
     */
    private List<SearchResult> list = new ArrayList<SearchResult>();
    private SearchListAdapter listview_Adapter;
    private SearchListGridAdapter gridview_Adapter;
    /**
     * accesskey, uid and sex come from the user row; s_sex is the sex being searched for, "m" or
     * "w", taken from the settings row.
     */
    private String accesskey, uid, sex, s_sex;
    /**
     * pagejo, pagecount, count and dataja are written by onPostExecute on the main thread and then
     * read by h case 3 for the same response.
     */
    private JSONObject pagejo;
    private int sex_checked;
    private int pagecount, count;
    private JSONArray dataja;
    private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
    /**
     * param_url holds the filter parameters built once in onCreate, and order_url holds the
     * per-tab sort or location suffix; every search request appends both.
     */
    private String param_url = "", order_url = "&photo=1";
    private int screenW;
    private Handler handler = new Handler();
    private SearchSettingDBHelper ssdb = new SearchSettingDBHelper(this,
            "searchsetting", null, 1);
    private DataDBHelper ddb = new DataDBHelper(this, "data", null, 1);
    /**
     * Index of the last visible row, counting the footer, as reported by onScroll.
     */
    private int lastVisibleIndex;
    private BMapApiDemoApp app;
    private LocationListener mLocationListener = null;
    /**
     * Both stay null until the first location fix; once lat is set, both listeners ignore further
     * fixes.
     */
    private String lat = null, lon = null;
    /**
     * Last page number reported by the server; 0 means nothing is loaded yet, and each request
     * asks for thispage + 1.
     */
    private int thispage = 0;
    /**
     * Passed into every SearchResult, so entries loaded under the nearby tab are flagged as
     * distance results.
     */
    private boolean isNeayby = false;
    /**
     * Set when a scroll starts a load and cleared by h on any outcome, so only one
     * scroll-triggered load is pending at a time.
     */
    private boolean isLoading = false;
    /**
     * Makes the avatar/photo prompt in h run at most once per instance of this activity.
     */
    private boolean isTipShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        MyApplication.getInstance().addActivity(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        app = (BMapApiDemoApp) this.getApplication();

        // The map manager lives on the application object, so it is created and initialised only
        // once and reused afterwards; start is called on every create.
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplication());
            app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
        }
        app.mBMapMan.start();

        // The first listener only uploads the position. The lat == null check makes it act on the
        // first fix alone, and it begins receiving fixes once onResume registers
        // mLocationListener.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null && lat == null) {
                    try {
                        lat = "" + location.getLatitude();
                        lon = "" + location.getLongitude();
                        Map<String, String> parmas = new HashMap<String, String>();
                        parmas.put("jin", lon);
                        parmas.put("wei", lat);
                        // 位置在后台上传，不占用主线程
                        new Thread() {
                            public void run() {
                        postData(
                                "https://api.service.example/uc/updatelocation.api?appid=APP_ID&key=API_KEY&pass=API_SECRET&date="
                                        + date + "&version=1.0&accesskey="
                                        + accesskey, parmas);
                            }
                        }.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        try {
            mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
            search_title = (TextView) findViewById(R.id.search_title);
            footerView = getLayoutInflater().inflate(R.layout.moredata, null);
            pg = (ProgressBar) footerView.findViewById(R.id.pg);
            tv = (TextView) footerView.findViewById(R.id.bt_load);
            search_change = (ImageButton) findViewById(R.id.search_change);
            search_listview = (ListView) findViewById(R.id.search_listview);
            search_gridview = (GridView) findViewById(R.id.search_gridview);
            bt1 = (Button) findViewById(R.id.button1);
            bt2 = (Button) findViewById(R.id.button2);
            bt3 = (Button) findViewById(R.id.button3);
            bt4 = (Button) findViewById(R.id.button4);
            // date is a four-digit year followed by a two-digit month and a two-digit day with no
            // separators (yyyymmdd), and it is sent with every request.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            Formatter ft = new Formatter(Locale.CHINA);
            date = ft.format("%1$tY%1$tm%1$td", cal).toString();
            udb.getReadableDatabase();
            // The first row of the user table is the logged-in user: column 3 is the access key, 4
            // the uid, 5 the sex and 7 the profile JSON.
            Cursor uc = udb.select();

            uc.moveToPosition(0);
            accesskey = uc.getString(3);
            uid = uc.getString(4);
            sex = uc.getString(5);
            JSONObject datajo = new JSONObject(uc.getString(7));
            int p, c;
            // When the profile has no userinfo object, or it is JSON null, the home province and
            // city come from searchindex instead.
            if (datajo.isNull("userinfo")) {
                p = Integer.parseInt(datajo
                        .getJSONObject("searchindex").getString("province"));
                c = Integer.parseInt(datajo
                        .getJSONObject("searchindex").getString("city"));
            } else {
                p = Integer.parseInt(datajo.getJSONObject(
                        "userinfo").getString("province"));
                c = Integer.parseInt(datajo.getJSONObject("userinfo")
                        .getString("city"));
            }
            udb.close();
            uc.close();
            ddb.getReadableDatabase();
            Cursor cursor = ddb.select();
            cursor.moveToPosition(0);
            String cityjson = cursor.getString(1);
            JSONObject cityjo = new JSONObject(cityjson);
            // Resetting c here also changes the same-city comparison below, which matches the
            // settings city code against "" + c.
            if (p == 1 || p == 19 || p == 38 || p == 56) {
                c = 0;
            }

            // ProvinceParse is built from the cached city JSON; its checked indices become the
            // default location of a new settings row.
            ProvinceParse parse = ProvinceParse.build(cityjo, p, c, 1, true);
            cursor.close();
            ddb.close();
            //获取搜索设置项
            ssdb.getReadableDatabase();
            Cursor sc = ssdb.selectByUid(uid);
            if (sc.getCount() == 0) {
                if (sex.equals("m"))
                    sex_checked = 1;
                else
                    sex_checked = 0;
                ssdb.insert("" + sex_checked, "" + 0, "18",
                        "" + parse.getProvince_checked(),
                        "" + parse.getCity_checked(), "10", "50", "0", "0", uid);
            }
            // The row is selected again so that the new and the existing case both read the same
            // row from here on.
            Cursor new_sc = ssdb.selectByUid(uid);
            new_sc.moveToPosition(0);
            // Column 1 equal to "0" means men are searched. Columns 4 and 5 index the province
            // list and that province's city list. The title is chosen in order: if both codes
            // match home, the same-city title; if the province entry is named 不限, the all title;
            // if the city entry is 不限, the province name; otherwise the city name.
            if (new_sc.getString(1).equals("0")) {
                s_sex = "m";
                if (parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4))).getCode()
                        .equals("" + p)
                        && parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4)))
                        .getCities().get(
                                Integer.parseInt(new_sc.getString(5))).getCode()
                        .equals("" + c))
                    search_title.setText("同城男生");
                else if (parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4))).getName()
                        .equals("不限"))
                    search_title.setText("所有男生");
                else if (parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4))).getCities()
                        .get(Integer.parseInt(new_sc.getString(5))).getName()
                        .equals("不限"))
                    search_title.setText(parse.getProvinces().get(
                            Integer.parseInt(new_sc.getString(4))).getName()
                            + "男生");
                else
                    search_title.setText(parse
                            .getProvinces().get(
                                    Integer.parseInt(new_sc.getString(4)))
                            .getCities().get(
                                    Integer.parseInt(new_sc.getString(5)))
                            .getName()
                            + "男生");
            } else {
                // The same title ladder as above, with the women's wording.
                s_sex = "w";
                if (parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4))).getCode()
                        .equals("" + p)
                        && parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4)))
                        .getCities().get(
                                Integer.parseInt(new_sc.getString(5))).getCode()
                        .equals("" + c))
                    search_title.setText("同城女生");
                else if (parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4))).getName()
                        .equals("不限"))
                    search_title.setText("所有女生");
                else if (parse.getProvinces().get(
                        Integer.parseInt(new_sc.getString(4))).getCities()
                        .get(Integer.parseInt(new_sc.getString(5))).getName()
                        .equals("不限"))
                    search_title.setText(parse.getProvinces().get(
                            Integer.parseInt(new_sc.getString(4))).getName()
                            + "女生");
                else
                    search_title.setText(parse
                            .getProvinces().get(
                                    Integer.parseInt(new_sc.getString(4)))
                            .getCities().get(
                                    Integer.parseInt(new_sc.getString(5)))
                            .getName()
                            + "女生");
            }
            // Columns 2/3 index SearchItem.ageStr and columns 6/7 index heightStr. The unit suffix
            // is stripped so the server gets bare numbers; for example, an entry "25岁" is sent as
            // "25". Income and degree (columns 8 and 9) are passed through as stored. Settings are
            // read only here, so changes take effect when the activity is created again.
            param_url = param_url
                    + "&province="
                    + parse.getProvinces()
                    .get(Integer.parseInt(new_sc.getString(4))).getCode()
                    + "&city="
                    + parse
                    .getProvinces()
                    .get(Integer.parseInt(new_sc.getString(4)))
                    .getCities()
                    .get(Integer.parseInt(new_sc.getString(5)))
                    .getCode()
                    + "&sex="
                    + s_sex
                    + "&minage="
                    + SearchItem.ageStr[Integer.parseInt(new_sc
                    .getString(2))].replaceAll("岁", "")
                    + "&maxage="
                    + SearchItem.ageStr[Integer.parseInt(new_sc
                    .getString(3))].replaceAll("岁", "")
                    + "&minheight="
                    + SearchItem.heightStr[Integer.parseInt(new_sc
                    .getString(6))].replaceAll("cm", "")
                    + "&maxheight="
                    + SearchItem.heightStr[Integer.parseInt(new_sc
                    .getString(7))].replaceAll("cm", "") + "&income="
                    + new_sc.getString(8) + "&degree="
                    + new_sc.getString(9);
            sc.close();
            new_sc.close();
            ssdb.close();

            // Both image dimensions are one eighth of the screen width; for example, 720 px gives
            // 90.
            listview_Adapter = new SearchListAdapter(this, list,
                    search_listview, screenW / 8,
                    screenW / 8);
            gridview_Adapter = new SearchListGridAdapter(this, list);

            // The footer is added before setAdapter, which older platform versions require for
            // ListView footers.
            search_listview.addFooterView(footerView);
            search_listview.setAdapter(listview_Adapter);
            // Screens 720 px or wider get 4 grid columns; narrower ones keep the layout's column
            // count.
            if (screenW >= 720) {
                search_gridview.setNumColumns(4);
            }
            search_gridview.setAdapter(gridview_Adapter);

            search_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The position must be within list.size(), so a tap on the footer row, whose
                    // position equals the size, opens nothing.
                    if (list.size() > 0 && list.size() > position) {
                        Intent intent = new Intent();
                        intent.putExtra("uid", list.get(position).getUid());
                        intent.setClass(SearchActivity.this, ProfileActivity.class);
                        startActivity(intent);
                    }
                }
            });

            search_listview.setOnScrollListener(this);

            search_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Intent intent = new Intent();
                    intent.putExtra("uid", list.get(position).getUid());
                    intent.setClass(SearchActivity.this, ProfileActivity.class);
                    startActivity(intent);
                }
            });

            // Starts in list mode, matching VIEW_STYLE 0.
            mPullToRefreshView.setVisibility(View.GONE);
            search_listview.setVisibility(View.VISIBLE);

            // This one dialog is reused by every tab search and is dismissed by h.
            pd = new ProgressDialog(SearchActivity.this);
            pd.setMessage("加载中，请稍等…");
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();

            // 异步任务加载服务器数据
            SearchTask myTask = new SearchTask();
            myTask.execute(100);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All four tab handlers reset the same way: drop the footer, which h re-adds only when more
     * pages exist; scroll both views to the top; clear the shared list; set thispage to 0 so page
     * 1 is requested; highlight the tab; set order_url; and start a new task.
     */
    public void searchDefault(View view) {
        isNeayby = false;
        if (search_listview.getFooterViewsCount() > 0)
            search_listview.removeFooterView(footerView);
        search_listview.setSelection(0);
        search_gridview.setSelection(0);
        list.clear();
        thispage = 0;
        bt1.setBackgroundResource(R.drawable.tab_selected_bg);
        bt2.setBackgroundResource(R.drawable.tab_default_bg);
        bt3.setBackgroundResource(R.drawable.tab_default_bg);
        bt4.setBackgroundResource(R.drawable.tab_default_bg);
        pd.show();
        order_url = "&photo=1";
        SearchTask myTask = new SearchTask();
        myTask.execute(100);
    }

    /**
     * The nearby tab needs coordinates. Without a fix yet, the current listener is removed and
     * replaced by one that stores lat/lon and starts the search on the first fix, so only one
     * listener stays registered. With a fix already known, the search starts at once.
     */
    public void searchNearby(View view) {
        isNeayby = true;
        if (search_listview.getFooterViewsCount() > 0)
            search_listview.removeFooterView(footerView);
        search_listview.setSelection(0);
        search_gridview.setSelection(0);
        list.clear();
        thispage = 0;
        bt1.setBackgroundResource(R.drawable.tab_default_bg);
        bt2.setBackgroundResource(R.drawable.tab_selected_bg);
        bt3.setBackgroundResource(R.drawable.tab_default_bg);
        bt4.setBackgroundResource(R.drawable.tab_default_bg);
        pd.show();
        if (lat == null) {
            app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null && lat == null) {
                        lat = "" + location.getLatitude();
                        lon = "" + location.getLongitude();
                        // jin carries the longitude and wei the latitude, the same mapping the
                        // location upload uses.
                        order_url = "&jin=" + lon + "&wei=" + lat
                                + "&maxdis=1&photo=1";
                        SearchTask myTask = new SearchTask();
                        myTask.execute(100);
                    }
                }
            };
            app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
        } else {
            order_url = "&jin=" + lon + "&wei=" + lat + "&maxdis=1&photo=1";
            SearchTask myTask = new SearchTask();
            myTask.execute(100);
        }
    }

    /**
     * Sorts by view count and keeps the photo=1 filter.
     */
    public void searchLevel(View view) {
        isNeayby = false;
        if (search_listview.getFooterViewsCount() > 0)
            search_listview.removeFooterView(footerView);
        search_listview.setSelection(0);
        search_gridview.setSelection(0);
        list.clear();
        thispage = 0;
        bt1.setBackgroundResource(R.drawable.tab_default_bg);
        bt2.setBackgroundResource(R.drawable.tab_default_bg);
        bt3.setBackgroundResource(R.drawable.tab_selected_bg);
        bt4.setBackgroundResource(R.drawable.tab_default_bg);
        pd.show();
        order_url = "&order=viewcount&photo=1";
        SearchTask myTask = new SearchTask();
        myTask.execute(100);
    }

    /**
     * The only tab whose suffix omits photo=1.
     */
    public void searchRegtime(View view) {
        isNeayby = false;
        if (search_listview.getFooterViewsCount() > 0)
            search_listview.removeFooterView(footerView);
        search_listview.setSelection(0);
        search_gridview.setSelection(0);
        list.clear();
        thispage = 0;
        bt1.setBackgroundResource(R.drawable.tab_default_bg);
        bt2.setBackgroundResource(R.drawable.tab_default_bg);
        bt3.setBackgroundResource(R.drawable.tab_default_bg);
        bt4.setBackgroundResource(R.drawable.tab_selected_bg);
        pd.show();
        order_url = "&order=regtime";
        SearchTask myTask = new SearchTask();
        myTask.execute(100);
    }

    /**
     * The grid sits inside mPullToRefreshView, so that container's visibility is switched rather
     * than the grid's; the icon shows the mode the next tap will switch to.
     */
    public void change(View view) {
        if (VIEW_STYLE == 0) {
            mPullToRefreshView.setVisibility(View.VISIBLE);
            search_listview.setVisibility(View.GONE);
            search_change.setImageResource(R.drawable.change_view_icon);
            VIEW_STYLE = 1;
        } else {
            search_change.setImageResource(R.drawable.change_list_icon);
            mPullToRefreshView.setVisibility(View.GONE);
            search_listview.setVisibility(View.VISIBLE);
            VIEW_STYLE = 0;
        }
    }

    /**
     * The settings screen edits the row that onCreate reads, so new settings only reach the query
     * when this activity is created again.
     */
    public void searchSetting(View view) {
        Intent intent = new Intent();
        intent.setClass(SearchActivity.this, SearchSettingActivity.class);
        startActivity(intent);
    }

    /**
     * 处理来自服务器数据,根据error值更新UI
     */
    final Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared for every outcome, so scroll paging can try again after a failure.
            isLoading = false;
            switch (msg.what) {
                // Code 0 covers a null or empty response body, and also a JSONException in
                // onPostExecute, since msg.what then keeps its default of 0.
                case 0:
                    if (pd != null)
                        pd.dismiss();

                    mPullToRefreshView.onFooterRefreshComplete();
                    Toast.makeText(SearchActivity.this, "网络异常", Toast.LENGTH_SHORT)
                            .show();
                    break;
                // Code 1 means the server returned an error value other than "0" or "-999".
                case 1:
                    if (pd != null)
                        pd.dismiss();

                    mPullToRefreshView.onFooterRefreshComplete();
                    Toast.makeText(SearchActivity.this, "加载失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                // Code 2 means the server replied with success but its data field was JSON null.
                case 2:
                    mPullToRefreshView.onFooterRefreshComplete();
                    if (pd != null) {
                        pd.dismiss();
                        Toast.makeText(SearchActivity.this, "搜索结果为空",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3: {
                    if (count > 0) {
                        // The footer and the grid's pull listener are kept only while pages
                        // remain. For example, with pagecount 3, after page 1 the footer stays;
                        // after page 3 it is removed and the listener set to null, so neither view
                        // can load further.
                        if (thispage == 0 || thispage >= pagecount) {
                            if (search_listview.getFooterViewsCount() > 0)
                                search_listview.removeFooterView(footerView);
                            mPullToRefreshView
                                    .setOnFooterRefreshListener(null);
                        } else {
                            if (search_listview.getFooterViewsCount() == 0)
                                search_listview.addFooterView(footerView);
                            mPullToRefreshView
                                    .setOnFooterRefreshListener(SearchActivity.this);
                        }
                        // A malformed entry only skips that entry. A last_solrelin text longer
                        // than 20 characters is cut to 20 plus "...", so a 25-character text
                        // becomes 23 characters.
                        for (int i = 0; i < dataja.length(); i++) {
                            try {
                                JSONObject attr = dataja.getJSONObject(i);
                                String last_solrelin = attr.getString("last_solrelin");
                                if (last_solrelin.length() > 20) {
                                    last_solrelin = last_solrelin.substring(0, 20) + "...";
                                }

                                list.add(new SearchResult(attr.getString("photo"),
                                        attr.getString("niname"), attr
                                        .getString("age") + "岁", attr
                                        .getString("height") + "cm",
                                        attr.getString("_id"), last_solrelin, attr.getString("photocount"), attr.getString("acctime_text"), attr.getInt("distance"), isNeayby));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Both adapters are notified because they share list; this also runs when
                    // count is 0, so a cleared list shows as empty.
                    listview_Adapter.notifyDataSetChanged();
                    gridview_Adapter.notifyDataSetChanged();
                    mPullToRefreshView.onFooterRefreshComplete();
                    if (pd != null) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            // 头像、照片提示每次打开只显示一次
            if (isTipShown) {
                super.handleMessage(msg);
                return;
            }
            isTipShown = true;
            udb.getReadableDatabase();
            Cursor c = udb.select();
            try {
                c.moveToPosition(0);
                // The avatar counts as missing when the photo string is "null", empty, or a fixed
                // default image address; that gives the avatar prompt. Otherwise a photo count of
                // 0 gives the photo prompt. Both dialogs can't be dismissed by Back, and their
                // confirm buttons open SettingActivity.
                JSONObject searchindex = new JSONObject(c.getString(7)).getJSONObject("searchindex");
                String avatar = searchindex.getString("photo");
                int photocount = searchindex.getInt("photocount");

                if (avatar.equals("null") || avatar.equals("") || avatar.equals("http://img.service.example/sys/nologo.jpg")) {
                    new AlertDialog.Builder(SearchActivity.this)
                            .setTitle("提示")
                            .setMessage("亲，我们要做一个有头有脸的人物，马上去上传一张头像!")
                            .setCancelable(false)
                            .setPositiveButton("确认",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialogInterface,
                                                int i) {
                                            Intent intent = new Intent();
                                            intent.setClass(SearchActivity.this,
                                                    SettingActivity.class);
                                            startActivity(intent);
                                        }

                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).show();
                } else {
                    if (photocount == 0) {
                        new AlertDialog.Builder(SearchActivity.this)
                                .setTitle("提示")
                                .setMessage("亲，有图才有真相啊，快去上传照片吧！")
                                .setCancelable(false)
                                .setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i) {
                                                Intent intent = new Intent();
                                                intent.setClass(SearchActivity.this,
                                                        SettingActivity.class);
                                                startActivity(intent);
                                            }

                                        })
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        }).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            c.close();
            udb.close();
            super.handleMessage(msg);
        }
    };

    /**
     * 执行后台搜索任务，去服务器加载搜索结果
     */
    private class SearchTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The query combines date, accesskey, param_url, order_url, a page size of 30 and page
            // thispage + 1; for example, after page 2 has loaded, page 3 is requested. A null map
            // sends an empty form body.
            String result = postData(
                    "https://api.service.example/usersearch?appid=APP_ID&key=API_KEY&pass=API_SECRET&date="
                            + date + "&version=1.0&accesskey=" + accesskey
                            + param_url + order_url + "&pagesize=30&page="
                            + (thispage + 1), null);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread: parses the reply, stores the pager fields for h, then sends
            // h a single outcome message.
            Message msg = Message.obtain();
            try {
                if (result != null && result.length() > 0) {
                    JSONObject jo = new JSONObject(result);
                    // getString throws if "data" is absent, which leaves code 0. For a JSON null
                    // value it returns "null", which selects code 2.
                    if (jo.getString("error").equals("0")) {
                        if (jo.getString("data") == null
                                || jo.getString("data").equals("null")) {
                            msg.what = 2;
                        } else {
                            dataja = jo.getJSONArray("data");
                            pagejo = jo.getJSONObject("pager");
                            thispage = pagejo.getInt("thispage");
                            count = pagejo.getInt("count");
                            pagecount = pagejo.getInt("pagecount");
                            msg.what = 3;
                        }
                    } else if (jo.getString("error").equals("-999")) {
                        if (pd != null)
                            pd.dismiss();
                        Toast.makeText(SearchActivity.this,
                                jo.getString("message"), Toast.LENGTH_SHORT)
                                .show();
                        udb.getReadableDatabase();
                        Cursor c = udb.select();
                        c.moveToPosition(0);
                        Intent intent = new Intent();
                        intent.putExtra("username", c.getString(1));
                        intent.putExtra("password", c.getString(2));
                        intent.setClass(SearchActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        c.close();
                        udb.delete();
                        udb.close();
                        return;
                    } else {
                        msg.obj = jo.optString("message");
                        msg.what = 1;
                    }
                } else {
                    msg.what = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            h.sendMessage(msg);
        }
    }

    /**
     * 执行Post方法取数据
     */
    private String postData(String url, Map<String, String> parmas) {

        // A new client is made for each call. Map entries become UTF-8 form fields. The body is
        // returned only for HTTP 200; any other status, or an I/O error, returns null, which
        // onPostExecute treats as a network failure.
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

        if (parmas != null) {
            Set<String> keys = parmas.keySet();
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                pairs.add(new BasicNameValuePair(key, parmas.get(key)));
            }
        }

        String returnConnection = null;
        try {
            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs,
                    "utf-8");
            httpPost.setEntity(p_entity);
            HttpResponse response = client.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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
     * 将数据流转换成字符串
     */
    private String convertStreamToString(InputStream is) {
        // Lines are concatenated without their line breaks, which keeps JSON parseable. The reader
        // uses the platform default charset. On a read error, the text read so far is returned,
        // and the stream is closed in every case.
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
     * Each load needs a new task because an AsyncTask instance can execute only once; the page
     * requested follows from thispage.
     */
    private void loadMoreData() {
        SearchTask myTask = new SearchTask();
        myTask.execute(100);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // For example, first item 10 with 8 visible gives index 17.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The adapter count excludes the footer, so with 30 results in rows 0 to 29 the footer is
        // row 30, and index 30 triggers the load. Once the footer is removed, the index can't
        // reach the count, so no further load starts. The load runs after a 1000 ms delay while
        // the spinner and text show.
        if (VIEW_STYLE == 0) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && lastVisibleIndex == listview_Adapter.getCount() && !isLoading) {
                isLoading = true;
                pg.setVisibility(View.VISIBLE);
                tv.setText("加载更多中...");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreData();// 载入更后数据方法
                    }
                }, 1000);
            }
        }
    }

    /**
     * Confirming closes every activity tracked by MyApplication and then ends the process.
     */
    public void openCancelDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定要退出吗？")
                .setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                MyApplication.getInstance().exit();
                                android.os.Process.killProcess(android.os.Process
                                        .myPid());
                                System.exit(0);
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press, not key repeats, opens the exit dialog, and the event is
        // consumed so the activity is not closed directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            openCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Location updates and the map manager stop while the activity is hidden; onResume
        // re-registers whichever listener is current, which may be the nearby one. The analytics
        // pause and resume calls pair with these.
        if (mLocationListener != null)
            app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
        app.mBMapMan.stop();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        if (mLocationListener != null)
            app.mBMapMan.getLocationManager().requestLocationUpdates(
                    mLocationListener);
        app.mBMapMan.start();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Grid-mode paging: fires only while case 3 keeps this listener registered, and loads the
        // next page after 2000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreData();// 载入更后数据方法
            }
        }, 2000);
    }


    @Override
    public void onLowMemory() {
        // Frees the image loader's bitmap cache when the system reports low memory.
        BitmapAjaxCallback.clearCache();
        super.onLowMemory();
    }

}
