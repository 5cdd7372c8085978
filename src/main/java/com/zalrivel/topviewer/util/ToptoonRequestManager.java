/*
 * Sends the app's server calls through a Volley request queue and turns their JSON replies into
 * model objects. Each Request method stores the caller's listener and an integer request type in
 * this instance's two fields, fills a string parameter map (most also carry store and version, and
 * many add adult settings read from the login user), builds a POST ToptoonRequest with this object
 * as both its success and error listener, and adds it to AppController's queue. When Volley
 * answers, onResponse or onErrorResponse reports back through the stored listener with that type
 * and the JSON, or with null on failure. Each Request call overwrites the stored listener and
 * type, so a reply is reported with the values set by the most recent call on this instance. The
 * Parse methods do not touch that state; they read fixed key names from a reply and hand back
 * lists or items, falling back to null (or false) when a JSONException occurs.
 */
package com.zalrivel.topviewer.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.model.CharacterItem;
import com.zalrivel.topviewer.model.CoinChargeItem;
import com.zalrivel.topviewer.model.ComicImageItem;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.model.EpisodeListHeaderItem;
import com.zalrivel.topviewer.model.StillImageItem;
import com.zalrivel.topviewer.model.TeaserItem;
import com.zalrivel.topviewer.model.ThemeItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Volley listener for every request it queues, so both outcomes come back to
 * onResponse or onErrorResponse and are forwarded to the single ToptoonRequestListener stored in
 * _listener.
 */
public class ToptoonRequestManager implements Response.Listener<JSONObject>, Response.ErrorListener
{
	/**
	 * Log tag shared by the request URL logging in every Request method and by the VolleyLog call
	 * in onErrorResponse.
	 */
	private static String TAG = "REQ";
	
	/**
	 * Callback through which callers get the outcome of a request; it receives the manager, the
	 * numeric type set by the Request method, and the reply.
	 */
	public interface ToptoonRequestListener
	{
		/**
		 * json is the parsed reply on success and null on a network error or an empty reply, so
		 * implementations must check it before calling a Parse method.
		 */
		void onFinishRequest(ToptoonRequestManager manager, int request_type, JSONObject json);
	}
	/**
	 * Overwritten by every Request method; a null value makes replies and failures go unreported.
	 */
	private ToptoonRequestListener	 _listener = null;
	/**
	 * Numeric tag set by each Request method and passed back unchanged to the listener, for
	 * example 100 for login, 200 for home data and 204 for both episode list variants.
	 */
	private int _request_type = 0;
	
	/**
	 * Volley calls this when the request fails; the error is logged, the listener receives a null
	 * reply via failResponse, and only then is the stack trace printed.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		VolleyLog.d(TAG, "Error: " + error.getMessage());
		failResponse();
		error.printStackTrace();
	}

	/**
	 * Volley calls this with the parsed reply; cookies are synced first so any session cookie set
	 * by the reply is stored before the listener reacts to it.
	 */
	@Override
	public void onResponse(JSONObject json) {
		// When AppController reports that the device is not at or above Lollipop, the legacy
		// CookieSyncManager is used to flush cookies from memory to persistent storage; on newer
		// versions this step is skipped.
		if(!AppController.getInstance().isLollipopOver())
		{
			CookieSyncManager.getInstance().sync();
		}
		
		// A null reply is treated the same as a network error, so the listener sees null in both
		// cases and cannot tell them apart.
		if(null == json)
			failResponse();
		else
		{
			if(null != _listener)
			{
				_listener.onFinishRequest(this, _request_type, json);
			}
		}
	}

	/**
	 * Shared failure path: reports the current request type with a null reply, and does nothing
	 * when no listener is set.
	 */
	private void failResponse()
	{
		if(null != _listener)
		{
			_listener.onFinishRequest(this, _request_type, null);
		}
	}
	
