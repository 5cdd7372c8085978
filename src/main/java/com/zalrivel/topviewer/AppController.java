/*
 * Application subclass that sets up crash reporting, debug inspection, the local Realm database,
 * cookie handling and preferences in onCreate. After that it acts as a process-wide hub reached
 * through getInstance. It caches comic, teaser, theme and episode lists built elsewhere: setters
 * rebuild the per-weekday, per-category and subscription lists, getters map integer keys to those
 * lists, and favour updates change the shared item objects in place. It also holds live activity
 * and listener references, lazily built analytics trackers and network clients, and
 * preference-backed rules for coin confirmation, charge events, refused notices and the device id.
 * getInstance returns null until onCreate has passed database setup, so no other code may reach it
 * before then.
 */
package com.zalrivel.topviewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.model.EventItem;
import com.zalrivel.topviewer.model.TeaserItem;
import com.zalrivel.topviewer.model.ThemeItem;
import com.zalrivel.topviewer.model.UserData;
import com.zalrivel.topviewer.util.LruBitmapCache;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.uphyca.stetho_realm.RealmInspectorModulesProvider;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONObject;

/**
 * ACRA settings declared on the class: reports use the configured mail target and the user is
 * asked through a dialog. initAcra repeats these settings in code.
 */
@ReportsCrashes(formKey = "", mailTo = "crash-reports@mail.example",   mode = ReportingInteractionMode.DIALOG)
public class AppController extends MultiDexApplication {

