/*
 * Lists shops near the device's position, page by page, in a ListActivity. On create it restores
 * the saved coordinates and place text, then LoadLocationTask waits on a worker thread until the
 * static currentLat is nonzero; a broadcast receiver, registered from onStart to onStop, sets that
 * value from incoming intents. The main-thread handler gets the wait's outcome as state 5 and
 * either starts a fresh first-page load or offers to retry locating. Each LoadDataThread fetches
 * one page off the main thread and posts it back as state 1, where it is appended to
 * branchUserList, which the adapter wraps. The loadTask field marks the one load whose page is
 * still wanted, and refreshes reset paging by clearing pager and setting PageIndex back to 1.
 */
package com.torveto.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.adapter.AddFav_ShopListAdapter;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Pager;
import com.torveto.service.myService;
import com.torveto.util.Global;
import com.torveto.util.Utility;
import com.torveto.util.iq_common;
import com.torveto.waterfall.GoodsWaterFall;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class searchNearList extends ListActivity implements AbsListView.OnScrollListener {


    /**
     * Tag passed to Utility.WriteLog by DataReceiver1.
     */
    private String TAG = "searchNearList";
    private final static int POPUP_DISMISS_DELAY = 4000;
    /**
     * Handler state for showing the popup, kept apart from states 1, 2 and 5 used below.
     */
    private static final int POPUP_SHOW = 4;

    private String firstnodeid = "";
    private String lon = "";
    private String lat = "";
    /**
     * Sent as the distance of every page request; it starts as the first entry of distitems.
     */
    private String distance = "2000";
    private String isSpecial = "1";

    private String keyWords = "";

    /**
     * Rows of every page loaded so far. The adapter wraps this same list object, so it is cleared
     * and appended in place and never reassigned.
     */
    List<BranchUser> branchUserList = new ArrayList<BranchUser>();
    private int qpTypeSelection = 0;
    private int distSelection = 0;
    private String valueString2 = "";
    /**
     * One-based page number that the next LoadDataThread captures when it is created.
     */
    private int PageIndex = 1;


    /**
     * Zero means no position is known yet; LoadLocationTask polls this value, and
     * getHistoryLocation and DataReceiver set it. Being static, it is shared by every instance of
     * the activity.
     */
    protected static double currentLat = 0.0;
    protected static double currentLong = 0.0;


    /**
     * Set by onScroll and compared with the last data index in onScrollStateChanged.
     */
    int lastItem = 0;
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    /**
     * Distance choices shown by showAlertDistDialogList; the chosen string is sent as is.
     */
    final String[] distitems = new String[]{"2000", "1000", "500"};
    Global global;
    ListView shoplistview;
    TextView button;
    private ViewGroup.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private ViewGroup.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    int idx = 1;
    AddFav_ShopListAdapter shopListAdapter;
    ProgressDialog m_pDialog;
    /**
     * Spinner inside the list footer, shown while a further page is loading.
     */
    private ProgressBar progressBar;


    /**
     * Header widgets for the location state; reloadBtn appears when locating fails or is cancelled
     * before rows exist.
     */
    private ProgressBar locationProgressBar;
    private TextView locationText;
    private Button reloadBtn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because the handler's toast and the exit dialog's stopService
        // use mcontext.
        mcontext = this;
        setContentView(R.layout.search_near_list);
        global = (Global) getApplicationContext();
        setView();
        // InitMore needs setView to run first, and it adds the footer before any adapter is set,
        // because on older Android addFooterView must come before setAdapter. getHistoryLocation
        // also needs locationText from setView.
        InitMore();
        getHistoryLocation();
        // Starts the first wait for a position; if the saved latitude was nonzero the task returns
        // true at once and the first page loads with the saved coordinates.
        new LoadLocationTask().execute(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the system search UI with an empty initial query, with the query selected, and
        // with this bundle as app data.
        Bundle appData = new Bundle();
        appData.putString("key", "your words");
        startSearch("", true, appData, false);
        return true;
    }

    void setView() {
        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(getString(R.string.title3));
        ImageButton title_reload = (ImageButton) this.findViewById(R.id.title_reload);
        title_reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RefreshData();
            }
        });

        shoplistview = this.getListView();
        // The row position indexes branchUserList directly. The footer was added as not
        // selectable, so its position, one past the last row, doesn't come here. This listener
        // replaces the one ListActivity installs, which is why onListItemClick stays empty.
        shoplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                BranchUser branchuser = branchUserList.get(arg2);
                Intent intent = new Intent(searchNearList.this, GoodsWaterFall.class);
                // The extras' keys, including "postion", must match what GoodsWaterFall reads.
                intent.putExtra("postion", 0);
                intent.putExtra("shopid", branchuser.shopid);
                intent.putExtra("shopname", branchuser.shopname);
                intent.putExtra("isnear", true);
                searchNearList.this.startActivity(intent);

            }
        });


        locationProgressBar = (ProgressBar) this.findViewById(R.id.ProgressBar1);
        locationProgressBar.setIndeterminate(false);
        locationText = (TextView) this.findViewById(R.id.locationstr);
        locationProgressBar.setVisibility(View.VISIBLE);


        final TextView refreshlocationBtn = (TextView) this.findViewById(R.id.refreshbtn);
        // Resets the place text and waits for a position again; with a position already known, the
        // task ends at once and page 1 reloads through handler state 5.
        refreshlocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                locationText.setText(getString(R.string.msg_location));
                new LoadLocationTask().execute(false);
            }
        });

        reloadBtn = (Button) this.findViewById(R.id.btn_reload);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same wait-and-reload path as the refresh button, for retrying after a failed or
                // cancelled wait.
                new LoadLocationTask().execute(false);
            }
        });

    }

    /**
     * Reads the last position saved in the shared preferences named by
     * iq_common.BroastServiceName. When none was saved, the "0" defaults leave currentLat at 0.0,
     * so LoadLocationTask keeps waiting for a broadcast.
     */
    void getHistoryLocation() {
        SharedPreferences settings = getSharedPreferences(iq_common.BroastServiceName, MODE_PRIVATE);
        String slat = settings.getString("lat", "0");
        String slong = settings.getString("long", "0");
        String slocationstr = settings.getString("locationStr", "");

        locationText.setText(slocationstr);

        lat = slat;
        lon = slong;
        currentLat = Double.parseDouble(lat);
        currentLong = Double.parseDouble(lon);
    }


    /**
     * This waits for a location fix before loading. LocationRefreshData below reloads at once with
     * the current lat and lon. Both return to page 1 and clear pager, so the scroll loader allows
     * the first request, and drop the load in flight, whose page is no longer wanted.
     */
    private void RefreshData() {
        pager = null;
        PageIndex = 1;
        loadTask = null;
        branchUserList.clear();
        if (shopListAdapter != null) {
            // The adapter is told right after clearing, so it doesn't keep showing rows that are
            // gone.
            shopListAdapter.notifyDataSetChanged();
        }
        list.clear();
        adapter = null;
        new LoadLocationTask().execute(false);
    }


    private void LocationRefreshData() {
        pager = null;
        PageIndex = 1;
        loadTask = null;
        branchUserList.clear();
        if (shopListAdapter != null) {
            shopListAdapter.notifyDataSetChanged();
        }
        list.clear();
        adapter = null;
        // bindData captures the PageIndex of 1 set above, so this always asks for the first page.
        bindData();
    }

    private void bindData() {
        // The task becomes loadTask before it starts, so handler case 1 accepts its page and drops
        // the page of any load it replaced.
        loadTask = new LoadDataThread();
        loadTask.execute(false);
    }

    private void InitMore() {
        // Footer row: a spinner and a "load more" text side by side, centred in an outer layout.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);


        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        progressBar.setPadding(0, 0, 15, 0);
        layout.addView(progressBar, WClayoutParams);


        button = new TextView(this);
        button.setText(getString(R.string.footer_loadmore));
        button.setTextSize(20f);
        button.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(button, FFlayoutParams);

        layout.setGravity(Gravity.CENTER);


        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.addView(layout, WClayoutParams);
        loadingLayout.setGravity(Gravity.CENTER);


        ListView list = getListView();
        list.setOnScrollListener(this);
        // Added before any adapter is set. The footer counts in the list's row count, which
        // onScroll and ListViewGotoLastLine take into account.
        list.addFooterView(loadingLayout, null, false);


        // A footer click moves to the next page and loads it, unless a page is still loading.
        // Handler case 1 shows the footer only while pages remain.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (loadTask == null) {
                    // Incremented before bindData, so the new task captures the next page number.
                    PageIndex++;
                    bindData();
                }
            }
        });
    }

    @Override
    public void onScroll(AbsListView v, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // One is taken off to get the last visible position and one more for the footer row.
        // Example: first visible 0 and 12 visible rows with 11 data rows give lastItem 10, which
        // equals branchUserList.size() - 1 and lets the next idle state load more.
        lastItem = (firstVisibleItem + visibleItemCount) - 2;
    }

    @Override
    public void onScrollStateChanged(AbsListView v, int state) {
        int itemsLastIndex = branchUserList.size() - 1;    //数据集最后一项的索引
        // Only when no page is still loading, and PageIndex goes up only while pages remain.
        if (lastItem == itemsLastIndex && state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && loadTask == null) {
            //加载更多功能的代码 
            if (pager == null || PageIndex < pager.pagecount) {
                PageIndex++;
                bindData();
                // The footer stays in its loading state until handler case 1 restores the text,
                // enables it and hides the spinner.
                button.setText(getString(R.string.alert_loading));
                button.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Reads the search settings from the launching intent and replaces the null ones among
     * keyword, special and first node id with defaults; lon, lat and distance take the extras as
     * they are.
     */
    private void getParameters() {
        Intent from = this.getIntent();
        firstnodeid = from.getStringExtra("firstnodeid");
        lon = from.getStringExtra("lon");
        lat = from.getStringExtra("lat");
        distance = from.getStringExtra("distance");

        qpTypeSelection = from.getIntExtra("qpTypeSelection", 0);
        isSpecial = from.getStringExtra("special");
        keyWords = from.getStringExtra("keyword");

        // Overwrites the distance extra, so every search made through here uses "2000".
        distance = "2000";
        // 非零时 qpTypeSelection 加1
        if (qpTypeSelection != 0)
            qpTypeSelection = qpTypeSelection + 1;


        if (keyWords == null)
            keyWords = "";
        if (isSpecial == null)
            isSpecial = "1";
        if (firstnodeid == null)
            firstnodeid = "";
    }


    /**
     * Offers the distance choices; a choice stores its index and value, then clears the list and
     * waits for a position before reloading page 1.
     */
    void showAlertDistDialogList() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.alert_title))
                .setItems(distitems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        distSelection = which;
                        distance = String.valueOf(distitems[which]).replace("", "");
                        // 重新初始数据
                        RefreshData();
                    }
                }).show();
    }


    private ArrayList<BranchUser> getData(int page) {
        // The request uses the current lat, lon and distance and the page the load was made for,
        // and it is called from LoadDataThread's worker thread.
        return BranchUser.getShopsList(iq_common.subweb, "", "", iq_common.cityid, "1", "", "", "", "", "", lat, lon, distance,
                String.valueOf(page), String.valueOf(iq_common.pageSize), "1");
    }

    /**
     * Shows both the footer text and its spinner; case 1 hides the spinner again right after
     * calling this.
     */
    private void showListViewFoot() {
        button.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the footer's contents when no page remains; the footer row itself stays in the list.
     */
    private void removeListViewFoot() {
        button.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * After any page past the first, selects the first row of the newest page. Example: pageSize
     * "10" and two pages give 20 rows plus the footer, so 21 - 11 selects position 10. The 100 ms
     * delay gives the list time to take the new count.
     */
    public void ListViewGotoLastLine() {
        if (PageIndex > 1) {
            ListView lv = getListView();
            lv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ListView myListView = getListView();
                    myListView.setSelection(myListView.getCount() - (Integer.parseInt(iq_common.pageSize) + 1));
                    String s = String.valueOf(myListView.getCount());
                }
            }, 100); // 100是延时时长 
        }
    }

    /**
     * Left empty; clicks go through the listener set in setView.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    // The newest load, until its page is in; no further page is asked for meanwhile.
    private LoadDataThread loadTask;

    /**
     * Fetches one page of nearby shops on a worker thread and hands it to the handler.
     */
    private class LoadDataThread extends AsyncTask<Boolean, Integer, ArrayList<BranchUser>> {
        // Taken on the main thread when the load is made, so the page asked for is the one
        // PageIndex named then.
        private final int page = PageIndex;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<BranchUser> result) {
            // Handler case 1 adds the rows to branchUserList on the main thread.
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", 1);
            b.putParcelableArrayList("listbranch", result);
            msg.setData(b);
            // The task itself travels as msg.obj, so case 1 can tell whether it is still the
            // current loadTask.
            msg.obj = this;
            handler.sendMessage(msg);
        }

        @Override
        protected ArrayList<BranchUser> doInBackground(Boolean... params) {
            // Runs off the main thread, using the page captured at construction rather than the
            // current PageIndex.
            return getData(page);
        }
    }


    AnimationDrawable walkAnimation;
    public boolean processBarShow = true;

    /**
     * Each call makes a new dialog and stores it in m_pDialog, so only the newest one can be
     * dismissed through that field.
     */
    public void showProcessBar(Context mcontext, String msg) {
        m_pDialog = new ProgressDialog(mcontext);
        // Set progress dialog style spinner
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Set the progress dialog message
        m_pDialog.setMessage(msg);
        // Set the progress dialog indeterminate false
        m_pDialog.setIndeterminate(false);
        // Cancelling by back decides the reload button: it is shown while no position is known or
        // list is empty, and hidden otherwise.
        m_pDialog.setCancelable(true);
        m_pDialog.show();
        m_pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                if (currentLat == 0.0 || list.size() == 0){
                    reloadBtn.setVisibility(View.VISIBLE);
                }else {
                    reloadBtn.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Waits in the background for a nonzero currentLat and reports whether one came, through
     * handler state 5.
     */
    private class LoadLocationTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {

            // times goes from 2 to 40 with a one-second sleep each, so the wait gives up with
            // false after about 39 seconds without a position.
            int times = 1;
            while (currentLat == 0.0) {
                times++;
                try {
                    if (times <= 40)
                        Thread.sleep(1000);
                    else {
                        return false;
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the loop goes on counting.
                    e.printStackTrace();
                }
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {

            // Closes the waiting dialog shown in onPreExecute before the outcome is handed on.
            m_pDialog.dismiss();
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            // Case 5 reads "locationstate" to choose between loading page 1 and asking to retry.
            b.putInt("state", 5);
            b.putBoolean("locationstate", result);

            msg.setData(b);
            handler.sendMessage(msg);
        }

        @Override
        protected void onPreExecute() {
            // The waiting dialog is up before the worker starts polling.
            showProcessBar(searchNearList.this, getString(R.string.location_waiting));
            super.onPreExecute();
        }
    }

    //获取附近店铺
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every message is read for both keys; a key a message lacks reads as 0 or false, and
            // only case 5 uses the flag.
            int state = msg.getData().getInt("state");
            boolean flag = msg.getData().getBoolean("locationstate");
            switch (state) {
                case 1:
                    // The page of a load that a refresh has since replaced is dropped, so its rows
                    // don't join the new list.
                    if (msg.obj != loadTask) {
                        break;
                    }
                    // Cleared first so the scroll listener and footer click can ask for the next
                    // page.
                    loadTask = null;
                    // The adapter wraps branchUserList itself, so each page is appended to it here
                    // and shows up through notifyDataSetChanged; it is set on the list once, which
                    // keeps the list where it was scrolled.
                    branchUserList.addAll(msg.getData().<BranchUser>getParcelableArrayList("listbranch"));
                    if (shopListAdapter == null) {
                        shopListAdapter = new AddFav_ShopListAdapter(searchNearList.this, branchUserList);
                        shoplistview.setAdapter(shopListAdapter);
                    } else {
                        shopListAdapter.notifyDataSetChanged();
                    }

                    // Each row carries the pager, so the first row's copy gives the page count.
                    // Example: pagecount 3 with PageIndex 1 keeps the footer, while PageIndex 3
                    // removes it and shows the end toast. An empty result leaves pager and the
                    // footer as they were.
                    if (branchUserList != null && branchUserList.size() > 0) {
                        pager = branchUserList.get(0).pager;
                        if (pager.pagecount > PageIndex) {
                            showListViewFoot();
                        } else {
                            removeListViewFoot();
                            Utility.showToast(mcontext, getString(R.string.alert_dataend));
                        }
                        button.setText(getString(R.string.footer_loadmore));
                        button.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                    // Closes the loading dialog that case 5 opened before the first page load.
                    m_pDialog.dismiss();

                    break;
                // Shows the network error as a long toast.
                case 2:
                    Toast.makeText(getApplicationContext(), getString(R.string.alert_NetWorkErr), Toast.LENGTH_LONG).show();
                    break;
                // Posted by DataReceiver1; a popup already showing is dismissed first, so it is
                // shown anew at the bottom.
                case POPUP_SHOW:
                    View mainWindow = mLayoutInflater.inflate(R.layout.main, null);
                    String BranchName = msg.getData().getString("branchName");
                    String BranchID = msg.getData().getString("branchID");
                    if (Popup.isShowing()) {
                        Popup.dismiss();
                    }
                    Popup.showAtLocation(mainWindow, Gravity.BOTTOM, 0, 0);
                    walkAnimation.start();

                    break;
                // A position was found: hide the retry button and load page 1 under a loading
                // dialog. Otherwise show the retry button and ask whether to try locating again.
                case 5:
                    m_pDialog.dismiss();

                    if (flag) {
                        reloadBtn.setVisibility(View.GONE);
                        showProcessBar(searchNearList.this, getString(R.string.alert_loading));
                        LocationRefreshData();
                    } else {
                        reloadBtn.setVisibility(View.VISIBLE);
                        reLocation();
                    }

                    break;

            }

        }
    };


    /**
     * Activity context set in onCreate, used by the handler's toast and by stopService on exit.
     */
    Context mcontext;
    private AddFav_ShopListAdapter adapter;
    private PopupWindow Popup;
    /**
     * Paging info from the latest accepted page; null until the first page arrives and after each
     * refresh.
     */
    private Pager pager;
    LayoutInflater mLayoutInflater;
    public Button mTitle_search_btn;


    @Override
    protected void onStart() {


        // A new receiver is made and registered on each start and unregistered in onStop, so
        // positions are only taken while the activity is visible.
        dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(iq_common.BroastServiceName);
        registerReceiver(dataReceiver, filter);
        super.onStart();
    }

    private class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the broadcast position into both the numeric and the string fields, so the
            // next page request uses it. A broadcast without "lat" sets currentLat back to 0.0,
            // and a later wait will block until another position arrives.
            String locationStr = intent.getStringExtra("data");
            currentLat = intent.getDoubleExtra("lat", 0.0);
            currentLong = intent.getDoubleExtra("long", 0.0);

            lat = String.valueOf(currentLat);
            lon = String.valueOf(currentLong);

            if (locationStr != null) {
                locationText.setText(locationStr);
            } else {
                locationText.setText(getResources().getString(R.string.str_err_location));
            }
        }
    }

    DataReceiver dataReceiver;
    DataReceiver1 dataReceiver1;


    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        unregisterReceiver(dataReceiver);
        super.onStop();
    }

    /**
     * =============================================================================================
     * =============================================================================================
     * 菜单部分
     * =============================================================================================
     * =============================================================================================
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 2 and 3 must match the cases in onOptionsItemSelected.
        int group = 0;
        int order = 0;
        menu.add(group, 2, order, R.string.downMenu3).setIcon(
                android.R.drawable.ic_menu_recent_history);
        menu.add(group, 3, order, R.string.downMenu2).setIcon(
                android.R.drawable.ic_menu_revert);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation through exitApp instead of closing the screen, and the event
        // is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /* Back键事件响应 */
            exitApp();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                RefreshData();
                break;
            case 3:
                exitApp();
                break;
        }
        return false;
    }

    /**
     * Confirming finishes with RESULT_OK and stops myService; declining closes only the dialog.
     */
    private void exitApp() {
        new AlertDialog.Builder(searchNearList.this)
                .setTitle(R.string.downTitle)
                .setIcon(R.drawable.logo)
                .setMessage(R.string.downExit)
                .setPositiveButton(R.string.downYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                searchNearList.this.setResult(RESULT_OK);
                                searchNearList.this.finish();
                                // 停止服务
                                stopService(new Intent(mcontext,
                                        myService.class));
                            }
                        })
                .setNegativeButton(R.string.downNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).show();
    }

   /**
    * Shown when the wait for a position times out; yes starts a new wait, and no dismisses the
    * progress dialog.
    */
   private void reLocation() {
        new AlertDialog.Builder(searchNearList.this)
                .setTitle(R.string.downTitle)
                .setIcon(R.drawable.logo)
                .setMessage(R.string.location_error)
                .setPositiveButton(R.string.downYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                new LoadLocationTask().execute(false);
                            }
                        })
                .setNegativeButton(R.string.downNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                m_pDialog.dismiss();
                            }
                        }).show();
    }


    /**
     * Turns a branch broadcast into a POPUP_SHOW message carrying the branch name and id, so the
     * popup is handled on the main thread.
     */
    private class DataReceiver1 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String BranchName = intent.getStringExtra("branchName");
            String BranchID = intent.getStringExtra("branchID");
            Utility.WriteLog(TAG, "Branchid" + BranchID);

            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("state", POPUP_SHOW);
            b.putBoolean("locationstate", true);
            b.putString("branchName", BranchName);
            b.putString("branchID", BranchID);


            msg.setData(b);
            handler.sendMessage(msg);
        }
    }


}