	/**
	 * Email and password login, tagged 100. Besides the credentials it sends the stored device id
	 * and app identity fields (OS release, package name, store key and version name), which the
	 * social login sends as well.
	 */
	public void RequestToptoonLogin(ToptoonRequestListener listener, final String email, final String password)
	{
		_listener = listener;
		String urlString = Globals.sharedInstance().urlLogin();
		_request_type = 100;
		
		// Reads the device id saved in shared preferences; if none has been saved, an empty string
		// is sent rather than leaving the key out.
		String device_id = AppController.getInstance().getSharedPreferences().getString("device_id", "");

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", email);
		params.put("user_pw", password);
		params.put("device_id", device_id);
		// The same literal 3 is sent as device_type by RequestEpisodeFeedback.
		params.put("os_type", Integer.toString(3));
		params.put("os_ver", android.os.Build.VERSION.RELEASE);		
		params.put("p_name", AppController.getInstance().getApplicationContext().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Social login, tagged 217. The caller's key is sent in the user_pw slot and the numeric
	 * provider type is turned into a short code before sending.
	 */
	public void RequestLoginWithSocial(ToptoonRequestListener listener, int type, final String email, final String key, final String name)
	{
		_listener = listener;
		
		// Only types 2, 3 and 4 map to a code (2 to "nv", 3 to "gg", 4 to "fb"); any other value
		// leaves login_type empty and the request is still sent with type set to "".
		String login_type = "";
		if(2 == type)
			login_type = "nv";
		else if(3 == type)
			login_type = "gg";
		else if(4 == type)
			login_type = "fb";
		
		String device_id = AppController.getInstance().getSharedPreferences().getString("device_id", "");

		String urlString = Globals.sharedInstance().urlSocialLogin();
		_request_type = 217;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", email);
		params.put("user_pw", key);
		params.put("name", name);
		params.put("type", login_type);
		params.put("device_id", device_id);
		params.put("os_type", Integer.toString(3));
		params.put("os_ver", android.os.Build.VERSION.RELEASE);		
		params.put("p_name", AppController.getInstance().getApplicationContext().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Logout, tagged 101. Only store and version are sent, so whatever identifies the session must
	 * come from outside this parameter map.
	 */
	public void RequestLogout(ToptoonRequestListener listener)
	{
		_listener = listener;
		String urlString = Globals.sharedInstance().urlLogout();
		_request_type = 101;
				
		Map<String, String> params = new HashMap<String, String>();
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Session check, tagged 221; like logout, it sends only store and version.
	 */
	public void RequestSessionCheck(ToptoonRequestListener listener)
	{
		_listener = listener;
		String urlString = Globals.sharedInstance().urlCheckSession();
		_request_type = 221;
				
		Map<String, String> params = new HashMap<String, String>();
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Account registration, tagged 102; it sends the credentials plus store and version, without
	 * the device fields that login adds.
	 */
	public void RequestRegistration(ToptoonRequestListener listener, final String email, final String password)
	{
		_listener = listener;
		String urlString = Globals.sharedInstance().urlJoin();
		_request_type = 102;

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", email);
		params.put("user_pw", password);
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Fetches the login user's coin balance, tagged 104, sending the adult flags that most content
	 * requests also send.
	 */
	public void RequestUserCoin(ToptoonRequestListener listener)
	{
		_listener = listener;
		String urlString = Globals.sharedInstance().urlUserCoin();
		_request_type = 104;
		
		// The stored adult preference goes out as adult_opt, while isAdultUser becomes the 0 or 1
		// adult field; the two are read separately and sent side by side.
		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("p_name", AppController.getInstance().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("adult_opt", "" + prefAdult);
		// The changed flag is read into the map before it is reset on the next line; reversing the
		// order would always send "0". Once reset, the change is reported only to this request,
		// even if the request later fails.
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Home screen data, tagged 200; it adds need_teaser to the usual adult and identity fields and
	 * bypasses the response cache.
	 */
	public void RequestHomeData(ToptoonRequestListener listener)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlHome();
        _request_type = 200;
        
		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("p_name", AppController.getInstance().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("need_teaser", "1");				// 배너 이미지데이터 필요
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// With caching turned off, Volley neither serves this request from its cache nor stores
		// the reply, so home data is always fetched from the server.
		req.setShouldCache(false);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Recently viewed comics, tagged 233; it sends the adult fields plus can_induce, consumes the
	 * adult-changed flag like the other content requests, and bypasses the cache.
	 */
	public void RequestRecentDatas(ToptoonRequestListener listener)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlRecent();
        _request_type = 233;
        
		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();

		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("p_name", AppController.getInstance().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		req.setShouldCache(false);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	
	/**
	 * Episode list for one comic, tagged 204. The comic key is appended straight onto the base URL
	 * with no separator or encoding, so the base URL must already end where the key belongs.
	 */
	public void RequestEpisodeItems(ToptoonRequestListener listener, final String comic_key)
	{
		_listener = listener;

		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
        // Example: a base of ".../list/" and key "abc" give ".../list/abc"; a key containing
        // spaces or slashes goes into the path as given.
        String urlString = Globals.sharedInstance().urlEpisodeList() + comic_key;
        _request_type = 204;
		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Same parameters and request type 204 as RequestEpisodeItems, only built on the
	 * urlEpisodeList_v2 base, so a listener sees the same type from either variant.
	 */
	public void RequestEpisodeItems_v2(ToptoonRequestListener listener, final String comic_key)
	{
		_listener = listener;

		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
        String urlString = Globals.sharedInstance().urlEpisodeList_v2() + comic_key;
        _request_type = 204;
		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Image list for one episode, tagged 205; the URL is base + comic key + "/" + episode key,
	 * with neither key encoded.
	 */
	public void RequestEpisodeImages(ToptoonRequestListener listener, final String comic_key, final String episode_key)
	{
		_listener = listener;
		
        String urlString = Globals.sharedInstance().urlEpisodeImages() + comic_key
        					 + "/" + episode_key;
        _request_type = 205;
		Map<String, String> params = new HashMap<String, String>();
		
		SharedPreferences pref = AppController.getInstance().getSharedPreferences();
		// An unset data_saving preference counts as true, so "saving" is "1" until the user turns
		// it off.
		boolean isDataSaving = pref.getBoolean("data_saving", true);
		params.put("saving", (isDataSaving ? "1" : "0"));
		
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Search, tagged 202. The keyword is URL-encoded into the path, and search_type is sent as
	 * only_author alongside the usual adult fields.
	 */
	public void RequestSearchResult(ToptoonRequestListener listener, final String keyword, int search_type)
	{
		_listener = listener;
		
		String query_str = null;
		
		try {
			// URLEncoder produces form encoding, which writes spaces as "+"; UTF-8 is always
			// supported, so the catch branch is not expected to run.
			query_str = URLEncoder.encode(keyword, "utf-8");
			// Turns form-style "+" into "%20" for use in a path: "one piece" becomes "one+piece"
			// and then "one%20piece". A "+" typed by the user is already "%2B" at this point, so
			// it is left alone.
			query_str = query_str.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
        String urlString = Globals.sharedInstance().urlSearch() + query_str;
        _request_type = 202;
		
		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("p_name", AppController.getInstance().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");
		params.put("only_author", "" + search_type);
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Purchased comics list, tagged 203, with the adult fields and can_induce; it also clears the
	 * adult-changed flag.
	 */
	public void RequestPurchased(ToptoonRequestListener listener)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlPurchased();
        _request_type = 203;
		
		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Favorite comics list, tagged 209; its reply is in the layout ParseFavoriteDatas reads
	 * (result.list_data).
	 */
	public void RequestFavorites(ToptoonRequestListener listener)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlFavorites();
        _request_type = 209;
        
		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("adult", (userAdult ? "1" : "0"));		
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Adds or removes one comic from favorites, tagged 210; no adult fields are sent, so the
	 * adult-changed flag is left alone.
	 */
	public void RequestFavoriteItem(ToptoonRequestListener listener, int comic_index, boolean is_set)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlFavoriteSet();
        _request_type = 210;
        
		Map<String, String> params = new HashMap<String, String>();
		// comic_idx 
		// val
		params.put("comic_idx", Integer.toString(comic_index));
		// The boolean is sent as "1" to set the favorite and "0" to clear it.
		params.put("val", is_set ? "1" : "0");
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("can_induce", "1");

		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	
	/**
	 * Coin products for purchase, tagged 206. The endpoint depends on the package type: "/google"
	 * or "/tstore" is appended for those two types, and any other type uses the bare URL.
	 */
	public void RequestBillingInfos(ToptoonRequestListener listener, final String user_id)
	{
		_listener = listener;
		String urlString;
		
		// The same three-way choice appears in RequestEventBillingInfos and RequestBillingSuccess,
		// each on its own base URL.
		if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType())
        	urlString = Globals.sharedInstance().urlBillingInfo() + "/google";
        else if(Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType())
        	urlString = Globals.sharedInstance().urlBillingInfo() + "/tstore";
        else
        	urlString = Globals.sharedInstance().urlBillingInfo();
		_request_type = 206;
        
		Map<String, String> params = new HashMap<String, String>();
		// user_id 
		// store 
		// version 
		params.put("user_id", Base64.encodeToString(user_id.getBytes(), Base64.DEFAULT));
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());

		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Event variant of the product list; it uses urlBillingEventInfo with the same store suffix
	 * rule and the same Base64 user id.
	 */
	public void RequestEventBillingInfos(ToptoonRequestListener listener, final String user_id)
	{
		_listener = listener;
		String urlString;
		
		if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType())
        	urlString = Globals.sharedInstance().urlBillingEventInfo() + "/google";
        else if(Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType())
        	urlString = Globals.sharedInstance().urlBillingEventInfo() + "/tstore";
        else
        	urlString = Globals.sharedInstance().urlBillingEventInfo();
		// Shares type 206 with RequestBillingInfos, so a listener receives the same code from both
		// and can only tell them apart by which call it made.
		_request_type = 206;
        
		Map<String, String> params = new HashMap<String, String>();
		// user_id 
		// store 
		// version 
		params.put("user_id", Base64.encodeToString(user_id.getBytes(), Base64.DEFAULT));
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());

		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Reports a completed purchase for server verification, tagged 207. Every field except ptype,
	 * store and version is Base64-encoded, and all string arguments other than verify must be
	 * non-null because getBytes is called on them.
	 */
	public void RequestBillingSuccess(ToptoonRequestListener listener, String account_name, String phone_number, String device_id,
			final String user_id, final String order_id, int billing_index, String sku, String verify)
	{
		_listener = listener;
		
		String urlString;
		if(Globals.PackageType.GOOGLE_PACKAGE == AppController.getInstance().getPackageType())
        	urlString = Globals.sharedInstance().urlBillingVerifyCallback() + "/google";
        else if(Globals.PackageType.TSTORE_PACKAGE == AppController.getInstance().getPackageType())
        	urlString = Globals.sharedInstance().urlBillingVerifyCallback() + "/tstore";
        else
        	urlString = Globals.sharedInstance().urlBillingVerifyCallback();
		_request_type = 207;
        
		Map<String, String> params = new HashMap<String, String>();
		// user_id 
		// ptype 
		// pn 
		// orderid 
		// deviceid 
		// pidx 
		// pcode 
		// store 
		// version
		// googleid
		// bill_json 
		params.put("user_id", Base64.encodeToString(user_id.getBytes(), Base64.DEFAULT));
		params.put("ptype", "0");
		params.put("pn", Base64.encodeToString(phone_number.getBytes(), Base64.DEFAULT));
		params.put("orderid", Base64.encodeToString(order_id.getBytes(), Base64.DEFAULT));
		params.put("deviceid", Base64.encodeToString(device_id.getBytes(), Base64.DEFAULT));
		// The product index is turned into decimal text before encoding, so index 12 is sent as
		// the Base64 form of "12".
		params.put("pidx", Base64.encodeToString(Integer.toString(billing_index).getBytes(), Base64.DEFAULT));
		params.put("pcode", Base64.encodeToString(sku.getBytes(), Base64.DEFAULT));
		params.put("googleid", Base64.encodeToString(account_name.getBytes(), Base64.DEFAULT));
		
		// bill_json is the only optional field; when verify is null the key is omitted rather than
		// sent empty.
		if(null != verify)
			params.put("bill_json", Base64.encodeToString(verify.getBytes(), Base64.DEFAULT));
		
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());

		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Registers this device for the app, tagged 208. The device_id argument is sent as regId,
	 * while the device_id key carries AppController's own unique id.
	 */
	public void RequestDeviceRegistration(final ToptoonRequestListener listener, final String email, final String device_id, final String app_ver_name)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlDeviceRegist();
        _request_type = 208;
        
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("regId", device_id);
		// A logged-out user is sent as index "0"; a logged-in user's numeric index is sent as
		// decimal text.
		params.put("user_idx", (AppController.getLoginUser().isLogin() ?
									Integer.toString(AppController.getLoginUser().getIndex()) : "0"));
				
		params.put("app_ver", app_ver_name);
		params.put("app_id", AppController.getInstance().getApplicationContext().getPackageName());
		params.put("device_id", AppController.getInstance().getDeviceUniqueId());
		
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Submits a rating for one episode, tagged 211, with comic and episode indexes and the rating
	 * as text.
	 */
	public void RequestEpisodeRating(ToptoonRequestListener listener, int comic_index, int episode_index, float rating)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlRating();
        _request_type = 211;
        
		Map<String, String> params = new HashMap<String, String>();
		//	comic_idx 
		// episode_idx
		// rating
		params.put("comic_idx", Integer.toString(comic_index));
		params.put("episode_idx", Integer.toString(episode_index));
		// Float.toString always includes a decimal point, so a rating of 4 is sent as "4.0".
		params.put("rating", Float.toString(rating));
		
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * 이벤트용 보유코인 정보를 얻는다.
	 * @param listener
	 * @param email
	 * @param device_id
	 */
	public void RequestEventCoins(ToptoonRequestListener listener, final String email, final String device_id)
	{
		// Event coin balance, tagged 213; unlike the billing calls, the email and device id are
		// sent as plain text.
		_listener = listener;
        String urlString = Globals.sharedInstance().urlEventCoin();
        _request_type = 213;
        
		Map<String, String> params = new HashMap<String, String>();
		// user_id
		// device_id
		// store
		// version
		params.put("user_id", email);
		params.put("device_id", device_id);
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * App version check, tagged 212, sending the package name with store and version so the reply
	 * can be matched to this build.
	 */
	public void RequestVersionCheck(ToptoonRequestListener listener)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlVersionCheck();
        _request_type = 212;
        
		Map<String, String> params = new HashMap<String, String>();
		//	p_name
		// store
		// version
		params.put("p_name", AppController.getInstance().getApplicationContext().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * Requests the adult authorization message, tagged 103; only store and version are sent.
	 */
	public void RequestAdultAuthorize(ToptoonRequestListener listener)
	{
		_listener = listener;
        String urlString = Globals.sharedInstance().urlAdultAuthMsg();
        _request_type = 103;
        
		Map<String, String> params = new HashMap<String, String>();
		// store
		// version
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	
	// 공지 정보 요청
	public void RequestNotices(ToptoonRequestListener listener)
	{
		// Notice list, tagged 216, with only store and version.
		_listener = listener;
        String urlString = Globals.sharedInstance().urlNotices();
        _request_type = 216;
        
		Map<String, String> params = new HashMap<String, String>();
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	// 앱 내 리뷰
	public void RequestReview(ToptoonRequestListener listener, int rating, final String content)
	{
		// Submits an in-app review, tagged 218; content is passed through as given, so an empty or
		// null value reaches the map unchanged.
		_listener = listener;
        String urlString = Globals.sharedInstance().urlRegistReview();
        _request_type = 218;
        
		Map<String, String> params = new HashMap<String, String>();

		// rating 
		// content 
		params.put("rating", Integer.toString(rating));
		params.put("content", content);
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * 앱 내 리뷰 등록 여부
	 * @param listener
	 */
	public void RequestReviewCheck(ToptoonRequestListener listener)
	{
		// Checks whether a review has already been registered, tagged 220, sending the package
		// name with store and version.
		_listener = listener;
        String urlString = Globals.sharedInstance().urlReviewCheck();
        _request_type = 220;
        
		Map<String, String> params = new HashMap<String, String>();

		params.put("p_name", AppController.getInstance().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	// 의견 보내기
	public void RequestFeedback(ToptoonRequestListener listener, int feedbackType, final String content)
	{
		// General feedback, tagged 219; the numeric feedback type is sent as decimal text together
		// with the free-form content.
		_listener = listener;
		_request_type = 219;
        
		String url = Globals.sharedInstance().urlRegistFeedback();
		
		Map<String, String> params = new HashMap<String, String>();
		// type
		// content
		params.put("type", Integer.toString(feedbackType));
		params.put("content", content);
		
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				url, params, this, this);
		
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + url);
	}
	
	// 화별피드백
	public void RequestEpisodeFeedback(ToptoonRequestListener listener, final String comicKey, int episodeID, final String content)
	{
		// Feedback on a single episode, tagged 232. It is the only request here that sends neither
		// store nor version.
		_listener = listener;
		_request_type = 232;
		String url = Globals.sharedInstance().urlEpisodeRegistFeedback();
		
		Map<String, String> params = new HashMap<String, String>();
		// type
		// device_type
		// episode_idx
		// comic_id
		// content
		params.put("type", "");
		params.put("device_type", "3");
		params.put("episode_idx", episodeID + "");
		params.put("comic_id", comicKey);
		params.put("content", content);
		
		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				url, params, this, this);
		
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + url);
	}
	
	/**
	 * 스티커 이미지 요청
	 * @param listener
	 * @param episodeIndex
	 */
	public void RequestStickerCallback(ToptoonRequestListener listener, int episodeIndex)
	{
		// Sticker data for one episode, tagged 224; the episode index is handed to Globals to
		// build the URL rather than appended here.
		_listener = listener;
		String urlString = Globals.sharedInstance().urlStickerCallback(episodeIndex);
        _request_type = 224;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * 배너 정보 요청
	 * @param listener
	 */
	public void RequestBanners(ToptoonRequestListener listener)
	{
		// Banner list, tagged 231; it sends the adult fields, clears the adult-changed flag, and
		// bypasses the response cache like the home request.
		_listener = listener;
		
		String urlString = Globals.sharedInstance().urlBanners();
        _request_type = 231;
        
		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("version", AppController.getInstance().getVersionName());
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		req.setShouldCache(false);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	/**
	 * 웹툰, 완결, 발행, 랭킹, 무료, 구독 데이터 요청
	 * @param listener
	 * @param request_type
	 */
	public void RequestComicData(ToptoonRequestListener listener, int request_type)
	{
		// Section lists, with the caller's request_type both choosing the URL and being passed
		// back to the listener unchanged.
		_listener = listener;
        String urlString = "";
        _request_type = request_type;
        
        // Types 234 to 239 each map to one section URL, 234 to webtoon up to 239 to subscription.
        // Any other value leaves urlString empty, and the request is still built and queued with
        // it.
        if(234 == _request_type)
        	urlString = Globals.sharedInstance().urlWebtoon();
        else if(235 == _request_type)
        	urlString = Globals.sharedInstance().urlCompletion();
        else if(236 == _request_type)
        	urlString = Globals.sharedInstance().urlPublication();		
        else if(237 == _request_type)
        	urlString = Globals.sharedInstance().urlRanking();
        else if(238 == _request_type)
        	urlString = Globals.sharedInstance().urlFree();
        else if(239 == _request_type)
        	urlString = Globals.sharedInstance().urlSubscription();

		int prefAdult = AppController.getLoginUser().getUser_adult_type_flag();
		boolean userAdult = AppController.getLoginUser().isAdultUser();

		Map<String, String> params = new HashMap<String, String>();
		params.put("adult", (userAdult ? "1" : "0"));
		params.put("p_name", AppController.getInstance().getPackageName());
		params.put("store", AppController.getInstance().getPackageKeyName());
		params.put("version", AppController.getInstance().getVersionName());
		params.put("adult_opt", "" + prefAdult);
		params.put("adult_opt_changed", (AppController.getLoginUser().isAdult_flag_changed() ? "1" : "0"));
		AppController.getLoginUser().setAdult_flag_changed(false);

		// Request a json response from the provided URL
		ToptoonRequest req = new ToptoonRequest(Request.Method.POST,
				urlString, params, this, this);
		req.setShouldCache(false);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req);
		Log.d(TAG, "[req-url]" + urlString);
	}
	
	
	/**
	 * Reads a lighter comic list for the recent view. The key names the array inside json, and a
	 * null json, null key or empty key returns null without parsing.
	 */
	public ArrayList<ComicItem> ParseRecentComicDatas(JSONObject json, final String key)
	{
		ArrayList<ComicItem> array = null;
		if(null == json ||
		   null == key || 0 == key.length())
		{
			return array;
		}
		
		try
		{
			// getJSONArray throws when the key is absent or is not an array, which sends control
			// to the catch block, so the null check below never changes the result.
			JSONArray arrData = json.getJSONArray(key);
			if(null == arrData)
				return array;
	        
			array = new ArrayList<ComicItem>();
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	// idx, comic_id, comic_name and comic_author are read without an isNull check;
	            	// if any one item lacks them, the JSONException discards the whole list, not
	            	// just that item.
	            	ComicItem item = new ComicItem(itemData.getInt("idx"));
	            	item.setComic_id(itemData.getString("comic_id"));
	            	item.setComic_name(itemData.getString("comic_name"));
	            	item.setComic_author(itemData.getString("comic_author"));
	            	
	            	// The optional fields use isNull, which is true both when the key is missing
	            	// and when it holds JSON null, so the item keeps its default in either case.
	            	if(!itemData.isNull("comic_desc"))
	            		item.setComic_desc(Utils.removeWebTags(itemData.getString("comic_desc")));
	            	
	            	if(!itemData.isNull("comic_icon"))
	            		item.setComic_icon(itemData.getInt("comic_icon"));
	            	
	            	if(!itemData.isNull("comic_type"))
	            		item.setComic_type(itemData.getInt("comic_type"));
	            	
	            	if(!itemData.isNull("thumbnail_path"))
	            		item.setThumbnail_path(itemData.getString("thumbnail_path"));
	            	
	            	if(!itemData.isNull("banner_path"))
	            		item.setBanner_path(itemData.getString("banner_path"));
	            	
	            	if(!itemData.isNull("content_type"))
	            		item.setContent_type(itemData.getInt("content_type"));
	            	
            		// Items are appended in array order, so list position follows the server's
            		// ordering.
            		array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			// Any JSONException turns the result into null even if earlier items were parsed, so
			// callers see either a full list or nothing.
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}	
	
	
	/**
	 * comic data 파싱
	 * @param json
	 * @param key : 파싱하려는 아이템 키이름
	 * @return
	 */
	public ArrayList<ComicItem> ParseComicDatas(JSONObject json, final String key)
	{
		// Reads the full comic list under the given key, with the same null rules and required
		// fields as ParseRecentComicDatas and many more optional fields. ParseThemes also calls it
		// for each theme's "lists" array.
		ArrayList<ComicItem> array = null;
		if(null == json ||
		   null == key || 0 == key.length())
		{
			return array;
		}
		
		try
		{
			JSONArray arrData = json.getJSONArray(key);
			if(null == arrData)
				return array;
	        
			array = new ArrayList<ComicItem>();
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	ComicItem item = new ComicItem(itemData.getInt("idx"));
	            	item.setComic_id(itemData.getString("comic_id"));
	            	item.setComic_name(itemData.getString("comic_name"));
	            	item.setComic_author(itemData.getString("comic_author"));
	            	
	            	if(!itemData.isNull("comic_desc"))
	            		item.setComic_desc(Utils.removeWebTags(itemData.getString("comic_desc")));
	            	
	            	if(!itemData.isNull("comic_icon"))
	            		item.setComic_icon(itemData.getInt("comic_icon"));
	            	
	            	if(!itemData.isNull("comic_type"))
	            		item.setComic_type(itemData.getInt("comic_type"));
	            	
	            	if(!itemData.isNull("view_status"))
	            		item.setView_status(itemData.getInt("view_status"));
	            	
	            	if(!itemData.isNull("comic_weekly"))
	            		item.setComic_weekly(itemData.getInt("comic_weekly"));
	            	
	            	// order_no and rating are written straight to the public Order and Rating
	            	// fields rather than through setters; rating is read as a double and narrowed
	            	// to float.
	            	if(!itemData.isNull("order_no"))
	            		item.Order = itemData.getInt("order_no");
	            	
	            	if(!itemData.isNull("rating"))
	            		item.Rating = (float)itemData.getDouble("rating");
	            	
	            	if(!itemData.isNull("ep_last_upd"))
	            		item.setEp_last_upd(itemData.getInt("ep_last_upd"));
	            	
	            	if(!itemData.isNull("comic_genre"))
	            		item.setComic_genre(itemData.getInt("comic_genre"));
	            	
	            	// fc_idx becomes a plain favorite flag: 0 means not a favorite and any other
	            	// value, for example 57, means a favorite.
	            	if(!itemData.isNull("fc_idx"))
	            		item.setFavor(itemData.getInt("fc_idx") == 0 ? false : true);
	            	
	            	if(!itemData.isNull("total_cnt"))
	            		item.setTotal_count(itemData.getInt("total_cnt"));
	            	
	            	if(!itemData.isNull("collect_cnt"))
	            		item.setCollect_count(itemData.getInt("collect_cnt"));
	            	
	            	// reg_dt is read as a long here, as in ParseFavoriteDatas.
	            	if(!itemData.isNull("reg_dt"))
	            		item.Reg_dt = itemData.getLong("reg_dt");

	            	if(!itemData.isNull("thumbnail_path"))
	            		item.setThumbnail_path(itemData.getString("thumbnail_path"));
	            	
	            	if(!itemData.isNull("thumbnail_grid_path"))
	            		item.setThumbnail_grid_path(itemData.getString("thumbnail_grid_path"));
	            	
	            	if(!itemData.isNull("banner_path"))
	            		item.setBanner_path(itemData.getString("banner_path"));
	            	
	            	if(!itemData.isNull("wide_banner_path"))
	            		item.setWide_banner_path(itemData.getString("wide_banner_path"));
	            	
	            	if(!itemData.isNull("view_cnt"))
	            		item.setView_cnt(itemData.getInt("view_cnt"));
	            	
	            	if(!itemData.isNull("view_cnt_text"))
	            		item.setView_cnt_text(itemData.getString("view_cnt_text"));	            	
	            	
	            	if(!itemData.isNull("content_type"))
	            		item.setContent_type(itemData.getInt("content_type"));	            	
	            	
	            	if(!itemData.isNull("ep_last_upd_dt"))
	            		item.setEp_last_upd_dt(itemData.getString("ep_last_upd_dt"));
	            	
	            	if(!itemData.isNull("induce_status"))
	            		item.setInduce_status(itemData.getInt("induce_status"));	            	
	            	
	            	if(!itemData.isNull("induce_desc"))
	            		item.setInduce_desc(itemData.getString("induce_desc"));	            	
	            	
	            	if(!itemData.isNull("sum_coin"))
	            		item.setSum_coin(itemData.getInt("sum_coin"));
	            	
	            	if(!itemData.isNull("ep_last_upd_type"))
	            		item.setEp_last_type(itemData.getInt("ep_last_upd_type"));
	            	
            		array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}
		
	/**
	 * Reads the favorites reply, whose list sits at result.list_data instead of under a
	 * caller-given key; the item fields are a subset of ParseComicDatas plus favorited_date.
	 */
	public ArrayList<ComicItem> ParseFavoriteDatas(JSONObject json)
	{
		ArrayList<ComicItem> array = null;
		if(null == json )
		{
			return array;
		}
		
		try
		{
			// A missing result object or list_data array throws, and the catch then returns null
			// for the whole call.
			JSONArray arrData = json.getJSONObject("result").getJSONArray("list_data");
			if(null == arrData)
				return array;
			
			array = new ArrayList<ComicItem>();
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	ComicItem item = new ComicItem(itemData.getInt("idx"));
	            	item.setComic_id(itemData.getString("comic_id"));
	            	item.setComic_name(itemData.getString("comic_name"));
	            	item.setComic_author(itemData.getString("comic_author"));
	            	
	            	if(!itemData.isNull("comic_type"))
	            		item.setComic_type(itemData.getInt("comic_type"));
	            
	            	if(!itemData.isNull("rating"))
	            		item.Rating = (float)itemData.getDouble("rating");
	            	
	            	if(!itemData.isNull("total_cnt"))
	            		item.setTotal_count(itemData.getInt("total_cnt"));
	            	
	            	if(!itemData.isNull("collect_cnt"))
	            		item.setCollect_count(itemData.getInt("collect_cnt"));
	            	
	            	if(!itemData.isNull("reg_dt"))
	            		item.Reg_dt = itemData.getLong("reg_dt");
	            	
	            	if(!itemData.isNull("thumbnail_path"))
	            		item.setThumbnail_path(itemData.getString("thumbnail_path"));	
	            	
	            	if(!itemData.isNull("banner_path"))
	            		item.setBanner_path(itemData.getString("banner_path"));	            	

	            	if(!itemData.isNull("wide_banner_path"))
	            		item.setWide_banner_path(itemData.getString("wide_banner_path"));	            	

	            	if(!itemData.isNull("content_type"))
	            		item.setContent_type(itemData.getInt("content_type"));	
	            	
	            	if(!itemData.isNull("favorited_date"))
	            		item.setFavor_date(itemData.getString("favorited_date"));	
	            	
	            	if(!itemData.isNull("induce_status"))
	            		item.setInduce_status(itemData.getInt("induce_status"));	            	
	            	
	            	if(!itemData.isNull("induce_desc"))
	            		item.setInduce_desc(itemData.getString("induce_desc"));	
	            	
            		array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}
		
	/**
	 * Reads the episode list for one comic from the "result" array into a Vector of EpisodeItem,
	 * in server order.
	 */
	public Vector<EpisodeItem> ParseEpisodeData(JSONObject json)
	{
		Vector<EpisodeItem> array = null;
		if(null == json)
		{
			return array;
		}
		
		try
		{
			JSONArray arrData = json.getJSONArray("result");
			if(null == arrData)
				return array;
	        
			array = new Vector<EpisodeItem>();
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	// comic_idx is read as a string and parsed, so "123" and 123 both yield 123;
	            	// when the key is absent or null the episode gets 0.
	            	int comic_idx = 0;
	            	if(!itemData.isNull("comic_idx"))
	            		comic_idx = Integer.parseInt(itemData.getString("comic_idx"));
	            	
	            	// idx is required; an episode without it raises a JSONException and voids the
	            	// whole list.
	            	EpisodeItem item = new EpisodeItem(itemData.getInt("idx"), comic_idx);
	            	
	            	if(!itemData.isNull("episode_type"))
	            		item.EpisodeType = itemData.getInt("episode_type");
	            	
	            	if(!itemData.isNull("episode_id"))
	            		item.EpisodeId = itemData.getString("episode_id");
            		
            		if(!itemData.isNull("episode_name"))
            			item.Name = itemData.getString("episode_name");
            		
            		if(!itemData.isNull("episode_title"))
            			item.Title = itemData.getString("episode_title");
            		
            		if(!itemData.isNull("author_comment"))
            			item.AuthorComment = itemData.getString("author_comment");
            		
            		if(!itemData.isNull("pay_type"))
            			item.setPayType(itemData.getInt("pay_type"));
            		
            		if(!itemData.isNull("coin"))
            			item.Coin = itemData.getInt("coin");
            		
            		if(!itemData.isNull("check_login"))
            			item.NeedLogin = 1 == itemData.getInt("check_login");
            		
            		if(!itemData.isNull("check_adult"))
            			item.NeedAdult = 1 == itemData.getInt("check_adult");
            		
            		if(!itemData.isNull("dual_layer_status"))
            			item.Publication = 1 == itemData.getInt("dual_layer_status");
            		
            		if(!itemData.isNull("view_arrow"))
            			item.RightToLeft = 1 == itemData.getInt("view_arrow");
            		
            		if(!itemData.isNull("order_no"))
            			item.Order = itemData.getInt("order_no");
            		
            		if(!itemData.isNull("pub_date"))
            			item.setPublishDate(itemData.getString("pub_date"));
            		
            		if(!itemData.isNull("view_status"))
            			item.Show = 1 == itemData.getInt("view_status");
            		
            		if(!itemData.isNull("status"))
            			item.Alive = 1 == itemData.getInt("status");
	            	
            		// Viewed is set in both branches, so a missing or null viewed key explicitly
            		// marks the episode unviewed; any nonzero value marks it viewed.
            		if(!itemData.isNull("viewed"))
            			item.Viewed = 0 == itemData.getInt("viewed")? false : true;
            		else
            			item.Viewed = false;
            		
            		if(!itemData.isNull("rating"))
            			item.setRating((float)itemData.getDouble("rating"));
	            		
            		if(!itemData.isNull("d_day"))
            			item.D_Day = itemData.getInt("d_day");
            		
            		if(!itemData.isNull("up_icon"))
            			item.setUpdated(0 == itemData.getInt("up_icon")? false : true);
            		
            		// episode_type is read a second time here: besides being stored in
            		// EpisodeType, a value of exactly 4 marks the episode as packaged and any
            		// other value clears that.
            		if(!itemData.isNull("episode_type"))
            			item.setPackaged(4 == itemData.getInt("episode_type"));
            		
            		if(!itemData.isNull("thumbnail_path"))
            			item.setThumbnailPath(itemData.getString("thumbnail_path"));
            		
            		if(!itemData.isNull("episode_limit"))
            			item.setEpisodeLimit(itemData.getInt("episode_limit"));
            		
            		array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}
	
	/**
	 * Reads the image list for one episode from the "result" array.
	 */
	public Vector<ComicImageItem> ParseEpisodeImageData(JSONObject json)
	{
		Vector<ComicImageItem> array = null;
		if(null == json)
		{
			return array;
		}
		
		try
		{
			JSONArray arrData = json.getJSONArray("result");
			if(null == arrData)
				return array;
	        
			array = new Vector<ComicImageItem>();
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	// Only idx is required per image; the remaining fields are optional and keep
	            	// their defaults when missing or null.
	            	ComicImageItem item = new ComicImageItem(itemData.getInt("idx"));
            		
            		if(!itemData.isNull("url_path"))
            			item.setUrl_path(itemData.getString("url_path"));
            		
            		if(!itemData.isNull("comic_idx"))
            			item.setComic_idx(itemData.getInt("comic_idx"));
            		
            		if(!itemData.isNull("episode_idx"))
            			item.setEp_idx(itemData.getInt("episode_idx"));
            		
            		if(!itemData.isNull("num"))
            			item.setImage_number(itemData.getInt("num"));
            		
            		if(!itemData.isNull("ep_content_path"))
            			item.setContent_path(itemData.getString("ep_content_path"));
            		
            		// Both a regular and a low content path may be present; which one is shown is
            		// left to the caller, for example in line with the saving flag sent by
            		// RequestEpisodeImages.
            		if(!itemData.isNull("ep_content_lo_path"))
            			item.setContent_path_low(itemData.getString("ep_content_lo_path"));
	            		
	            	array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}
	
	/**
	 * Reads coin products from result.product_list into a Vector of CoinChargeItem.
	 */
	public Vector<CoinChargeItem> ParseBillingItems(JSONObject json)
	{
		Vector<CoinChargeItem> array = null;
		if(null == json)
		{
			return array;
		}
		
		try
		{
			JSONArray arrData = json.getJSONObject("result").getJSONArray("product_list");
			if(null == arrData)
				return array;
	        
			array = new Vector<CoinChargeItem>();
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	// product_code, idx and pay_money are required; a product missing any of them
	            	// voids the whole list through the catch block.
	            	String sku = itemData.getString("product_code");
	            	CoinChargeItem item = new CoinChargeItem(sku);
	            	item.setIndex(itemData.getInt("idx"));
            		item.setPayMoney(itemData.getInt("pay_money"));
            		
            		if(!itemData.isNull("product_name"))
            			item.Name = itemData.getString("product_name");
            		
            		if(!itemData.isNull("add_coin"))
            			item.setCoin(itemData.getInt("add_coin"));
            		
            		if(!itemData.isNull("add_coin2"))
            			item.setBonus(itemData.getInt("add_coin2"));
            		
            		if(!itemData.isNull("add_coin3"))
            			item.setBonus2(itemData.getInt("add_coin3"));
            		
            		if(!itemData.isNull("fav_icon"))
            			item.IsPopular = 1 == itemData.getInt("fav_icon");
            		
            		if(!itemData.isNull("default_status"))
            			item.IsDefault = 1 == itemData.getInt("default_status");
            		
            		if(!itemData.isNull("real_money"))
            			item.setRealMoney(itemData.getInt("real_money"));
            		
            		if(!itemData.isNull("percent"))
            			item.setDiscountPercent(itemData.getInt("percent"));
            		
            		if(!itemData.isNull("add_point"))
            			item.setAdditionalPoint(itemData.getInt("add_point"));
            		
            		if(!itemData.isNull("app_event_msg"))
            			item.setEventMessage(itemData.getString("app_event_msg"));
            		
            		if(!itemData.isNull("app_event_url"))
            			item.setEventUrlString(itemData.getString("app_event_url"));
            		
            		array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}
	
	/**
	 * Tells whether the reply asks for billing logs to be sent; a null reply, a missing or null
	 * send_log, or a parse error all give false.
	 */
	public boolean ParseBillingApiLogUsed(JSONObject json)
	{
		boolean is_used = false;
		if(null == json)
			return is_used;
		
		try {
			if(!json.isNull("send_log"))
			{
				// Any positive count turns it on: send_log 2 gives true, while 0 or a negative
				// value gives false.
				is_used = (json.getInt("send_log") > 0) ? true : false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return is_used;
	}
	
	/**
	 * Reads banners from the array named by subKey inside the reply's "result" object.
	 */
	public ArrayList<BannerItem> ParseBannerData(JSONObject json, final String subKey)
	{
		ArrayList<BannerItem> array = null;
		if(null == json)
		{
			return array;
		}
		
		try
		{
			JSONObject resultData = json.getJSONObject("result");
			if(null == resultData)
				return array;

			JSONArray arrData = resultData.getJSONArray(subKey);
			if(null == arrData)
				return array;
	        
			array = new ArrayList<BannerItem>();
			// Counts only the banners actually added, giving each one a fallback idx equal to its
			// position when the server omits "idx".
			int index = 0;
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	BannerItem item = new BannerItem();
	            	// Example: with no "idx" keys, three banners get idx 0, 1 and 2; a banner
	            	// carrying idx 40 keeps 40, and the counter still advances past it.
	            	item.setIdx(index);
	            	
	            	if(!itemData.isNull("idx"))
	            		item.setIdx(itemData.getInt("idx"));

	            	if(!itemData.isNull("banner_name"))
	            		item.setName(itemData.getString("banner_name"));
	            	if(!itemData.isNull("img_path"))
	            		item.setImage_path(itemData.getString("img_path"));
	            	if(!itemData.isNull("link_url"))
	            		item.setLink_url(itemData.getString("link_url"));
	            	if(!itemData.isNull("target"))
	            		item.setAction_type(itemData.getString("target"));
	            	if(!itemData.isNull("check_login"))
	            		item.setCheck_login(itemData.getInt("check_login"));
	            	
		            // description is required; getJSONObject throws when it is missing or not an
		            // object, and the whole banner list then becomes null.
		            JSONObject descData = itemData.getJSONObject("description");
		            if(null != descData)
		            {
		            	if(!descData.isNull("desc"))
		            		item.setDescription(descData.getString("desc"));
		            	if(!descData.isNull("color"))
		            		item.setColor_res_id(descData.getInt("color"));
		            	if(!descData.isNull("icon1"))
		            		item.setRecommended(descData.getBoolean("icon1"));
		            	if(!descData.isNull("icon2"))
		            		item.setFresh(descData.getBoolean("icon2"));
		            	if(!descData.isNull("icon3"))
		            		item.setFree(descData.getBoolean("icon3"));
		            	if(!descData.isNull("icon4"))
		            		item.setPopular(descData.getBoolean("icon4"));
		            }
	            	
	            	array.add(item);
	            	++index;
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}
		
		return array;
	}
	
	/**
	 * Reads the comic header shown above an episode list from the reply's comic_data object; a
	 * missing or null comic_data gives null.
	 */
	public EpisodeListHeaderItem ParseEpisodeHeaderData(JSONObject json)
	{
		EpisodeListHeaderItem item = null;
		if(null == json)
		{
			return item;
		}
		
		try
		{
			// The check comes before the item is created, so a reply without comic_data gives null
			// rather than an empty header.
			if(json.isNull("comic_data"))
				return item;
			
			item = new EpisodeListHeaderItem();
			JSONObject comicData = json.getJSONObject("comic_data");
			
			if(!comicData.isNull("comic_name"))
				item.setComicName(comicData.getString("comic_name"));
			
			if(!comicData.isNull("comic_author"))
				item.setComicAuthor(comicData.getString("comic_author"));
			
			if(!comicData.isNull("comic_desc"))
			{
				// The description is HTML; Html.fromHtml renders it and toString keeps only the
				// text, so tags are dropped and entities become characters.
				String html = comicData.getString("comic_desc");
				String text = Html.fromHtml(html).toString();
				item.setComicDesc(text);
			}
			
			if(!comicData.isNull("comic_type"))
				item.setComicType(comicData.getInt("comic_type"));
			
			if(!comicData.isNull("idx"))
				item.setComicIdx(comicData.getInt("idx"));
			
			if(!comicData.isNull("comic_icon"))
				item.setComicIconFlag(comicData.getInt("comic_icon"));
			
			if(!comicData.isNull("free_today"))
				item.setFreeToday(comicData.getBoolean("free_today"));
				
			if(!comicData.isNull("view_cnt_text"))
				item.setViewCnt(comicData.getString("view_cnt_text"));
			
			if(!comicData.isNull("content_type"))
				item.setContentType(comicData.getInt("content_type"));
			
			if(!comicData.isNull("ep_thumbnail_path"))
				item.setEpThumbnailPath(comicData.getString("ep_thumbnail_path"));
			
			if(!comicData.isNull("ep_banner_path"))
				item.setEpBannerPath(comicData.getString("ep_banner_path"));
			
			if(!comicData.isNull("view_status"))
				item.setViewStatus(comicData.getInt("view_status"));
			
			if(!comicData.isNull("list_view_type"))
				item.setEpShowType(comicData.getInt("list_view_type"));
			
			if(!comicData.isNull("weekly"))
				item.setWeekly(comicData.getInt("weekly"));
			
			if(!comicData.isNull("induce_status"))
				item.setInduceStatus(comicData.getInt("induce_status"));
			
			if(!comicData.isNull("induce_desc"))
				item.setInduceDesc(comicData.getString("induce_desc"));
			
			// rating and pd_rating are kept as strings here, unlike ParseComicDatas, which reads
			// rating as a number.
			if(!comicData.isNull("rating"))
				item.setRating(comicData.getString("rating"));
			
			if(!comicData.isNull("pd_rating"))
				item.setPdRating(comicData.getString("pd_rating"));
			
			if(!comicData.isNull("comic_genre"))
				item.setGenreType(comicData.getInt("comic_genre"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			item = null;
		}
		
		return item;
	}

	/**
	 * Reads characters from the array named by keyName; each item starts empty and only present,
	 * non-null fields are set.
	 */
	public ArrayList<CharacterItem> ParseCharacterData(JSONObject json, final String keyName)
	{
		ArrayList<CharacterItem> array = null;
		if(null == json)
			return array;
		
		try
		{
			// keyName is not checked the way ParseComicDatas checks its key; a key with no array
			// behind it throws and the result is null.
			JSONArray arrData = json.getJSONArray(keyName);
			if(null == arrData)
				return array;
	        
			array = new ArrayList<CharacterItem>();
			for (int i = 0; i < arrData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrData.get(i);
	            if(null != itemData)
	            {
	            	CharacterItem item = new CharacterItem();
	            	
	            	if(!itemData.isNull("idx"))
	            		item.setIndex(itemData.getInt("idx"));

	            	if(!itemData.isNull("character_name"))
	            		item.setName(itemData.getString("character_name")); 
	            
	            	if(!itemData.isNull("character_intro"))
	            		item.setDesc(itemData.getString("character_intro")); 
	            	
	            	if(!itemData.isNull("thumbnail_url"))
	            		item.setImageUrlString(itemData.getString("thumbnail_url"));
	            	
	            	array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}

		return array;
	}
	
	/**
	 * Reads still images from the fixed "still_images" array, taking only idx and image_url from
	 * each entry.
	 */
	public ArrayList<StillImageItem> ParseStillImgData(JSONObject json)
	{
		ArrayList<StillImageItem> array = null;
		if(null == json)
			return array;
		
		try
		{
			// A missing still_images key throws and the catch returns null; an empty array returns
			// an empty list.
			JSONArray arrayData = json.getJSONArray("still_images");
			if(null == arrayData)
				return array;
			
			array = new ArrayList<StillImageItem>();
			
			for (int i = 0; i < arrayData.length(); i++)
	        {
	            JSONObject itemData = (JSONObject)arrayData.get(i);
	            if(null != itemData)
	            {
	            	StillImageItem item = new StillImageItem();
	            	
	            	if(!itemData.isNull("idx"))
	            		item.setIdx(itemData.getInt("idx"));

	            	if(!itemData.isNull("image_url"))
	            		item.setThumbnailUrlString(itemData.getString("image_url")); 
	            
	            	array.add(item);
	            }
	        }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}

		return array;		
	}	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	/// Home Data
	////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<TeaserItem> ParseHomeData(JSONArray arrTeaserData)
	{
		// Reads home teasers from an array the caller has already taken out of the reply; a null
		// array returns null and an empty one returns an empty list.
		ArrayList<TeaserItem> array = null;
		if(null == arrTeaserData)
		{
			return array;
		}

		try
		{
			array = new ArrayList<TeaserItem>();
			for (int i = 0; i < arrTeaserData.length(); i++)
			{
				JSONObject teaserData = arrTeaserData.getJSONObject(i);
				if(null != teaserData)
				{
					TeaserItem item = new TeaserItem();
					if(!teaserData.isNull("idx"))
						item.setIdx(teaserData.getInt("idx"));
					if(!teaserData.isNull("icon"))
						item.setIcon(teaserData.getInt("icon"));
					if(!teaserData.isNull("comic_idx"))
						item.setComic_idx(teaserData.getInt("comic_idx"));
					if(!teaserData.isNull("banner_type2"))
						item.setBanner_type2(teaserData.getInt("banner_type2"));
					if(!teaserData.isNull("title"))
						item.setTitle(teaserData.getString("title"));
					if(!teaserData.isNull("description"))
						item.setDescription(teaserData.getString("description"));
                    // adult_status of 1 or more marks the teaser as adult; 0 or a negative value
                    // does not.
                    if(!teaserData.isNull("adult_status"))
                        item.setAdult(1 <= teaserData.getInt("adult_status"));
					if(!teaserData.isNull("is_event"))
						item.setEvent(teaserData.getBoolean("is_event"));				
					if(!teaserData.isNull("link_target"))
						item.setLink_target(teaserData.getInt("link_target"));
					if(!teaserData.isNull("link_url"))
						item.setLink_url(teaserData.getString("link_url"));
					if(!teaserData.isNull("comic_name"))
						item.setComic_name(teaserData.getString("comic_name"));
					if(!teaserData.isNull("comic_author"))
						item.setComic_author(teaserData.getString("comic_author"));
                    if(!teaserData.isNull("comic_genre"))
                    	item.setComic_genre(teaserData.getInt("comic_genre"));
					if(!teaserData.isNull("fc_idx"))
						item.setFavor(teaserData.getInt("fc_idx"));
					if(!teaserData.isNull("induce_status"))
						item.setInduce_status(teaserData.getInt("induce_status"));
					if(!teaserData.isNull("induce_desc"))
						item.setInduce_desc(teaserData.getString("induce_desc"));
					if(!teaserData.isNull("favorite_count_text"))
						item.setFavor_count_text(teaserData.getString("favorite_count_text"));			
					if(!teaserData.isNull("rating"))
						item.setRating(teaserData.getString("rating"));
					if(!teaserData.isNull("d_day"))
						item.setD_day(teaserData.getInt("d_day"));
					if(!teaserData.isNull("d_day_text"))
						item.setD_day_text(teaserData.getString("d_day_text"));			
					if(!teaserData.isNull("image_url"))
						item.setImage_url(teaserData.getString("image_url"));
					array.add(item);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}

		return array;
	}

	
	/**
	 * Reads theme sections from "theme_data", each with its own comic list built through
	 * ParseComicDatas.
	 */
	public ArrayList<ThemeItem> ParseThemes(JSONObject json)
	{
		ArrayList<ThemeItem> array = null;
		if(null == json)
			return array;
		
		try
		{
			// isNull is checked first so a reply without theme_data returns null instead of
			// throwing on getJSONArray.
			if(json.isNull("theme_data"))
				return array;
			
			array = new ArrayList<ThemeItem>();
			
			JSONArray arrThemeData = json.getJSONArray("theme_data");
			for (int i = 0; i < arrThemeData.length(); i++)
			{
				JSONObject themeData = arrThemeData.getJSONObject(i);
				if(null != themeData)
				{
					ThemeItem item = new ThemeItem();
					if(!themeData.isNull("idx"))
						item.setIdx(themeData.getInt("idx"));
					if(!themeData.isNull("type"))
						item.setType(themeData.getInt("type"));
					if(!themeData.isNull("theme_name"))
						item.setTitle(themeData.getString("theme_name"));
					if(!themeData.isNull("theme_info"))
						item.setDescription(themeData.getString("theme_info"));
					if(!themeData.isNull("view_status"))
						item.setView_status(themeData.getInt("view_status"));
					if(!themeData.isNull("status"))
						item.setStatus(themeData.getInt("status"));

					if(!themeData.isNull("order_no"))
						item.Order = themeData.getInt("order_no");
					
					if(!themeData.isNull("pub_date"))
						item.setReg_date(themeData.getString("pub_date"));

					if(!themeData.isNull("url_path"))
						item.setUrl_path(themeData.getString("url_path"));

					// ParseComicDatas catches its own JSONException and returns null, so a theme
					// with a missing or bad "lists" array is still added, just without child
					// items, and does not void the theme list.
					ArrayList<ComicItem> childitems = ParseComicDatas(themeData, "lists");
					if(null != childitems)
						item.setChildItems(childitems);

					array.add(item);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			array = null;
		}

		return array;
	}
}