    /**
     * Default tag for Volley requests, used when addToRequestQueue gets no tag or an empty one.
     */
    public static final String TAG = AppController.class.getSimpleName();
    private Thread.UncaughtExceptionHandler _defaultUEH;
    /**
     * Handler that schedules a relaunch of SplashActivity and then kills the process. It only
     * takes effect once it is installed as a thread's or the default uncaught-exception handler.
     */
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {

            Intent restartIntent = new Intent(getApplicationContext(), SplashActivity.class);
            // One-shot PendingIntent with request code 10000. FLAG_ONE_SHOT lets it be sent once,
            // and the alarm below delivers it.
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 10000, restartIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP takes a time measured since boot and may wake the device.
            // The alarm is held by the system service, so it outlives the process kill below.
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, intent);
            // Starts a separate thread that prepares a Looper and loops on it, so the process has
            // a running message loop off the crashing thread during the wait.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Looper.loop();
                }
            }.start();
            // Waits four seconds before teardown. The finally block runs even if the sleep is
            // interrupted, so the process is killed in both cases.
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finally {
                // killProcess ends this process; System.exit(10) is a second attempt with exit
                // status 10.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }

            _defaultUEH.uncaughtException(thread, throwable);
        }
    };

    /**
     * Timer and task for the background-detection delay. Each start call replaces both fields, so
     * stop must come before another start; otherwise the earlier Timer can no longer be cancelled
     * from here.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Set to true by the timer task once the delay passes without stopActivityTransitionTimer, and
     * reset to false by that method. It is written from the Timer's own thread.
     */
    public boolean wasInBackground;
    /**
     * Delay in milliseconds after which a pending start counts as the app having gone to the
     * background.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Call when an activity pauses. If no stop arrives within 2000 ms, the task marks the app as
     * backgrounded and stores lockscreen_is_first_time=false. Example: pause at t=0 and resume at
     * t=1500 cancels the task; resume at t=2500 finds wasInBackground already true.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInBackground = true;

                // Runs on the Timer thread, so commit writes synchronously there and not on the
                // main thread.
                SharedPreferences pref = AppController.getInstance().getSharedPreferences();
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("lockscreen_is_first_time", false);
                edit.commit();
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Call when an activity resumes. It cancels both the pending task and its Timer thread; the
     * null checks cover a resume that comes before any start. wasInBackground is cleared here, so
     * callers that need its value must read it before calling.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        this.wasInBackground = false;
    }


    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        /**
         * APP_TRACKER is built from a property id string; GLOBAL_TRACKER and ECOMMERCE_TRACKER
         * load their settings from XML resources.
         */
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Cache of trackers by name, filled on first request. It is only touched inside the
     * synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Builds a tracker the first time each name is asked for, caches it and turns on
     * advertising-id collection. Later calls return the same instance. Any name other than
     * APP_TRACKER or GLOBAL_TRACKER gets the ecommerce resource.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if(trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-1");
            }
            else if(trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);
            t.enableAdvertisingIdCollection(true);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Initialises Realm with a named database file and makes it the default configuration. It must
     * run before any Realm.getDefaultInstance call elsewhere, which is why onCreate calls it
     * early.
     */
    private void DB_initailize() {
        Realm.init(this);
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("toptoon_db6")
                .build();

        try {
            Log.d("test", "get default configuration");
            Realm.setDefaultConfiguration(realmConfiguration);
            // Opening and closing an instance makes Realm compare the stored schema with the
            // current model classes. A difference raises RealmMigrationNeededException.
            Realm.getDefaultInstance().close();
        }
        catch (RealmMigrationNeededException ex) {
            try {
                Log.d("test", "delete & new configuration");
                // On a schema mismatch the database file is deleted and recreated on the next
                // open, so all locally stored records are lost rather than migrated. A failure
                // here is rethrown and aborts onCreate.
                Realm.deleteRealm(realmConfiguration);
                Realm.setDefaultConfiguration(realmConfiguration);
            }
            catch (Exception e) {
                Log.d("test", "realm exception");
                throw e;
            }
        }

    }

    /**
     * Set once in onCreate from the SDK level and read by isLollipopOver and isMarshamallowOver.
     */
    private boolean _is_lollipop_over = false;
    private boolean _is_marshamallow_over = false;
    /**
     * Header name that addSessionCookies writes.
     */
    private static final String COOKIE_KEY = "Cookie";

    @Override
	public void onCreate() {
		// Order matters here. Crash reporting and inspection come first, then the database, and
		// only after that is mInstance set, so getInstance returns null to anything that runs
		// earlier in this method.
		super.onCreate();

        // Registers Crashlytics for this process through Fabric.
        Fabric.with(this, new Crashlytics());
        // Stetho provides dumpapp and the web inspector; the Realm provider lets the inspector
        // browse Realm databases.
        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(RealmInspectorModulesProvider.builder(this).build())
                        .build());

        DB_initailize();

        mInstance = this;

        _model_name = android.os.Build.MODEL;
        _sdk_version = android.os.Build.VERSION.SDK_INT;
        // Example: on API 23 both flags become true; on API 21 only the Lollipop flag does.
        if(Build.VERSION_CODES.LOLLIPOP <= _sdk_version) {
            _is_lollipop_over = true;
        }

        if (Build.VERSION_CODES.M <= _sdk_version) {
            _is_marshamallow_over = true;
        }
        // Exact package names, compared ignoring case, select the store variant. Any other name is
        // treated as the Google package.
        String package_name = getApplicationContext().getPackageName();
        if(package_name.equalsIgnoreCase("com.zalrivel.topviewer.google")) {
            _package_type = Globals.PackageType.GOOGLE_PACKAGE;
        }
        else if(package_name.equalsIgnoreCase("com.zalrivel.topviewer.tstore")) {
            _package_type = Globals.PackageType.TSTORE_PACKAGE;
        }
        else if(package_name.equalsIgnoreCase("com.zalrivel.topviewer.taiwan")) {
            _package_type = Globals.PackageType.TAIWAN_PACKAGE;
        }
        else if(package_name.equalsIgnoreCase("com.zalrivel.topviewer.japan")) {
            _package_type = Globals.PackageType.JAPAN_PACKAGE;
        }
        else {
            _package_type = Globals.PackageType.GOOGLE_PACKAGE;
        }

        // If the lookup fails, _version_name stays null and getVersionName reports "unknown".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            _version_name = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both branches install a java.net.CookieManager as the process-wide default handler;
        // before Lollipop the WebView CookieSyncManager is also created and started.
        // addSessionCookies and printHeaders cast the default handler back to CookieManager and
        // depend on this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        }
        else {
            //CookieSyncManager 초기화를 한다. CookieSyncManger를 사용하면 CookieManager가 자동적 쿠키를 동기화시킵니다.
            CookieSyncManager.createInstance(this);
            //CookieManger 초기화
            CookieManager cookieManager = new CookieManager();
            //그리고 그 매니저가 쿠키를 가져오도록 한다.
            CookieHandler.setDefault(cookieManager);
            //그리고 sync 시작
            CookieSyncManager.getInstance().startSync();
        }

        // Preferences file named after the package. Every preference read and write in this class
        // goes through this object, so getSharedPreferences returns null until this line runs.
        _prefs = getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);

        // Refused notice ids are stored as one string joined with slashes, and empty pieces are
        // skipped. So "12//5" gives {"12","5"}, and a missing key (default "") gives an empty set.
        String refused_notice_indices = _prefs.getString("refused_notice2", "");
        String[] indice = refused_notice_indices.split("/");
        _refused_notice_indices = new HashSet<String>();
        for(int nIndex=0; nIndex < indice.length; ++nIndex) {
            String str = indice[nIndex];
            if(0 < str.length()) {
                _refused_notice_indices.add(str);
            }
        }

        // Reflection overwrites ViewConfiguration's cached sHasPermanentMenuKey with false, so the
        // framework behaves as if the device had no hardware menu key. Any failure is caught and
        // only printed.
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            // Ignore
            ex.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Only delegates. MultiDexApplication's attachBaseContext installs the secondary dex
        // files, so this super call must stay.
        super.attachBaseContext(base);
    }

    /**
     * Configures ACRA in code with a mail target, dialog mode and dialog texts from resources,
     * initialises it, then disables the error reporter right away.
     */
    void initAcra() {
        try
        {
            {
                final ACRAConfiguration acraConfig = ACRA.getNewDefaultConfig(this);
                acraConfig.setMailTo("crash-reports@mail.example");
                acraConfig.setResDialogTitle(R.string.crash_report_title);
                acraConfig.setResDialogText(R.string.crash_report_content);
                ACRA.setConfig(acraConfig);
                acraConfig.setMode(ReportingInteractionMode.DIALOG);
            }
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }

        ACRA.init(this);
        ACRA.getErrorReporter().setEnabled(false);
    }


    /**
     * Device model from Build, captured in onCreate; null before then.
     */
    private String _model_name;
    public String getModelName() {
        return _model_name;
    }

    /**
     * SDK level captured in onCreate; 0 before then.
     */
    private int _sdk_version;
    public int getSdkVersion() {
        return _sdk_version;
	}
	
	/**
	 * Assigned in onCreate. The application object lives as long as the process, so this reference
	 * does too.
	 */
	private static AppController mInstance;
    /**
     * Static tracker shared by all callers. It is created on first use with advertising-id
     * collection on and automatic exception reporting off.
     */
    private static Tracker _tracker_for_common;
    synchronized Tracker getTrackerForCommon() {
        if (_tracker_for_common == null) {
            _tracker_for_common = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-1");
            _tracker_for_common.enableAdvertisingIdCollection(true);
            _tracker_for_common.enableExceptionReporting(false);
        }
        return _tracker_for_common;
    }

    private static Tracker _tracker_for_package;
    /**
     * Per-store tracker, created only for the Google and T store package types. For any other type
     * it returns null on every call and caches nothing, so callers must handle null.
     */
    synchronized Tracker getTrackerForPackage() {
        if (_tracker_for_package == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            if(Globals.PackageType.GOOGLE_PACKAGE == _package_type) {
                _tracker_for_package = analytics.newTracker("UA-XXXXXXXX-2");
            }
            else  if(Globals.PackageType.TSTORE_PACKAGE == _package_type) {
                _tracker_for_package = analytics.newTracker("UA-XXXXXXXX-3");
            }
            else {
                return null;
            }

            _tracker_for_package.enableAdvertisingIdCollection(true);
            _tracker_for_package.enableExceptionReporting(false);
        }
        return _tracker_for_package;
    }

	/**
	 * Synchronized only around the read; returns null until onCreate has assigned mInstance.
	 */
	public static synchronized AppController getInstance() {
		return mInstance;
	}
	
	/**
	 * Process-wide logged-in user, public and static. isNeedCoinConfirm and isNeedChargeEvent read
	 * this field directly, not through getLoginUser, so it must already exist when they run.
	 */
	public static UserData _login_user;
	/**
	 * Lazily creates an empty UserData, so this getter never returns null.
	 */
	public static synchronized UserData getLoginUser() {
		if(_login_user == null) {
			_login_user = new UserData();
		}
		return _login_user;
	}
	
	public static AsyncHttpClient _httpclient;
	/**
	 * One shared AsyncHttpClient for the process, created on first use under the class lock.
	 */
	public static synchronized AsyncHttpClient getHttpClient() {
		if(_httpclient == null) {
			_httpclient = new AsyncHttpClient();
		}
		return _httpclient;
	}

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * Volley queue created on the first call, with this application as the context, and reused
     * afterwards.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called only for its side effect: it makes mRequestQueue non-null before the ImageLoader
        // is built from the field. The loader and its LruBitmapCache are then reused.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    /**
     * Flag that callers set to turn API logging on or off; this class only stores it.
     */
    private boolean _is_send_log = false;
    public void setSendApiLogUsed(boolean is_used) { _is_send_log = is_used; }
    public boolean IsSendApiLog() {
        return _is_send_log;
    }

    /**
     * A null or empty tag falls back to TAG. Tags let cancelAll on the queue drop groups of
     * requests together.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * cancelAll(Object) drops queued requests whose tag equals the argument, here this application
     * object. Before the queue exists there is nothing to cancel.
     */
    public void cancelPendingRequests() {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
        }
    }
	
	private ConnectivityManager connectivity;
    private NetworkInfo wifiNetInfo;
    private NetworkInfo mobileNetInfo;
    
    /**
     * Queries Wi-Fi and mobile network info on every call and keeps them in fields. Returns true
     * when either exists and reports available; other network types are not checked.
     */
    public boolean isNetworkAvailable() {
    	connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((wifiNetInfo != null && wifiNetInfo.isAvailable()) || (mobileNetInfo != null && mobileNetInfo.isAvailable()));
	}

    private String _version_name;
    /**
     * Never null: returns "unknown" when the package info lookup in onCreate failed.
     */
    public String getVersionName()
    {
        return _version_name == null ? "unknown" : _version_name;
    }

    /**
     * Plain flags set and read by other screens; nothing in this class acts on them.
     */
    private boolean _is_auto_login = false;
    public void setAutoLogin(boolean flag) { _is_auto_login = flag; }
    public boolean isAutoLogin() { return _is_auto_login; }

    private boolean _teaser_timer_run = false;
    public void set_teaser_timer_run(boolean flag) { _teaser_timer_run = flag; }
    public boolean is_teaser_timer_run() { return _teaser_timer_run; }

    /**
     * Preferences opened in onCreate; null before then.
     */
    private SharedPreferences _prefs;
    public SharedPreferences getSharedPreferences() { return _prefs; }

    /**
     * Callbacks for login, event, registration and user-info changes. Only one listener is held at
     * a time, and setting a new one replaces the old one.
     */
    public interface LoginStateChangeListener {
        void onLoginChanged();
        void onEvent(int type, String link, String image, String keyword);
        void onRegistrationSuccessed();
        void onUserInfoChanged();
    }
    /**
     * Single billing callback, stored by setBillingListener and returned by getBillingListener.
     * This class never invokes it itself.
     */
    public interface BillingListener {
        void onBillingFinished(boolean is_coin_updated);
    }

    private LoginStateChangeListener _login_listener = null;
    private BillingListener _billing_listener;
    public void setOnLoginStateChangeListener(final LoginStateChangeListener listener) { _login_listener = listener; }
    /**
     * Fires onLoginChanged only while a base activity is also registered; the other notify methods
     * need only the listener.
     */
    public void notifyLoginStateChanged() {
        if(_login_listener != null && _current_base_activity != null) {
            _login_listener.onLoginChanged();
        }
    }
    public void notifyUserInfoChanged() {
        if(_login_listener != null) {
            _login_listener.onUserInfoChanged();
        }
    }

    public void notifyEvent(int type, String link, String image, String keyword) {
        if(_login_listener != null) {
            _login_listener.onEvent(type, link, image, keyword);
        }
    }

    public void notifyRegistrationSuccessed() {
        if(_login_listener != null) {
            _login_listener.onRegistrationSuccessed();
        }
    }

    /**
     * Event data shared between screens. It starts as an empty EventItem, though setEventItem
     * accepts null.
     */
    private EventItem _event_item = new EventItem();
    public EventItem getEventItem() { return _event_item; }
    public void setEventItem(final EventItem item) { _event_item = item; }

    /**
     * Teaser lists returned by getTeaserItems. Their setters keep the caller's list object, unlike
     * the comic setters, which copy into their existing lists.
     */
    private ArrayList<TeaserItem> _teaser_completion_items = new ArrayList<TeaserItem>();
    private ArrayList<TeaserItem> _teaser_preopen_items = new ArrayList<TeaserItem>();
    private ArrayList<TeaserItem> _teaser_publication_items = new ArrayList<TeaserItem>();
    private ArrayList<TeaserItem> _teaser_popular_items = new ArrayList<TeaserItem>();

    /**
     * Null becomes a fresh empty list, so getTeaserItems never returns null for a known type. The
     * caller's list is stored by reference, so the caller's later changes, and removeAllItems
     * clearing it, affect that same object.
     */
    public void set_teaser_completion_items(final ArrayList<TeaserItem> items) {
        if(items == null) {
            _teaser_completion_items = new ArrayList<TeaserItem>();
        }
        else {
            _teaser_completion_items = items;
        }
    }

    public void set_teaser_preopen_items(final ArrayList<TeaserItem> items) {
        if(items == null) {
            _teaser_preopen_items = new ArrayList<TeaserItem>();
        }
        else {
            _teaser_preopen_items = items;
        }
    }

    public void set_teaser_publication_items(final ArrayList<TeaserItem> items) {
        if(items == null) {
            _teaser_publication_items = new ArrayList<TeaserItem>();
        }
        else {
            _teaser_publication_items = items;
        }
    }

    public void set_teaser_popular_items(final ArrayList<TeaserItem> items) {
        if(items == null) {
            _teaser_popular_items = new ArrayList<TeaserItem>();
        }
        else {
            _teaser_popular_items = items;
        }
    }

    /**
     * Type 9 returns the completion list, 8 pre-open, 3 publication and 7 popular; any other code
     * returns null.
     */
    public ArrayList<TeaserItem> getTeaserItems(int type) {
        if(9 == type) {
            return _teaser_completion_items;
        }
        else if(8 == type) {
            return _teaser_preopen_items;
        }
        else if(3 == type) {
            return _teaser_publication_items;
        }
        else if(7 == type) {
            return _teaser_popular_items;
        }
        return null;
    }

    /**
     * Clears every cached comic, teaser, theme and subscription list in place, so references
     * handed out earlier become empty. _week_today_items, the episode vector, the current episode
     * and the event item are left unchanged.
     */
    public void removeAllItems() {
        _teaser_completion_items.clear();
        _teaser_preopen_items.clear();
        _teaser_popular_items.clear();
        _teaser_publication_items.clear();

        _home_theme_items.clear();

        _webtoon_items.clear();
        _monday_items.clear();
        _tuesday_items.clear();
        _wednesday_items.clear();
        _thursday_items.clear();
        _friday_items.clear();
        _saturday_items.clear();
        _sunday_items.clear();

        _completion_items.clear();
        _ranking_all_items.clear();
        _ranking_rommance_items.clear();
        _ranking_drama_items.clear();
        _ranking_fantagy_items.clear();
        _ranking_omnibus_items.clear();
        _ranking_action_items.clear();
        _ranking_comic_items.clear();
        _ranking_horror_items.clear();
        _ranking_bl_items.clear();

        _free_wait_items.clear();
        _free_complete_items.clear();

        _publication_all_items.clear();
        _publication_category_rommance_items.clear();
        _publication_category_drama_items.clear();
        _publication_category_fantagy_items.clear();
        _publication_category_omnibus_items.clear();
        _publication_category_action_items.clear();
        _publication_category_comics_items.clear();
        _publication_category_horror_items.clear();
        _publication_category_bl_items.clear();

        _subscription_category_all_items.clear();
        _subscription_category_webtoon_items.clear();
        _subscription_category_drama_items.clear();
        _subscription_category_action_items.clear();
        _subscription_category_comic_items.clear();
        _subscription_category_martial_arts_items.clear();
        _subscription_category_sports_items.clear();
    }

    /**
     * Filled by copying in setHomeThemeITems; the getter returns the live list.
     */
    private ArrayList<ThemeItem> _home_theme_items = new ArrayList<ThemeItem>();
    public ArrayList<ThemeItem> getHomeThemeItems() {
        return _home_theme_items;
    }
    /**
     * Linear search by idx. Returns null for an empty list or when no theme matches.
     */
    public ThemeItem getSelThemeItems(int idx) {

        if(_home_theme_items == null || Globals.DATA_COUNT_NONE == _home_theme_items.size()) {
            return null;
        }
        for(ThemeItem item : _home_theme_items) {
            if(item.getIdx() == idx){
                return item;
            }
        }
        return null;
    }
    /**
     * Copies into the existing list, so references returned earlier see the new contents; null
     * leaves the list empty.
     */
    public void setHomeThemeITems(final ArrayList<ThemeItem> items) {
        _home_theme_items.clear();
        if(items != null) {
            _home_theme_items.addAll(items);
        }
    }

    // 요일/오늘의 웹툰
    private ArrayList<ComicItem> _webtoon_items = new ArrayList<ComicItem>();// 전체웹툰
    /**
     * The today list is filled separately by setWeeklyTodayItems and is not derived from the
     * per-day lists.
     */
    private ArrayList<ComicItem> _week_today_items = new ArrayList<ComicItem>();// 오늘웹툰
    private ArrayList<ComicItem> _monday_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _tuesday_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _wednesday_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _thursday_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _friday_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _saturday_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _sunday_items = new ArrayList<ComicItem>();
    /**
     * Maps a Globals weekday constant to its list. WEEKDAY_TODAY gives the separately set today
     * list; any other value returns null.
     */
    public ArrayList<ComicItem> getWeekdayItems(int weekday) {

        if(Globals.WEEKDAY_MONDAY == weekday) {
            return _monday_items;
        }
        else if(Globals.WEEKDAY_TUESDAY == weekday) {
            return _tuesday_items;
        }
        else if(Globals.WEEKDAY_WEDNESDAY == weekday) {
            return _wednesday_items;
        }
        else if(Globals.WEEKDAY_THURSDAY == weekday) {
            return _thursday_items;
        }
        else if(Globals.WEEKDAY_FRIDAY == weekday) {
            return _friday_items;
        }
        else if(Globals.WEEKDAY_SATURDAY == weekday) {
            return _saturday_items;
        }
        else if(Globals.WEEKDAY_SUNDAY == weekday) {
            return _sunday_items;
        }
        else if(Globals.WEEKDAY_TODAY == weekday) { // 오늘요일 웹툰
            return _week_today_items;
        }
        return null;
    }

    private ArrayList<ComicItem> _completion_items = new ArrayList<ComicItem>();
    /**
     * Replaces the contents in place and keeps the same list object; null empties it. Duplicates
     * in the input are kept.
     */
    public void setCompletionItems(final ArrayList<ComicItem> items){
        _completion_items.clear();
        if(items != null) {
            _completion_items.addAll(items);
        }
    }
    public ArrayList<ComicItem> getCompletionItems() {
        return _completion_items;
    }

    /**
     * Publication lists: one all list plus one list per category flag, all holding the same
     * ComicItem objects.
     */
    private ArrayList<ComicItem> _publication_all_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _publication_category_rommance_items = new ArrayList<ComicItem>();//로맨스
    private ArrayList<ComicItem> _publication_category_drama_items = new ArrayList<ComicItem>();//드라마
    private ArrayList<ComicItem> _publication_category_fantagy_items = new ArrayList<ComicItem>();//판타지
    private ArrayList<ComicItem> _publication_category_omnibus_items = new ArrayList<ComicItem>();//옴니버스
    private ArrayList<ComicItem> _publication_category_action_items = new ArrayList<ComicItem>();//액션무협
    private ArrayList<ComicItem> _publication_category_comics_items = new ArrayList<ComicItem>();//코믹
    private ArrayList<ComicItem> _publication_category_horror_items = new ArrayList<ComicItem>();//공포
    private ArrayList<ComicItem> _publication_category_bl_items = new ArrayList<ComicItem>();//BL

    /**
     * Subscription lists returned by getSubscriptionItems and rebuilt by setSubScriptionItems.
     */
    private ArrayList<ComicItem> _subscription_category_all_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _subscription_category_webtoon_items = new ArrayList<ComicItem>();//웹툰
    private ArrayList<ComicItem> _subscription_category_drama_items = new ArrayList<ComicItem>();//드라마
    private ArrayList<ComicItem> _subscription_category_action_items = new ArrayList<ComicItem>();//액션
    private ArrayList<ComicItem> _subscription_category_comic_items = new ArrayList<ComicItem>();//코믹
    private ArrayList<ComicItem> _subscription_category_martial_arts_items = new ArrayList<ComicItem>();//무협
    private ArrayList<ComicItem> _subscription_category_sports_items = new ArrayList<ComicItem>();//스포츠

    /**
     * Clears the all list and every category list. Each item is then added to the all list and to
     * every category list whose flag isCategory accepts, skipping ids already present, so one item
     * can sit in several lists. Example: an item that passes isCategory(1) and isCategory(16) goes
     * into all, romance and action; a later item with the same id in any letter case is dropped
     * everywhere.
     */
    public void setPublicationItems(final ArrayList<ComicItem> items) {
        _publication_all_items.clear();
        _publication_category_rommance_items.clear();
        _publication_category_drama_items.clear();
        _publication_category_fantagy_items.clear();
        _publication_category_omnibus_items.clear();
        _publication_category_action_items.clear();
        _publication_category_comics_items.clear();
        _publication_category_horror_items.clear();
        _publication_category_bl_items.clear();
        if(items != null) {
            for(ComicItem item : items) {
                addComicItemByUnique(_publication_all_items, item);

                if(item.isCategory(1)) {
                    addComicItemByUnique(_publication_category_rommance_items, item);
                }
                if(item.isCategory(2)) {
                    addComicItemByUnique(_publication_category_drama_items, item);
                }
                if(item.isCategory(4)) {
                    addComicItemByUnique(_publication_category_fantagy_items, item);
                }
                if(item.isCategory(8)) {
                    addComicItemByUnique(_publication_category_omnibus_items, item);
                }
                if(item.isCategory(16)) {
                    addComicItemByUnique(_publication_category_action_items, item);
                }
                if(item.isCategory(32)) {
                    addComicItemByUnique(_publication_category_comics_items, item);
                }
                if(item.isCategory(64)) {
                    addComicItemByUnique(_publication_category_horror_items, item);
                }
                if(item.isCategory(128)) {
                    addComicItemByUnique(_publication_category_bl_items, item);
                }
            }
        }
    }
    /**
     * Keys are the flag values used by setPublicationItems, with 0 for the all list. Values that
     * have no list, such as 3, return null.
     */
    public ArrayList<ComicItem> getPublicationCategoryItems(int subGroup) {
        if(0 == subGroup) {
            return _publication_all_items;
        }
        else if(1 == subGroup) {
            return _publication_category_rommance_items;
        }
        else if(2 == subGroup) {
            return _publication_category_drama_items;
        }
        else if(4 == subGroup) {
            return _publication_category_fantagy_items;
        }
        else if(8 == subGroup) {
            return _publication_category_omnibus_items;
        }
        else if(16 == subGroup) {
            return _publication_category_action_items;
        }
        else if(32 == subGroup) {
            return _publication_category_comics_items;
        }
        else if(64 == subGroup) {
            return _publication_category_horror_items;
        }
        else if(128 == subGroup) {
            return _publication_category_bl_items;
        }
        return null;
    }

    /**
     * Key 1 here means non-publication items, not the romance flag; keys 256 and 512 exist only
     * here. Keys 4, 8, 64 and 128 have no subscription list and return null.
     */
    public ArrayList<ComicItem> getSubscriptionItems(int subGroup) {
        if(0 == subGroup) {
            return _subscription_category_all_items;
        }
        else if(1 == subGroup) {
            return _subscription_category_webtoon_items;
        }
        else if(2 == subGroup) {
            return _subscription_category_drama_items;
        }
        else if(16 == subGroup) {
            return _subscription_category_action_items;
        }
        else if(32 == subGroup) {
            return _subscription_category_comic_items;
        }
        else if(256 == subGroup) {
            return _subscription_category_martial_arts_items;
        }
        else if(512 == subGroup) {
            return _subscription_category_sports_items;
        }
        return null;
    }
    /**
     * Returns the live publication all list, the same object as getPublicationCategoryItems(0).
     */
    public ArrayList<ComicItem> getComicsItems() {
        return _publication_all_items;
    }
    /**
     * Copies every input item into _webtoon_items, duplicates included. Each item is then filed
     * into the day list whose Globals constant equals getComic_weekly, skipping ids already in
     * that day. An item whose weekly value matches no day constant stays only in the all list.
     */
    public void setWebtoonItems(final ArrayList<ComicItem> items) {
        _webtoon_items.clear();
        _monday_items.clear();
        _tuesday_items.clear();
        _wednesday_items.clear();
        _thursday_items.clear();
        _friday_items.clear();
        _saturday_items.clear();
        _sunday_items.clear();
        if(items != null) {
            _webtoon_items.addAll(items);

            for(ComicItem item : _webtoon_items) {
                int week_day = item.getComic_weekly();
                if(Globals.WEEKDAY_MONDAY == week_day) {
                    addComicItemByUnique(_monday_items, item);
                }
                if(Globals.WEEKDAY_TUESDAY == week_day) {
                    addComicItemByUnique(_tuesday_items, item);
                }
                if(Globals.WEEKDAY_WEDNESDAY == week_day) {
                    addComicItemByUnique(_wednesday_items, item);
                }
                if(Globals.WEEKDAY_THURSDAY == week_day) {
                    addComicItemByUnique(_thursday_items, item);
                }
                if(Globals.WEEKDAY_FRIDAY == week_day) {
                    addComicItemByUnique(_friday_items, item);
                }
                if(Globals.WEEKDAY_SATURDAY == week_day) {
                    addComicItemByUnique(_saturday_items, item);
                }
                if(Globals.WEEKDAY_SUNDAY== week_day) {
                    addComicItemByUnique(_sunday_items, item);
                }
            }
        }
    }


    /**
     * The list must not be null, because the loop reads it without a check. Non-publication items
     * go only to the webtoon list, publication items go to each matching category list, and every
     * id enters the all list once.
     */
    public void setSubScriptionItems(final ArrayList<ComicItem> items) {
        _subscription_category_all_items.clear();
        _subscription_category_webtoon_items.clear();
        _subscription_category_drama_items.clear();
        _subscription_category_action_items.clear();
        _subscription_category_comic_items.clear();
        _subscription_category_martial_arts_items.clear();
        _subscription_category_sports_items.clear();

        for(ComicItem comicItem : items) {
            addComicItemByUnique(_subscription_category_all_items, comicItem);

            if(comicItem.isPublication() == false) {
                addComicItemByUnique(_subscription_category_webtoon_items, comicItem);
            }
            else
            {
                if(comicItem.isCategory(2)) {
                    addComicItemByUnique(_subscription_category_drama_items, comicItem);
                }
                if(comicItem.isCategory(16)) {
                    addComicItemByUnique(_subscription_category_action_items, comicItem);
                }
                if(comicItem.isCategory(32)) {
                    addComicItemByUnique(_subscription_category_comic_items, comicItem);
                }
                if(comicItem.isCategory(256)) {
                    addComicItemByUnique(_subscription_category_martial_arts_items, comicItem);
                }
                if(comicItem.isCategory(512)) {
                    addComicItemByUnique(_subscription_category_sports_items, comicItem);
                }
            }
        }
    }
    /**
     * Replaces today's list in place; null empties it.
     */
    public void setWeeklyTodayItems(ArrayList<ComicItem> items){
        _week_today_items.clear();
        if(items != null){
            _week_today_items.addAll(items);
        }
    }

    /**
     * Appends the item unless the list already holds one whose id matches ignoring case. Each
     * check is linear, so a full rebuild is quadratic in list size. Example: with "AB1" present,
     * "ab1" is rejected. A null list or item is ignored.
     */
    private void addComicItemByUnique(ArrayList<ComicItem> items, ComicItem item) {
        if(items == null || item == null) {
            return;
        }

        for(ComicItem one_item : items) {
            if(one_item.getComic_id().equalsIgnoreCase(item.getComic_id())) {
                return ;
            }
        }

        items.add(item);
    }

    // 베스트 랭킹
    private ArrayList<ComicItem> _ranking_all_items = new ArrayList<ComicItem>();
    private ArrayList<ComicItem> _ranking_rommance_items = new ArrayList<ComicItem>();//로맨스
    private ArrayList<ComicItem> _ranking_drama_items = new ArrayList<ComicItem>();//드라마
    private ArrayList<ComicItem> _ranking_fantagy_items = new ArrayList<ComicItem>();//판타지
    private ArrayList<ComicItem> _ranking_omnibus_items = new ArrayList<ComicItem>();//옴니버스
    private ArrayList<ComicItem> _ranking_action_items = new ArrayList<ComicItem>();//액션무협
    private ArrayList<ComicItem> _ranking_comic_items = new ArrayList<ComicItem>();//코믹
    private ArrayList<ComicItem> _ranking_horror_items = new ArrayList<ComicItem>();//공포
    private ArrayList<ComicItem> _ranking_bl_items = new ArrayList<ComicItem>();//BL
    /**
     * Same rebuild as setPublicationItems with the same flag values, applied to the ranking lists.
     */
    public void setRankingItems(final ArrayList<ComicItem> items) {
        _ranking_all_items.clear();
        _ranking_rommance_items.clear();
        _ranking_drama_items.clear();
        _ranking_fantagy_items.clear();
        _ranking_omnibus_items.clear();
        _ranking_action_items.clear();
        _ranking_comic_items.clear();
        _ranking_horror_items.clear();
        _ranking_bl_items.clear();
        if(items != null) {
            for(ComicItem item : items) {
                addComicItemByUnique(_ranking_all_items, item);

                if(item.isCategory(1)) {
                    addComicItemByUnique(_ranking_rommance_items, item);
                }
                if(item.isCategory(2)) {
                    addComicItemByUnique(_ranking_drama_items, item);
                }
                if(item.isCategory(4)) {
                    addComicItemByUnique(_ranking_fantagy_items, item);
                }
                if(item.isCategory(8)) {
                    addComicItemByUnique(_ranking_omnibus_items, item);
                }
                if(item.isCategory(16)) {
                    addComicItemByUnique(_ranking_action_items, item);
                }
                if(item.isCategory(32)) {
                    addComicItemByUnique(_ranking_comic_items, item);
                }
                if(item.isCategory(64)) {
                    addComicItemByUnique(_ranking_horror_items, item);
                }
                if(item.isCategory(128)) {
                    addComicItemByUnique(_ranking_bl_items, item);
                }
            }
        }
    }
    /**
     * Key 0 returns the all list and keys 1 through 128 return their flag lists; anything else
     * returns null.
     */
    public ArrayList<ComicItem> getRankingCategoryItems(int categoryKey) {
        if(0 == categoryKey) {
            return _ranking_all_items;
        }
        else if(1 == categoryKey) {
            return _ranking_rommance_items;
        }
        else if(2 == categoryKey) {
            return _ranking_drama_items;
        }
        else if(4 == categoryKey) {
            return _ranking_fantagy_items;
        }
        else if(8 == categoryKey) {
            return _ranking_omnibus_items;
        }
        else if(16 == categoryKey) {
            return _ranking_action_items;
        }
        else if(32 == categoryKey) {
            return _ranking_comic_items;
        }
        else if(64 == categoryKey) {
            return _ranking_horror_items;
        }
        else if(128 == categoryKey) {
            return _ranking_bl_items;
        }
        return null;
    }

    // 무료웹툰
    private ArrayList<ComicItem> _free_wait_items = new ArrayList<ComicItem>(); // 연재중
    /**
     * Category 1 returns _free_wait_items, 2 returns _free_complete_items, and anything else
     * returns null.
     */
    public ArrayList<ComicItem> getFreeComicItems(int category) {
        if(1 == category) {
            return _free_wait_items;
        }
        else if(2 == category) {
            return _free_complete_items;
        }
        return null;
    }


    /**
     * Copies in place; null empties the list.
     */
    public void setFreeWaitItems(final ArrayList<ComicItem> items) {
        _free_wait_items.clear();
        if(items != null) {
            _free_wait_items.addAll(items);
        }
    }

    private ArrayList<ComicItem> _free_complete_items = new ArrayList<ComicItem>();// 완결
    /**
     * Fills _free_complete_items in place; null empties it.
     */
    public void setFreeFullItems(final ArrayList<ComicItem> items) {
        _free_complete_items.clear();
        if(items != null) {
            _free_complete_items.addAll(items);
        }
    }

    // 에피소드 리스트
    private Vector<EpisodeItem> _current_episode_items = new Vector<EpisodeItem>();
    /**
     * Selected episode, or null for none. getPreviousEpisode and getNextEpisode work from its
     * position in _current_episode_items.
     */
    private EpisodeItem _current_episode = null;
    /**
     * Copies into the existing vector. _current_episode is not touched, so it may refer to an item
     * no longer in the list.
     */
    public void setCurrentEpisodeItems(final Vector<EpisodeItem> items) {
        _current_episode_items.clear();
        if(items != null) {
            _current_episode_items.addAll(items);
        }
    }
    public Vector<EpisodeItem> getCurrentEpisodeItems() {
        return _current_episode_items;
    }
    public void setCurrentEpisode(final EpisodeItem one) {
        _current_episode = one;
    }
    /**
     * Looks the id up in the current vector; an unknown or empty id sets the current episode to
     * null.
     */
    public void setCurrentEpisode(final String episodeId) {
        _current_episode = findEpisodeItem(episodeId);
    }
    /**
     * Matches EpisodeId ignoring case and returns the first match, or null.
     */
    public EpisodeItem findEpisodeItem(final String episodeId) {
        if(episodeId == null || Globals.STRING_LENGTH_EMPTY == episodeId.length()) {
            return null;
        }
        if(_current_episode_items == null) {
            return null;
        }
        for(EpisodeItem item : _current_episode_items) {
            if(item.EpisodeId.equalsIgnoreCase(episodeId)){
                return item;
            }
        }
        return null;
    }
    public EpisodeItem getCurrentEpisode() {
        return _current_episode;
    }
    /**
     * First element of the vector, or null when it is empty.
     */
    public EpisodeItem getFirstEpisode() {
        if(Globals.DATA_COUNT_NONE == _current_episode_items.size()) {
            return null;
        }
        return _current_episode_items.firstElement();
    }
    /**
     * The position comes from indexOf, which uses equals. Example: current at index 3 gives index
     * 2; current at index 0 gives null. If the current episode is not in the vector, indexOf
     * returns -1 and the result is null.
     */
    public EpisodeItem getPreviousEpisode() {

        if(_current_episode == null || Globals.DATA_COUNT_NONE == _current_episode_items.size()) {
            return null;
        }
        EpisodeItem item = null;
        int cur = _current_episode_items.indexOf(_current_episode);
        int need_position = cur - 1;
        if(0 <= need_position) {
            item = _current_episode_items.get(need_position);
        }
        return item;
    }

    /**
     * Example: with five items and the current one at index 4, index 5 is out of range and null is
     * returned. If the current episode is not in the vector, indexOf gives -1, so this returns the
     * first element.
     */
    public EpisodeItem getNextEpisode() {
        if(_current_episode == null || Globals.DATA_COUNT_NONE == _current_episode_items.size()) {
            return null;
        }

        EpisodeItem item = null;
        int cur = _current_episode_items.indexOf(_current_episode);
        int need_position = cur + 1;
        if(need_position < _current_episode_items.size()) {
            item = _current_episode_items.get(need_position);
        }
        return item;
    }

    //만화 선택하기
    public ComicItem findComicItem(final String comic_key) {
        // Searches the lists in a fixed order: all webtoons, completion, publication, free
        // completed, free waiting, ranking. The first list with a case-insensitive id match wins.
        // Subscription lists are not searched here.
        ComicItem comicItem = findComicItem(_webtoon_items, comic_key);

        if(comicItem == null) {
            comicItem = findComicItem(_completion_items, comic_key);
        }
        if(comicItem == null) {
            comicItem = findComicItem(_publication_all_items, comic_key);
        }
        if(comicItem == null) {
            comicItem = findComicItem(_free_complete_items, comic_key);
        }
        if(comicItem == null) {
            comicItem = findComicItem(_free_wait_items, comic_key);
        }

        if(comicItem == null) {
            comicItem = findComicItem(_ranking_all_items, comic_key);
        }
        return comicItem;
    }


    /**
     * Searches only the subscription all list.
     */
    public ComicItem findComicItemFromSubscription(final String comic_key) {
        return findComicItem(_subscription_category_all_items, comic_key);
    }

    /**
     * Linear scan that returns the first case-insensitive id match, or null. items must not be
     * null.
     */
    private ComicItem findComicItem(final ArrayList<ComicItem> items, final String comic_key) {
        ComicItem comicItem = null;

        for(ComicItem item : items) {
            if(item.getComic_id().equalsIgnoreCase(comic_key)) {
                comicItem = item;
                break;
            }
        }
        return comicItem;
    }

    /**
     * Updates the teasers that point at the comic in all four teaser lists.
     */
    public void setFavorTeaserItems(final String comic_key, boolean is_favor) {
        setFavorTeaserItems(_teaser_popular_items, comic_key, is_favor);
        setFavorTeaserItems(_teaser_preopen_items, comic_key, is_favor);
        setFavorTeaserItems(_teaser_completion_items, comic_key, is_favor);
        setFavorTeaserItems(_teaser_publication_items, comic_key, is_favor);
    }

    /**
     * Category and weekday lists hold the same objects as the all lists, so updating the first
     * match in each all list also updates those views. The subscription comic list is updated here
     * too; setFavorSubscription handles the subscription all list.
     */
    public void setFavorComicItems(final String comic_key, boolean is_favor) {
        setFavorTeaserItems(comic_key, is_favor);

        setFavorComicItems(_webtoon_items, comic_key, is_favor);
        setFavorComicItems(_week_today_items, comic_key, is_favor);

        setFavorComicItems(_completion_items, comic_key, is_favor);
        setFavorComicItems(_publication_all_items, comic_key, is_favor);
        setFavorComicItems(_ranking_all_items, comic_key, is_favor);
        setFavorComicItems(_free_complete_items, comic_key, is_favor);
        setFavorComicItems(_free_wait_items, comic_key, is_favor);

        setFavorComicItems(_subscription_category_comic_items, comic_key, is_favor);
    }

    public void setFavorSubscription(final String comic_key, boolean is_favor) {
        setFavorComicItems(_subscription_category_all_items, comic_key, is_favor);
    }

    /**
     * Only non-event teasers are checked, by comparing the link URL with the comic key ignoring
     * case. Only the first match in each list changes.
     */
    private void setFavorTeaserItems(final ArrayList<TeaserItem> items, final String comic_key
            , boolean is_favor) {
        if(items == null) {
            return;
        }
        for(TeaserItem item : items) {
            if(item.isEvent() == false) {
                if(item.getLink_url().equalsIgnoreCase(comic_key))
                {
                    item.setFavor(is_favor);
                    break;
                }
            }
        }
    }

    /**
     * Sets the flag on the first item with a matching id, then stops; later duplicates in the same
     * list are left unchanged.
     */
    private void setFavorComicItems(final ArrayList<ComicItem> items, final String comic_key
            , boolean is_favor) {
        if(items == null) {
            return;
        }
        for(ComicItem item : items) {
            if(item.getComic_id().equalsIgnoreCase(comic_key))
            {
                item.setFavor(is_favor);
                break;
            }
        }
    }

    /**
     * Refused notice ids as strings. Loaded in onCreate and written back to the refused_notice2
     * preference by addRefusedNotice.
     */
    private Set<String> _refused_notice_indices;

    /**
     * 604800 seconds is seven days (7 × 24 × 3600).
     */
    private static final long COIN_CONFIRM_HIDE_IN_SECONDS = 604800L;
    /**
     * Returns true for logged-out users. For a logged-in user, a stored hide flag suppresses the
     * confirmation until more than seven days have passed since the stored time; then both keys
     * are removed and true is returned. Example: hidden at second 1,000,000; at 1,604,800 the
     * difference equals the limit, so false; at 1,604,801 the keys are cleared and true.
     */
    public boolean isNeedCoinConfirm() {
        if(_login_user.isLogin() == false) {
            return true;
        }
        boolean is_hide = _prefs.getBoolean("coin_confirm_hide", false);
        if(is_hide == true) {
            // Wall-clock seconds. If the device clock moves back, the difference shrinks and the
            // hide lasts longer.
            long current_seconds = System.currentTimeMillis() / 1000L;

            long check_seconds = _prefs.getLong("coin_confirm_hide_seconds", 0);
            if((current_seconds - check_seconds) > COIN_CONFIRM_HIDE_IN_SECONDS) {
                SharedPreferences.Editor editor = _prefs.edit();
                editor.remove("coin_confirm_hide");
                editor.remove("coin_confirm_hide_seconds");
                editor.commit();
            }
            else {
                return false;
            }
        }
        return true;
    }

    private static final long CHARGE_EVENT_IN_SECONDS = 604800L;
    /**
     * Same seven-day rule as isNeedCoinConfirm, using the charge_event keys written by
     * chargeEventCompleted.
     */
    public boolean isNeedChargeEvent() {
        if(_login_user.isLogin() == false) {
            return true;
        }
        boolean is_shown = _prefs.getBoolean("charge_event_shown", false);
        if(is_shown == true) {
            long current_seconds = System.currentTimeMillis() / 1000L;

            long check_seconds = _prefs.getLong("charge_event_seconds", 0);
            if((current_seconds - check_seconds) > CHARGE_EVENT_IN_SECONDS) {
                SharedPreferences.Editor editor = _prefs.edit();
                editor.remove("charge_event_shown");
                editor.remove("charge_event_seconds");
                editor.commit();
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the charge event as shown at the current second, so isNeedChargeEvent returns false
     * for a logged-in user for the next seven days.
     */
    public void chargeEventCompleted()
    {
        long currentSeconds = System.currentTimeMillis() / 1000L;

        SharedPreferences.Editor editor = _prefs.edit();
        editor.putBoolean("charge_event_shown", true);
        editor.putLong("charge_event_seconds", currentSeconds);
        editor.commit();
    }

    /**
     * Defaults to the Google package and is set in onCreate from the package name.
     */
    private Globals.PackageType _package_type = Globals.PackageType.GOOGLE_PACKAGE;
    public Globals.PackageType getPackageType() {
        return _package_type;
    }

    public boolean isLollipopOver() {
        return _is_lollipop_over;
    }

    public boolean isMarshamallowOver() {
        return _is_marshamallow_over;
    }

    /**
     * Adds every cookie of the default cookie store to the Cookie header of a Volley request.
     **/
    public final void addSessionCookies(Map<String, String> headers) {
        // Relies on onCreate having installed a java.net.CookieManager as the default handler; the
        // cast fails if another handler has been set since.
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        if (cookies != null) {

            // Each cookie is placed in front of any Cookie header value already present, joined
            // with "; ". Example: empty headers and cookies a=1 then b=2 give "b=2; a=1"; a header
            // that already held c=3 ends as "b=2; a=1; c=3".
            for (HttpCookie cookie: cookies) {
                StringBuilder cookie_header_value = new StringBuilder();
                cookie_header_value.append(cookie.toString());
                if (headers.containsKey(COOKIE_KEY)) {
                    cookie_header_value.append("; ");
                    cookie_header_value.append(headers.get(COOKIE_KEY));
                }
                headers.put(COOKIE_KEY, cookie_header_value.toString());
            }
        }
    }

    /**
     * Held until replaced; this class never clears it itself.
     */
    private MainActivity _main_activity = null;
    public MainActivity getMainActivity() { return _main_activity; }
    public void setMainActivity(MainActivity activity) { _main_activity = activity; }

    private BaseActivity _current_base_activity = null;
    public void setCurrentBaseActivity(BaseActivity activity) {
        _current_base_activity = activity;
    }
    /**
     * Falls back to the main activity when no base activity is set, so the result can be the main
     * activity or null.
     */
    public BaseActivity getCurrentBaseActivity() {
        return _current_base_activity != null ? _current_base_activity : _main_activity;
    }


    /**
     * Adds the notice id once, then rewrites the whole preference from the set, in HashSet
     * iteration order rather than insertion order. Example: {"12"} plus idx 7 is saved as "12/7"
     * or "7/12", and onCreate reads either back into the same set. A null notice, or a set not yet
     * loaded, does nothing.
     */
    public void addRefusedNotice(BannerItem notice) { // 배너아이템을 추가
        if(_refused_notice_indices == null || notice == null) {
            return;
        }
        String str_index = Integer.toString(notice.getIdx());
        if(_refused_notice_indices.contains(str_index) == false) {
            _refused_notice_indices.add(str_index);

            StringBuilder builder = new StringBuilder();
            for (String str : _refused_notice_indices) {
                if(0 < builder.length()) {
                    builder.append("/");
                }
                builder.append(str);
            }
            String str_indice = builder.toString();

            SharedPreferences.Editor editor = _prefs.edit();
            editor.putString("refused_notice2", str_indice);
            editor.commit();
        }
    }

    /**
     * Checks only the in-memory set; returns false for a null notice or before onCreate has loaded
     * the set.
     */
    public boolean isRefusedNotice(BannerItem notice) { // 등록된 배너아이템을 찾기
        if(_refused_notice_indices == null || notice == null) {
            return false;
        }
        String str_index = Integer.toString(notice.getIdx());
        return _refused_notice_indices.contains(str_index);
    }

    public void setNoticeShown(boolean shown) {
        _is_notice_shown = shown;
    }
    public boolean isNoticeShown() {
        return _is_notice_shown;
    }
    /**
     * Plain flag for other screens, read and written through setNoticeShown and isNoticeShown.
     */
    private boolean _is_notice_shown= false;


    /**
     * Query string appended to image URLs, with the store value taken from getPackageKeyName. For
     * a package it does not list, the store value is empty:
     * "?store=&type=1&flag=0&device=android".
     */
    public String getImageUrlSuffix() {
        return "?store=" + getPackageKeyName() + "&type=1&flag=0&device=android";
    }

    /**
     * Returns the name of the first account of type com.google, or an empty string when there is
     * none.
     */
    public String getAccountName(){

        Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        return possibleEmails.isEmpty() || possibleEmails.get(0) == null ? "" :  possibleEmails.get(0);
    }

    /**
     * Flag for other screens; this class only stores it.
     */
    private boolean _is_noti_action_finished = false;
    public void setNotificationActionState(boolean isFinished){
        _is_noti_action_finished = isFinished;
    }
    public boolean getNotificationActionState(){
        return  _is_noti_action_finished;
    }

    /**
     * Returns the cached id from preferences when it is non-empty. Otherwise it asks
     * TelephonyManager, stores the result and returns it. If that call throws, for example on a
     * missing permission, nothing is stored, an empty string is returned, and the next call tries
     * again.
     */
    public String getDeviceUniqueId() {
        String device_id = _prefs.getString("device_id", "");
        if(0 == device_id.length()) {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                device_id =   tm.getDeviceId();
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putString("device_id", device_id);
                editor.commit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return device_id;
    }

    /**
     * Local midnight of the last comics refresh day; null until updateLastComicsRefreshDate runs.
     */
    private Calendar _last_comics_refresh_date;

    /**
     * Logs only the name of each cookie in the default store; it has the same cast requirement as
     * addSessionCookies.
     */
    public final void printHeaders() {
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        if (cookies != null) {

            for (HttpCookie cookie: cookies) {
                Log.d("COOKIE", cookie.getName());
            }
        }
    }

    /**
     * Maps package names to store keys independently of _package_type. Taiwan, Japan and any
     * unlisted name give an empty key.
     */
    public String getPackageKeyName() {// 패키지의 종류
        String package_key = "";
        String package_name = getPackageName();
        if(package_name.equalsIgnoreCase("com.zalrivel.topviewer.google")) {
            package_key = "google";
        }
        else if(package_name.equalsIgnoreCase("com.zalrivel.topviewer.naver")) {
            package_key = "naver";
        }
        else if(package_name.equalsIgnoreCase("com.zalrivel.topviewer.tstore")) {
            package_key = "tstore";
        }
        return package_key;
    }

    //에피소드 탭 메인Activity
    private EpisodeTabMainActivity _episode_tab_main_activity = null;
    /**
     * Activity references set by those activities and read by others; this class never clears
     * them.
     */
    private EpisodeActivity _episode_activity = null;

    public void setEpisodeTabMainActivity(EpisodeTabMainActivity activity) {
        _episode_tab_main_activity = activity;
    }

    public void setEpisodeActivity(EpisodeActivity activity) {
        _episode_activity = activity;
    }
    public EpisodeActivity getEpisodeActivity() {
        return _episode_activity;
    }

    public EpisodeTabMainActivity getEpisodeTabMainActivity() {
        return _episode_tab_main_activity;
    }

    public void setBillingListener(BillingListener listener) {
        _billing_listener = listener;
    }

    public BillingListener getBillingListener(){
        return _billing_listener;
    }

    /**
     * Stores today's date at local midnight: clear() resets every field, then only year, month and
     * day are set. This keeps the value comparable with the one isNeedDailyRefresh builds.
     */
    public void updateLastComicsRefreshDate() {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        if(_last_comics_refresh_date == null) {
            _last_comics_refresh_date = Calendar.getInstance();
        }
        _last_comics_refresh_date.clear();
        _last_comics_refresh_date.set(Calendar.YEAR, now.get(Calendar.YEAR));
        _last_comics_refresh_date.set(Calendar.MONTH, now.get(Calendar.MONTH));
        _last_comics_refresh_date.set(Calendar.DATE, now.get(Calendar.DATE));
    }

    /**
     * Returns false until a first refresh has been recorded; after that, true whenever the local
     * date differs from the stored one. Example: refreshed at 23:50 and checked ten minutes later,
     * on the next day, gives true.
     */
    public boolean isNeedDailyRefresh() {
        boolean refresh = false;
        if(_last_comics_refresh_date != null ) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());

            Calendar today = Calendar.getInstance();
            today.clear();
            today.set(Calendar.YEAR, now.get(Calendar.YEAR));
            today.set(Calendar.MONTH, now.get(Calendar.MONTH));
            today.set(Calendar.DATE, now.get(Calendar.DATE));

            // Both sides are built the same way at local midnight, so equal millis means the same
            // calendar day.
            if(today.getTimeInMillis() == _last_comics_refresh_date.getTimeInMillis()) {
                refresh = false;
            }
            else {
                refresh = true;
            }
        }
        return refresh;
    }

    /**
     * Forces the Taiwan or Japan locale onto the application resources for those package types;
     * other package types keep the system locale.
     */
    public void setResourceLocale() {
        Locale locale;
        if(Globals.PackageType.TAIWAN_PACKAGE == AppController.getInstance().getPackageType()) {
            locale = Locale.TAIWAN;
        }
        else if(Globals.PackageType.JAPAN_PACKAGE == AppController.getInstance().getPackageType()) {
            locale = Locale.JAPAN;
        }
        else {
           return;
        }

        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Does nothing, and never calls the listener, when no user is logged in. Otherwise it requests
     * the coin balance: only a response of request type 104 updates the user and fires
     * notifyUserInfoChanged, while a null body or another type shows a toast. The listener is
     * called after every response that arrives.
     */
    public void updateUserCoins(final SimpleActionListener listener) {
        if(getLoginUser().isLogin()) {
            ToptoonRequestManager server = new ToptoonRequestManager();
            server.RequestUserCoin(new ToptoonRequestManager.ToptoonRequestListener() {
                @Override
                public void onFinishRequest(ToptoonRequestManager requestManager, int requestType,
                                            JSONObject json) {
                    if(json == null) {
                        Toast.makeText(AppController.this.getApplicationContext(),
                                "json value is null.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if(104 == requestType) {
                            getLoginUser().updateUserInfo(json);
                            notifyUserInfoChanged();
                        }
                        else {
                            Toast.makeText(AppController.this.getApplicationContext(),
                                    "unknown request:" + Integer.toString(requestType), Toast.LENGTH_SHORT).show();
                        }
                    }
                    if(listener != null) {
                        listener.onActionFinished();
                    }
                }
            });
        }
    }

    /**
     * Single-method callback that updateUserCoins uses to report that its request has finished.
     */
    public interface SimpleActionListener {
        public void onActionFinished();
    }
}
