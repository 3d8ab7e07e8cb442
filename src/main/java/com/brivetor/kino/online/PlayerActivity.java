/*
 * Full-screen TV player screen that plays network streams in a Vitamio VideoView and lets the user
 * switch channels by tapping the list, swiping vertically or pressing D-pad keys. On start it
 * posts to free.php for server hosts, ports and the current version. It then either forces an
 * update or calls loadListTv, which hands the list load to BackgroundTask. Channels live in the
 * static list, indexed by POSITION_LIST, which the list adapter, the channel-switch methods, the
 * player callbacks and LoadNewPlayList (an M3U import) all share. The public static methods depend
 * on the static views and context set in onCreate, so they work only after it has run. A
 * subscription found by the Checkout inventory sets BUY, which stops interstitial ads.
 */
package com.brivetor.kino.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

/**
 * One activity holds the views, the billing objects and the playback retry state. Its static
 * members let static entry points reach the live instance's list and views.
 */
@SuppressWarnings("ALL")
public class PlayerActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Raw screen Y of the last ACTION_DOWN on the video. The swipe thresholds in the touch
     * listener are derived from it.
     */
    int Y = 0;
    /**
     * Set once a swipe has switched channel, so later MOVE events in the same gesture don't switch
     * again and ACTION_UP doesn't toggle the list.
     */
    boolean MOVE = false;
    /**
     * True once the monthly subscription is found owned in the inventory or a purchase succeeds.
     * While it is true, startAD does nothing.
     */
    boolean BUY = false;
    /**
     * UA servers as ip/port pairs from the last free.php reply. playfunction prefixes relative
     * country "0" URLs with the entry at TEMP_UA_PORT.
     */
    ArrayList<ListIpPort> IpPort = new ArrayList<>();
    /**
     * Index into IpPort of the UA server currently tried. onError advances it on each failure and
     * wraps it back to 0 after the last one.
     */
    int TEMP_UA_PORT = 0;
    /**
     * Null until the first playfunction call acquires the lock. That null test keeps each activity
     * to a single acquire, matched by the release in onDestroy.
     */
    WifiManager.MulticastLock multicastLock;
    String TAG = "TEST_VIDEO";
    ImageView btn_settings;
    ImageView btn_zoom;
    /**
     * Static so that the static LoadNewPlayList can reset the favorite icon.
     */
    static ImageView btn_star;
    ImageView btn_banknote;
    ImageView btn_folder;
    /**
     * Static so that the static purchase method can reach the purchase flow created in onCreate.
     */
    protected static ActivityCheckout checkout;
    /**
     * Set in onCreate. Every static method here reads preferences, resources and dialogs through
     * it.
     */
    static Context context;
    private Activity activity;
    ProgressBar progressBarLoad;
    static ProgressBar progressBarLL;
    ProgressBar pb;
    LinearLayout pb_ll;
    TextView pb_tv;
    ImageView tv_image;
    RelativeLayout lv_tv;
    protected static Inventory inventory;
    /**
     * Monthly subscription SKU, set by InventoryCheckStart when the inventory loads. It stays null
     * until then or if subscriptions are unsupported.
     */
    Sku temp_sku;
    int LAST_POSSITION_NOT_FAVORITE;

    public static ListView listView;
    /**
     * Channels currently shown. loadFavoriteList replaces the object, LoadNewPlayList clears and
     * refills it, and each adapter is built on whichever object is current.
     */
    public static ArrayList<ListItems> list = new ArrayList<>();
    /**
     * True while the list shows saved favorites rather than the server list; the star button flips
     * it.
     */
    public static boolean MODE_FAVORITE = false;
    /**
     * Index into list of the playing channel. It is persisted as LAST_CHANEL and restored in
     * onCreate.
     */
    static int POSITION_LIST = 0;
    private static LinearLayout list_ll;
    static VideoView mVideoView;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // MODE_FAVORITE is static and survives from a previous instance of this activity, so it is
        // reset here to match the star-off icon.
        TEMP_UA_PORT = 0;
        MODE_FAVORITE = false;
        Vitamio.isInitialized(getApplicationContext());
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hide system ui
        setContentView(R.layout.player_activity);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // setSystemUiVisibility replaces the flags instead of adding to them, so this call is the
        // one that takes effect.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Must be assigned before any static helper below runs, because they all read the static
        // context.
        context = this;
        activity = this;
        //Clear RAM
        ClearRAM clearRAM = new ClearRAM(context);
        clearRAM.execute();
        //Get Position list
        POSITION_LIST = Global.getPrefs(context).getInt(PrefsName.LAST_CHANEL, 0);
        // Load Views
        progressBarLoad = findViewById(R.id.progressBar2);
        progressBarLL = findViewById(R.id.progressBarLL);
        pb = findViewById(R.id.pb);
        pb_ll = findViewById(R.id.pb_ll);
        pb_tv = findViewById(R.id.pb_tv);
        tv_image = findViewById(R.id.tv_image);
        lv_tv = findViewById(R.id.lv_tv);
        lv_tv.setVisibility(View.GONE);
        mVideoView = findViewById(R.id.surface_view);
        mVideoView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fon));
        listView = findViewById(R.id.list);
        list_ll = findViewById(R.id.list_ll);
        btn_settings = findViewById(R.id.btn_settings);
        btn_zoom = findViewById(R.id.btn_zoom);
        btn_star = findViewById(R.id.btn_star);
        btn_banknote = findViewById(R.id.btn_banknote);
        btn_folder = findViewById(R.id.btn_folder);
        // Billing
        checkout = getCheckout();
        // The purchase flow has to exist before purchase() uses checkout.getPurchaseFlow().
        // onDestroy destroys it.
        checkout.createPurchaseFlow(new PurchaseListener());
        inventory = checkout.loadInventory();
        // Runs asynchronously. Until the inventory loads, BUY stays false and temp_sku null, so
        // early plays can still show ads.
        inventory.whenLoaded(new InventoryCheckStart());
        // Listener
        btn_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OpenM3U.class);
                context.startActivity(intent);
            }
        });
        btn_banknote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever SKU the inventory found; this is null if it has not loaded yet.
                purchase(temp_sku);
            }
        });
        btn_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving favorite mode reloads the server list through the full version check.
                // Entering it reads the favorites stored on the device.
                if (MODE_FAVORITE) {
                    MODE_FAVORITE = false;
                    loadListTvCheckPay();
                    btn_star.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_star_off));
                } else {
                    MODE_FAVORITE = true;
                    loadFavoriteList();
                    btn_star.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_star_on));
                }
            }
        });
        btn_zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycle the video layout: 4 -> 3 -> 2 -> 4
                if (mVideoView.isPlaying()) {
                    // Only acts while playing. The saved value is also reapplied by hideTvImage
                    // each time a new stream is prepared.
                    if (Global.getPrefs(context).getInt(PrefsName.VIDEO_ZOOM, 4) == 4) {
                        mVideoView.setVideoLayout(3, 0);
                        Global.getPrefs(context).edit().putInt(PrefsName.VIDEO_ZOOM, 3).apply();
                    } else if (Global.getPrefs(context).getInt(PrefsName.VIDEO_ZOOM, 4) == 3) {
                        mVideoView.setVideoLayout(2, 0);
                        Global.getPrefs(context).edit().putInt(PrefsName.VIDEO_ZOOM, 2).apply();
                    } else if (Global.getPrefs(context).getInt(PrefsName.VIDEO_ZOOM, 4) == 2) {
                        mVideoView.setVideoLayout(4, 0);
                        Global.getPrefs(context).edit().putInt(PrefsName.VIDEO_ZOOM, 4).apply();
                    }
                }
            }
        });
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The swipe thresholds scale with where the finger went down. With Y = 300, moving
                // below raw Y 600 selects the previous channel and moving above raw Y 150 the next
                // one. A tap with no such move toggles the list.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Y = (int) event.getRawY();
                        MOVE = false;
                        // Consuming ACTION_DOWN is what makes the view receive the MOVE and UP
                        // events of the same gesture.
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!MOVE) {
                            if (list_ll.getVisibility() == View.VISIBLE) {
                                hideList(true);
                            } else {
                                showList();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: a touch starting at Y = 50 switches back once the finger passes
                        // Y 100, but switching forward would need Y below 25.
                        if ((Y * 2) < event.getRawY()) {
                            Log.d("MOVE", "M: " + Y + " Cur:" + event.getRawY());
                            if (!MOVE) {
                                back();
                            }
                            MOVE = true;
                            return true;
                        }
                        if ((Y / 2) > event.getRawY()) {
                            Log.d("MOVE", "M2: " + Y + " Cur:" + event.getRawY());
                            if (!MOVE) {
                                next();
                            }
                            MOVE = true;
                            return true;
                        }
                        return true;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the external player preference set, non-"0" channels are handed to an
                // external player app, after the position has been saved and the list redrawn.
                // Country "0" items always play here, because their relative URLs need an IpPort
                // prefix.
                if (Global.isNetworkAvailable(context)) {
                    if (Global.getPrefs(context).getBoolean(PrefsName.OPEN_IN_FX_PLAYER, false) && !list.get(position).getCountry().equals("0")) {
                        POSITION_LIST = position;
                        Global.getPrefs(context).edit().putInt(PrefsName.LAST_CHANEL, position).apply();
                        refreshListView();
                        // If the player app is missing, its store page opens through the market:
                        // scheme, falling back to the web page when no app handles that scheme.
                        if (isAppInstalled(context)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(list.get(position).getUrl()), "video/*");
                            ComponentName comp = new ComponentName("com.fug.video.player", "com.fug.video.player.VideoPlayerActivity");
                            intent.setComponent(comp);
                            activity.startActivity(intent);
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fug.video.player")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fug.video.player")));
                            }
                        }
                    } else {
                        // Playback starts before the position is stored; the overlay then covers
                        // the video until onPrepared fires.
                        playfunction(list.get(position).getUrl(), list.get(position).getCountry(), true);
                        POSITION_LIST = position;
                        Global.getPrefs(context).edit().putInt(PrefsName.LAST_CHANEL, position).apply();
                        ShowTvImage();                     // Показать картинку ТВ
                        refreshListView();
                    }
                } else {
                    showDialogNetwork();
                }
            }
        });

        // Starts the config request; the channel list loads only when that request succeeds and
        // the version is current.
        loadListTvCheckPay();
        Log.d("ID", Global.getID(context));
        /*********   Показываем рейтинг через 5 дней **********/
        if (!Global.getPrefs(context).getBoolean(PrefsName.SHOW_RATING, false)) {
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            // A stored day later in the year than today was stored last year.
            if (day < Global.getPrefs(context).getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0)) day += 365;
            if (Global.getPrefs(context).getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0) == 0) {
                Global.getPrefs(context).edit().putInt(PrefsName.PREFS_SHOW_RATING_DAY, day).apply();
            } else if (day >= Global.getPrefs(context).getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0) + 5) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(context.getResources().getString(R.string.app_name));
                alertDialog.setMessage(context.getResources().getString(R.string.raing_text));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.rating_like),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Global.getPrefs(context).edit().putBoolean(PrefsName.SHOW_RATING, true).apply();
                                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.rating_not_like),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Global.getPrefs(context).edit().putBoolean(PrefsName.SHOW_RATING, true).apply();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.rating_later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // "Later" moves the stored day forward by 5, so the prompt returns
                                // 5 days after the previous due day rather than 5 days from now.
                                Global.getPrefs(context).edit().putInt(PrefsName.PREFS_SHOW_RATING_DAY, Global.getPrefs(context).getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0) + 5).apply();
                            }
                        });
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // Button views exist only once the dialog is shown, which is why the
                        // colours are set in the show listener.
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorTextButtonDialog));
                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColor(R.color.colorTextButtonDialog));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorTextButtonDialog));
                    }
                });
                alertDialog.show();
            }
        }

        // The activity finishes when no signing certificate of the installed package digests to
        // the expected value. onCreate has already started the network and billing work by then.
        if (!checkAppSignature(context)) {
            finish();
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, so the
     * return value reports whether the external player is present.
     */
    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.fug.video.player", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Swaps in the favorites from LoadSaveFavorite, sorted by name ignoring case. clear() empties
     * the old list object, which the previous adapter still holds, before a new adapter is built
     * on the loaded one.
     */
    private void loadFavoriteList() {
        list.clear();
        list = LoadSaveFavorite.LoadList(context);
        Collections.sort(list, new Comparator<ListItems>() {
            @Override
            public int compare(ListItems item1, ListItems item2) {
                return item1.getName().compareToIgnoreCase(item2.getName());
            }
        });
        ListAdapter adapter = new ListAdapter(context, R.layout.row_grid, list);
        listView.setAdapter(adapter);
    }

    /**
     * Hides the list without changing the system UI flags and opens the settings screen with a
     * fade-in.
     */
    private void showSettings() {
        hideList(false);
        Intent intent = new Intent(context, Settings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    /**
     * Posts an empty body to BASE_URL + free.php and reads a JSON array. Every element adds a
     * ua/port_ua pair, and the first element also sets hosts, the RU base URL, version and
     * download URL in preferences. A null result means an I/O or parse failure or an empty array.
     * In that case onPostExecute neither checks the version nor loads the list.
     */
    public void loadListTvCheckPay() {
        if (Global.isNetworkAvailable(context)) {
            new AsyncTask<String, Void, String>() {
                ArrayList<ListIpPort> ports;

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected String doInBackground(String... param) {
                    HttpURLConnection httpURLConnection = null;
                    try {
                        String all_url = PrefsName.BASE_URL + "free.php";
                        URL url = new URL(all_url);
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        // The request body stays empty; only opening and closing the output stream
                        // is needed to send the POST.
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        outputStream.close();
                        InputStream inputStream = httpURLConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        String line = "";
                        String response = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            response += line;
                        }
                        bufferedReader.close();
                        inputStream.close();
                        Log.e("RESP", response + "");

                        JSONArray jArray = new JSONArray(response);
                        ArrayList<ListIpPort> loaded = new ArrayList<>();
                        String free = null;
                        // IpPort is replaced on the main thread, in onPostExecute, and only once the
                        // whole reply has parsed, so a bad reply keeps the previous server list.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject oneObject = jArray.getJSONObject(i);
                            loaded.add(new ListIpPort(oneObject.getString("ua"), oneObject.getString("port_ua")));
                            if (i == 0) {
                                Global.getPrefs(context).edit().putString(PrefsName.HOST_UA, "http://" + oneObject.getString("ua") + ":" + oneObject.getString("port_ua")).apply();
                                Global.getPrefs(context).edit().putString(PrefsName.HOST_RU, "http://" + oneObject.getString("ru") + ":" + oneObject.getString("port_ru")).apply();
                                Global.getPrefs(context).edit().putString(PrefsName.BASE_URL_RU, oneObject.getString("ru_url")).apply();
                                // Only whether free ends up non-null matters to onPostExecute, not
                                // its value.
                                free = oneObject.getString("free");
                                // VERSION is written before doInBackground returns, so the default
                                // "10000" in onPostExecute applies only if the reply lacks it, and
                                // then getString would have already thrown.
                                Global.getPrefs(context).edit().putString(PrefsName.VERSION, oneObject.getString("version")).commit();
                                Global.getPrefs(context).edit().putString(PrefsName.DOWNLOAD_URL, oneObject.getString("download_url")).commit();
                            }
                        }
                        ports = loaded;
                        return free;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        if (httpURLConnection != null)
                            httpURLConnection.disconnect();
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(String result) {
                    // ports is null when the request or parse failed, and IpPort then keeps its
                    // earlier contents.
                    if (ports != null) IpPort = ports;
                    if (result != null) {
                        PackageInfo pInfo = null;
                        try {
                            pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (pInfo != null) {
                            String version = pInfo.versionName;
                            int verCode = pInfo.versionCode;
                            Log.e("VERSION", version + " " + verCode);
                            // Example: stored version "57" with installed versionCode 56 shows the
                            // update dialog and hides the loading bar. Equal or lower versions go
                            // on to loadListTv.
                            int current = Integer.parseInt(Global.getPrefs(context).getString(PrefsName.VERSION, "10000"));
                            if (current > verCode) {
                                Log.e("VERSION", "Нужно обновдение");
                                progressBarLL.setVisibility(View.GONE);
                                showDialog();
                            } else {
                                loadListTv();
                            }
                        }
                    }
                }
            }.execute();
        } else {
            showDialogNetwork();
        }
    }

    //Диалог версия приложения
    private void showDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle("Внимание!")
                .setMessage("Эта версия приложения устарела! Перейти на сайт для загрузки новой версии приложения?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.getPrefs(context).getString(PrefsName.DOWNLOAD_URL, "http://downloads.example")));
                        startActivity(browserIntent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (Build.VERSION.SDK_INT >= 21) {
                            finishAndRemoveTask();
                        } else {
                            finish();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Slides the channel list in from the right and gives it focus, so D-pad keys move through the
     * items.
     */
    public static void showList() {
        list_ll.startAnimation(AnimationHelper.inFromRightAnimation());
        list_ll.setVisibility(View.VISIBLE);
        listView.requestFocus();
    }

    /**
     * Hides the list first and then plays the slide-out animation on it. When hide_buttons is true
     * it re-hides the navigation bar, which replaces the layout-fullscreen flag set in onCreate.
     */
    private void hideList(boolean hide_buttons) {
        list_ll.setVisibility(View.INVISIBLE);
        list_ll.startAnimation(AnimationHelper.outToRightAnimation());
        if (hide_buttons) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Redraws the rows and sets the channel picture for POSITION_LIST. A non-null image_num other
     * than "0" is resolved by ImageHelper. Otherwise a non-empty image URL other than "0" is
     * loaded by Picasso at 200x200, and everything else shows the default drawable.
     */
    private void refreshListView(){
        if (listView.getAdapter() != null) {
            ListAdapter listAdapter = (ListAdapter) listView.getAdapter();
            listAdapter.notifyDataSetChanged();
            // Both operands of & are evaluated. Calling equals on the literal keeps a null
            // image_num from throwing.
            if (listAdapter.getItem(POSITION_LIST).image_num != null & !"0".equals(listAdapter.getItem(POSITION_LIST).image_num)) {
                tv_image.setImageDrawable(ImageHelper.getImageFromNum(context, listAdapter.getItem(POSITION_LIST).image_num));
            } else if (listAdapter.getItem(POSITION_LIST).image != null) {
                if (!"".equals(listAdapter.getItem(POSITION_LIST).image) & !"0".equals(listAdapter.getItem(POSITION_LIST).image)){
                    Picasso.with(context).load(listAdapter.getItem(POSITION_LIST).image).error(R.drawable.image_def).resize(200, 200).centerInside().into(tv_image);
                } else {
                    tv_image.setImageDrawable(context.getResources().getDrawable(R.drawable.image_def));
                }
            } else {
                tv_image.setImageDrawable(context.getResources().getDrawable(R.drawable.image_def));
            }
        }
    }

    /**
     * Detaches the old adapter so stale rows disappear, then passes the list load and the progress
     * bar to BackgroundTask.
     */
    public static void loadListTv() {
        if (Global.isNetworkAvailable(context)) {
            if (listView.getAdapter() != null) listView.setAdapter(null);
            BackgroundTask backgroundTask = new BackgroundTask(context, progressBarLL);
            backgroundTask.execute("xdfGrrTyyMHGsd");
        } else {
            showDialogNetwork();
        }
    }

    /**
     * Static so that static methods can report a missing connection. It shows a modal dialog whose
     * only action is dismiss.
     */
    private static void showDialogNetwork() {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.buy_dialog_title))
                .setMessage(context.getResources().getString(R.string.dialog_message_no_connection))
                .setPositiveButton(context.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Digests each signing certificate with SHA (the SHA-1 alias) and encodes it with
     * Base64.DEFAULT, which appends a newline. That is why the compared constant ends in \n. The
     * first match returns true. No match, or any exception such as a missing algorithm, returns
     * false.
     */
    public static boolean checkAppSignature(Context context) {
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                signature.toByteArray();

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                //compare signatures
                if ("CZKoao9g0hYiJrDP7hDxkYinZl0=\n".equals(currentSignature)) {
                    return true;
                }

            }
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
        return false;
    }

    /**
     * Imports an M3U file into the list and leaves favorite mode. Example: "#EXTINF:-1,Sport"
     * followed by "/live/1" adds an item named Sport with no logo and URL "/live/1". Its country
     * is "0", so playfunction later prefixes it with a UA server.
     */
    public static void LoadNewPlayList(String path) {
        MODE_FAVORITE = false;
        btn_star.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_star_off));
        list.clear();
        File file = new File(path);
        String name = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(file.getAbsolutePath()))) {
            String line;
            String image = null;
            while ((line = reader.readLine()) != null) {
                if (line.contains("#EXTINF:")) {
                    if (line.contains("tvg-name=\"")) {
                        // 10 is the length of the tvg-name=" prefix. If the closing quote is
                        // missing, the name runs to the end of the line.
                        String name1 = line.substring(line.indexOf("tvg-name=\"") + 10, line.length());
                        Log.e("NAME", name1);
                        name = name1.split("\"")[0];
                    } else {
                        // Without a tvg-name attribute, the title is the text after the last comma
                        // of the #EXTINF line.
                        name = line.substring(line.lastIndexOf(",") + 1, line.length());
                    }
                    if (line.contains("tvg-logo=\"")) {
                        // 10 is also the length of the tvg-logo=" prefix. An #EXTINF line without
                        // the attribute clears the logo carried over from the previous entry.
                        String image1 = line.substring(line.indexOf("tvg-logo=\"") + 10, line.length());
                        Log.e("IMAGE", image1);
                        image = image1.split("\"")[0];
                    } else {
                        image = null;
                    }
                }
                // Every line after the first named entry that is neither blank nor a # directive
                // becomes a channel, and each one reuses the last name and logo.
                // Items get country "0", so relative URLs are prefixed with a UA server.
                if (!line.trim().startsWith("#") & !line.trim().isEmpty() & !name.equals("")) {
                    list.add(new ListItems(name, image, line, "0","-1"));
                }
            }
        } catch (IOException e) {

        }
        // An IOException is swallowed, so whatever lines were read before it are still sorted and
        // shown. POSITION_LIST is left unchanged.
        Collections.sort(list, new Comparator<ListItems>() {
            @Override
            public int compare(ListItems item1, ListItems item2) {
                return item1.getName().compareToIgnoreCase(item2.getName());
            }
        });
        ListAdapter adapter = new ListAdapter(context, R.layout.row_grid, list);
        listView.setAdapter(adapter);
        if (list.size() > 0) {
            listView.setSelection(0);
        }
    }

    /**
     * Resolves a relative path against the current server, then (re)starts the VideoView on it.
     * The result arrives later through onPrepared, onError or onCompletion. showAds is true only
     * for user-driven switches, so retries from onError and onCompletion don't load ads.
     */
    public void playfunction(String path, String country, boolean showAds) {
        // Video URL

        if ("".equals(path)) {
            // Tell the user to provide a media file URL.
            Toast.makeText(context, "Please edit VideoViewDemo "
                            + "Activity, and set path" + " variable to your media file URL/path", Toast.LENGTH_LONG)
                    .show();
        } else {
            if (!path.contains("://")) {
                if (country.equals("0")) {
                    if (IpPort.size() > TEMP_UA_PORT) {
                        path = "http://" + IpPort.get(TEMP_UA_PORT).getIp() + ":" + IpPort.get(TEMP_UA_PORT).getPort() + path;
                    }
                    Log.d("PATH", path);
                } else if (country.equals("1")) {
                    // Country "1" paths are prefixed with HOST_RU from the first free.php element.
                    // Other country values are used as given.
                    path = Global.getPrefs(context).getString(PrefsName.HOST_RU, null) + path;
                }
            }

            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null && multicastLock == null) {
                    // The first play acquires one multicast lock, which is released in onDestroy.
                    // Devices without Wi-Fi or without the permission only log the error.
                    WifiManager.MulticastLock lock = wifi.createMulticastLock("mylock");
                    lock.acquire();
                    multicastLock = lock;
                }
            } catch (UnsupportedOperationException e) {
                Log.e("Error", e.toString());
            } catch (SecurityException e) {
                Log.e("Error", e.toString());
            }

            // Set video quality
            mVideoView.setBufferSize(64);
            mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_LOW);
            mVideoView.setVideoPath(path);
            // This activity is registered as the listener on every call. Each callback reads
            // POSITION_LIST rather than the path passed here.
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.start();
            if (showAds) startAD();
        }
    }

    /**
     * Runs when a stream is prepared. It removes the video background so frames show, slides the
     * overlay out, applies the saved zoom layout and hides the spinner.
     */
    private void hideTvImage() {
        mVideoView.setBackgroundDrawable(null);
        lv_tv.setVisibility(View.INVISIBLE);
        lv_tv.startAnimation(AnimationHelper.outToTopAnimation());
        // Restores the normal overlay background, so one that onError had switched to the error
        // image starts clean on the next switch.
        lv_tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tv_image_back));
        mVideoView.setVideoLayout(Global.getPrefs(context).getInt(PrefsName.VIDEO_ZOOM, 4), 0);
        progressBarLoad.setVisibility(View.GONE);
    }

    /**
     * Covers the video with the channel overlay and a spinner until onPrepared or onError replaces
     * it.
     */
    private void ShowTvImage() {
        lv_tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tv_image_back));
        lv_tv.startAnimation(AnimationHelper.inFromTopAnimation());
        lv_tv.setVisibility(View.VISIBLE);
        progressBarLoad.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError called");

        // Country "0" channels step through the UA servers. Example with 3 servers: failures move
        // the index 0 to 1 to 2, and the failure at 2 shows the error overlay and resets the index
        // to 0. Country "1" channels show the error and re-run the config and list load.
        if (list.size() > POSITION_LIST) {
            if (list.get(POSITION_LIST).getCountry().equals("0")) {
                // Проверяем все порты UA
                if (TEMP_UA_PORT < IpPort.size() - 1) {
                    // The next attempt uses the same list item, now prefixed with the next server.
                    TEMP_UA_PORT++;
                    playfunction(list.get(POSITION_LIST).getUrl(), list.get(POSITION_LIST).getCountry(), false);
                } else {
                    TEMP_UA_PORT = 0;
                    mVideoView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fon));
                    lv_tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tv_image_back_error));
                    progressBarLoad.setVisibility(View.GONE);
                }
            } else if (list.get(POSITION_LIST).getCountry().equals("1")) {
                mVideoView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fon));
                lv_tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tv_image_back_error));
                progressBarLoad.setVisibility(View.GONE);
                loadListTvCheckPay();
            }
        }
        // The error is handled here, so the player does not also report completion, which would
        // replay the failed stream.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared called");
        hideTvImage();
    }

    /**
     * Half a second after a stream ends, the current channel is played again, provided the index
     * is still within the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion called");
        final Handler han = new Handler();
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (list.size() > POSITION_LIST) {
                    playfunction(list.get(POSITION_LIST).getUrl(), list.get(POSITION_LIST).getCountry(), false);
                    han.removeCallbacks(this);
                }
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
    }

    @Override
    protected void onDestroy() {
        // Pairs with createPurchaseFlow in onCreate.
        if (checkout != null) {
            checkout.destroyPurchaseFlow();
        }
        // Releases the lock taken in the first playfunction call, if one was taken.
        if (multicastLock != null) multicastLock.release();
        super.onDestroy();
    }

    /**
     * BACK, left and right, up, and menu/unknown keys map to back press, channel switching,
     * settings and the list toggle. DPAD_DOWN is matched so that it does nothing. Every key
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("keyCode", String.valueOf(keyCode));
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            next();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            back();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            showSettings();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            if (list_ll.getVisibility() == View.VISIBLE) {
                hideList(true);
            } else {
                showList();
            }

        }
        return false;
    }

    /**
     * Plays the following channel, wrapping to index 0 after the last. Example: with 5 items at
     * position 4 it plays item 0. The new position is then saved, the list redrawn and scrolled to
     * it, and the overlay shown.
     */
    private void next() {
        if (list.size() > 0) {
            if (POSITION_LIST + 1 < list.size()) {
                playfunction(list.get(POSITION_LIST + 1).getUrl(), list.get(POSITION_LIST + 1).getCountry(), true);
                POSITION_LIST++;
            } else {
                playfunction(list.get(0).getUrl(), list.get(0).getCountry(), true);
                POSITION_LIST = 0;
            }
            Global.getPrefs(context).edit().putInt(PrefsName.LAST_CHANEL, POSITION_LIST).apply();
            refreshListView();
            listView.setSelection(POSITION_LIST);
            ShowTvImage();                     // Показать картинку ТВ
        }
    }

    /**
     * Plays the previous channel, wrapping from index 0 to the last item. Example: with 5 items at
     * position 0 it plays item 4. Saving, redrawing and the overlay follow as in next().
     */
    private void back() {
        if (list.size() > 0) {
            if (POSITION_LIST - 1 >= 0 & list.size() > POSITION_LIST - 1) {
                playfunction(list.get(POSITION_LIST - 1).getUrl(), list.get(POSITION_LIST - 1).getCountry(), true);
                POSITION_LIST--;
            } else {
                playfunction(list.get(list.size() - 1).getUrl(), list.get(list.size() - 1).getCountry(), true);
                POSITION_LIST = list.size() - 1;
            }
            Global.getPrefs(context).edit().putInt(PrefsName.LAST_CHANEL, POSITION_LIST).apply();
            refreshListView();
            listView.setSelection(POSITION_LIST);
            ShowTvImage();                     // Показать картинку ТВ
        }
    }

    /**
     * Marks the user as paying after a successful purchase. An ITEM_ALREADY_OWNED error is dropped
     * without a message, so BUY then depends on the inventory check.
     */
    private class PurchaseListener extends BaseRequestListener<Purchase> {
        @Override
        public void onSuccess(Purchase purchase) {
            onPurchased();
        }

        private void onPurchased() {
            Toast.makeText(context, R.string.msg_thank_you_for_purchase, Toast.LENGTH_SHORT).show();
            BUY = true;
            Log.e("Purchase", "true");
        }

        @Override
        public void onError(int response, Exception e) {
            if (response != ResponseCodes.ITEM_ALREADY_OWNED) {
                super.onError(response, e);
                Log.e("Purchase", " 2 - " + e.toString());
            }
        }
    }

    /**
     * Shared error logging for billing requests; subclasses supply onSuccess.
     */
    private abstract class BaseRequestListener<R> implements RequestListener<R> {

        @Override
        public void onError(int response, Exception e) {
            Log.e("Purchase", " 1 - " + e.toString());
        }
    }

    /**
     * Each call builds a new interstitial and shows it as soon as it loads. Nothing happens while
     * BUY is true.
     */
    private void startAD() {
        if (!BUY) {
            //Inter AD
            final InterstitialAd mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
            AdRequest adRequestInter = new AdRequest.Builder().build();

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }
                @Override
                public void onAdClosed() {
                }
            });
            mInterstitialAd.loadAd(adRequestInter);

        }
    }

    /*************  BILLING ***********/
    private class InventoryCheckStart implements Inventory.Listener {
        @Override
        public void onLoaded(Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.SUBSCRIPTION);
            if (product.supported) {
                for (Sku sku : product.getSkus()) {
                    if (sku.id.equals(PrefsName.BUY_1_MONTH)) {
                        temp_sku = sku;
                        if (product.isPurchased(sku)) {
                            Log.e("Purchase", sku.title + " - купленно state:" + product.getPurchases().get(0).state);
                            BUY = true;
                        } else {
                            Log.e("Purchase", sku.title + " - не купленно");
                            BUY = false;
                        }
                    }
                }
            } else {
                Log.e("Purchase", "Продажа не поддерживается");
            }
        }
    }

    /**
     * whenReady defers the request until billing is connected. The result reaches PurchaseListener
     * through the purchase flow created in onCreate.
     */
    private static void purchase(final Sku sku) {
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.purchase(sku, null, checkout.getPurchaseFlow());
            }
        });
    }
}
