/*
 * Shows the app server's web pages in a nested WebView. Before a page loads, the view copies
 * cookies from the app's java.net cookie store into the WebView cookie manager, and it exposes a
 * JavaScript bridge named "android" only while a page on the server's host is loaded. Navigation
 * requests are split by scheme: "wvcall:" JSON actions go to the parent activity, and other
 * schemes become intents or reloads through the overridden loadUrl. Call setParentActivity and
 * setWebViewListener before loading pages, because every callback that needs them is skipped while
 * they are null.
 */
package com.zalrivel.topviewer.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.BaseActivity;
import com.zalrivel.topviewer.Globals;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ToptoonWebView extends NestedWebView {
	
	private Context _context;
	private boolean _can_viewpager_scrolling = false;
	private CookieManager _cookie_manager;
	private BaseActivity _activity;
	private ToptoonWebViewListener _listener;
	private boolean _is_used_progress = true;
	private boolean _is_app_page = false;

	/**
	 * Hides the progress indicator 3 seconds after it was last restarted, even if onPageFinished
	 * never arrives. onTick does nothing.
	 */
	private CountDownTimer _countDownTimer = new CountDownTimer(3000, 1000) {
	    public void onTick(long millisUntilFinished) {}
	    public void onFinish() {
	    	if(_activity != null){
	    		_activity.hideProgress();	    		
	    	}
	    }
	};
	
	// 액션 종류 - actionType
    protected static final int ANDROID_BRIDGE_TYPE_NONE = 0;
	/**
	 * Values of the "type" field in a wvcall: JSON action, read by ActionTypeJSON. A type of 0
	 * leaves the URL unhandled.
	 */
	protected static final int ANDROID_BRIDGE_TYPE_SEARCH_RESULT = 8;
    protected static final int ANDROID_BRIDGE_TYPE_MOVE_CATEGORY = 7;
	protected static final int ANDROID_BRIDGE_TYPE_FREE_COIN_CHARGE = 6;
    protected static final int ANDROID_BRIDGE_TYPE_MYPAGE = 5;
    protected static final int ANDROID_BRIDGE_TYPE_WEBVIEW = 4;
    protected static final int ANDROID_BRIDGE_TYPE_BROWSER = 3;
    protected static final int ANDROID_BRIDGE_TYPE_COIN_CHARGE = 2;
    protected static final int ANDROID_BRIDGE_TYPE_EPISODE_LIST = 1;	

    private class WebCallBack extends WebViewClient {

		@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String data) {
			// wvcall: actions are acted on only while the current page is on the server's host.
			// Otherwise this returns false, and the WebView handles the URL itself.
			if (data.startsWith("wvcall:")) {
				return _is_app_page && ActionTypeJSON(data);
			} else {
				return ActionTypeNormal(view, data);							
			}
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        if(_activity != null && _is_used_progress){
				_activity.showProgress();
				// Cancelling before starting restarts the full 3 second window on every page
				// start, including redirects.
				_countDownTimer.cancel();
				_countDownTimer.start();			
			}

			super.onPageStarted(view, url, favicon);	
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			if(_activity != null && _is_used_progress){
				_activity.hideProgress();
			}

			// 페이지 로딩이 끝나면 쿠키를 동기화한다.
			if (AppController.getInstance().isLollipopOver()) {
				_cookie_manager.flush();
			} else {
				CookieSyncManager.getInstance().sync();
	        }
			
			Log.d("WEB", "finished:" + url);

			super.onPageFinished(view, url);

		}
    }

	/**
	 * Each constructor stores the context before initWebView runs, because the bridge and the
	 * CookieSyncManager setup both read _context.
	 */
	public ToptoonWebView(Context context) {
        super(context);
        _context = context;
		initWebView();
    }

    public ToptoonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
		initWebView();
    }

    public ToptoonWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
		initWebView();
    }


	public void setParentActivity(BaseActivity activity) {
		_activity = activity;
	}
	
	public void setWebViewListener(ToptoonWebViewListener listener){
		_listener = listener;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		
		// Only ACTION_DOWN updates the flag, and it holds until the next down. With a width of
		// 1080, the right zone is x from 900 to 1000 and the left zone is x from 80 to 180.
		// Returning false still passes the touch on to the WebView.
		this.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if(event.getAction() == MotionEvent.ACTION_DOWN){					
					float x = event.getX();
					float width = v.getWidth();
					
					final float zone_start = 80f;
					final float zone_end = 180f;
				
					if(((width - zone_start) >= x && (width - zone_end) <= x)
							|| (zone_start <= x && zone_end >= x)){
						// right edge or left edge
						System.out.println("valid view pager scroll!!!");
						_can_viewpager_scrolling = true;
					}else{
						_can_viewpager_scrolling = false;
					}

					System.out.println("webview touch down: " + x + "(" + v.getWidth() + ")");
				}

				return false;
			}
		});
		WebSettings settings = getSettings();

	    settings.setBuiltInZoomControls(false);
	    settings.setJavaScriptEnabled(true);
	    settings.setDomStorageEnabled(true);
	    settings.setLoadWithOverviewMode(true);
	    
	    settings.setAllowFileAccess(true);
	    
	    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				
				// With no live activity, the alert is confirmed at once so the page's alert() call
				// returns. Otherwise it waits for OK on a dialog that cannot be cancelled.
				// Returning true tells the WebView this client handled the alert.
				if(_activity == null || _activity.isFinishing()){
					result.confirm();
				} else {
				
					new AlertDialog.Builder(_activity)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();			
				}

				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
			}
			
		});

		// This is what assigns _cookie_manager. It must run before clearCookies or onPageFinished,
		// both of which use that field.
		syncCookies(settings);
	    
		// At construction the bridge is added whatever the host is. setBridgeFor removes it on the
		// first load of a page from another host.
		addJavascriptInterface(new AndroidBridge(_context), "android");
        setWebViewClient(new WebCallBack());
	}

    @SuppressLint("NewApi")
	public void clearCookies() {
    	//새로운 쿠키 설정을 해주기 위해서 기존 쿠기를 제거 한다.
    	    	
        _cookie_manager.setAcceptCookie(true);
        
        // On Lollipop and later, removal is asynchronous and the callbacks ignore the result. On
        // older versions, removal is followed by an explicit sync.
        if(AppController.getInstance().isLollipopOver()){
			_cookie_manager.removeSessionCookies(new ValueCallback<Boolean>(){

				@Override
				public void onReceiveValue(Boolean value) {
				}				
			});
				
    		_cookie_manager.removeAllCookies(new ValueCallback<Boolean>(){

				@Override
				public void onReceiveValue(Boolean value) {
				}				
			});       	
        }else{
        	_cookie_manager.removeSessionCookie();
			_cookie_manager.removeAllCookie();
			CookieSyncManager.getInstance().sync();	
        }
    }
    
	// 페이지 로딩 시 진행바 표시 여부
    public void setUsedProgressFlag(boolean flag){
    	_is_used_progress = flag;
    }

	@Override
	public void postUrl(String url, byte[] postData) {
		// Existing WebView cookies are dropped and then copied again from the app store, so a POST
		// carries the app's current session cookies.
		clearCookies();
		syncCookies(getSettings());

		setBridgeFor(url);
		super.postUrl(url, postData);
	}

	@Override
	public void loadUrl(String url) {
		// Every page load, including http links redirected by ActionTypeNormal, passes through
		// here, so the bridge state follows the page being loaded.
		setBridgeFor(url);
		super.loadUrl(url);
	}

	// The bridge and wvcall: actions are for the app server's own pages: the bridge is taken off
	// before an outside page loads and put back for the app's pages. javascript: calls run in the
	// page already shown.
	private void setBridgeFor(String url) {
		// A javascript: URL runs in the page already shown, so the bridge and _is_app_page are
		// left as they are.
		if(url.startsWith("javascript:")){
			return;
		}
		// Only the host is compared, case-insensitively, so a different scheme or port on the same
		// host still counts. A URL with no host, such as about:blank, gives null and counts as
		// outside.
		_is_app_page = Uri.parse(Globals.sharedInstance().uriServer()).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
		if(_is_app_page){
			addJavascriptInterface(new AndroidBridge(_context), "android");
		}else{
			removeJavascriptInterface("android");
		}
	}
	
	
	
	@SuppressLint("NewApi")
	private void syncCookies(WebSettings settings){
		if(AppController.getInstance().isLollipopOver()){
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			_cookie_manager = CookieManager.getInstance();
			_cookie_manager.setAcceptCookie(true);
			_cookie_manager.setAcceptThirdPartyCookies(this, true);
			
		}else{
	        CookieSyncManager.createInstance(_context);
		    _cookie_manager = CookieManager.getInstance();
		    _cookie_manager.setAcceptCookie(true);
        }    

	    // 앱의 쿠키 저장소에 있는 쿠키를 웹뷰 쿠키로 복사한다.
	    java.net.CookieManager app_cookie_manager = (java.net.CookieManager)CookieHandler.getDefault();
	    List<HttpCookie> app_cookies = app_cookie_manager.getCookieStore().getCookies();

	    if(app_cookies != null) {
		    for(HttpCookie session_cookie : app_cookies) {            	
	        	
	            String cookie = new StringBuilder().append(session_cookie.getName()).append("=").append(session_cookie.getValue()).append("; domain=").append(session_cookie.getDomain()).toString();
	            _cookie_manager.setCookie(session_cookie.getDomain(), cookie);
		    }	    
		}
	    
	    if(AppController.getInstance().isLollipopOver()){
	    	_cookie_manager.flush();
	    }else{
			CookieSyncManager.getInstance().sync();
        }	    
	}
	
	/**
	 * Bridge methods other than setMessage call these directly on the thread the WebView uses for
	 * JavaScript interface calls. Work on views must therefore be moved to the UI thread.
	 */
	public interface ToptoonWebViewListener{
		void onAdultResult(boolean adult);
		void onCloseRequested(String redirectUrl);
		void onInAppBillingRequested(int index);
		void onMobileBillingRequested(String itemName);
		void onWebActionRequested(int actionType, int actionValue, String keyName, String urlString);
	}
	
	/**
	 * Page scripts reach this object as window.android, but only while setBridgeFor has left it
	 * attached.
	 */
	private class AndroidBridge
	{
	   Context mContext;
	    
	    public AndroidBridge(Context context)
	    {
	    	mContext = context;
	    }
	 
	    @JavascriptInterface
	    public void setMessage(final String arg)
	    {
		    // 모바일 결제
	   		Handler handler = new Handler();
	      	handler.post(new Runnable(){
	      		public void run()
	      		{	    	   			
					// arg is a path relative to the server base URL, which is prepended here.
					String url = Globals.sharedInstance().uriServer() + arg;
					
					if(_listener != null){
						_listener.onMobileBillingRequested(url);
					}
	      		}
	      	});
	   		
	   		 // Sends arg back to the page's own setMessage function, on the main looper. The
	   		 // javascript: URL leaves the bridge state unchanged.
	   		 Handler mHandler = new Handler(mContext.getMainLooper());
	         Runnable mRunnable = new Runnable() {
	           @Override
	           public void run() {           
	             loadUrl("javascript:setMessage('" + arg + "')");
	           }
	         }; 
	         mHandler.post(mRunnable);
	    
	    }	

	    @JavascriptInterface
	    public void setLocalPayment(String storeName, String itemCode, String itemId){
			// 인앱 결제
	    	if(_listener != null){
	    		// itemCode must be a decimal integer string. A non-numeric value throws
	    		// NumberFormatException to the calling script.
	    		int index = Integer.parseInt(itemCode);		
	    		_listener.onInAppBillingRequested(index);
	    	}
	    }
	    
	    @JavascriptInterface
	    public void AndroidBridgeAction(String stype, String svalue, String keyName, String urlString){
			//각종 액션 
			int type = Integer.parseInt(stype);
			// Both strings are parsed before the listener check, so non-numeric input throws even
			// when no listener is set.
			int ivalue = Integer.parseInt(svalue);
			
			if(_listener != null){
				_listener.onWebActionRequested(type, ivalue, keyName, urlString);	
			}
	    }
	    
	    @JavascriptInterface
	    public void setAndroidClose(String message){
    	    if(_listener != null){
    	    	_listener.onCloseRequested(message);   	    	
    	    }
    	}
	    
		@JavascriptInterface
		public void setAndroidAdultResult(String flagString){
			if(_listener != null){
				boolean flag = false;
				// Only "1", in any case, gives true. Every other string gives false.
				if(flagString.equalsIgnoreCase("1")){
					flag = true;
				}
				
				_listener.onAdultResult(flag);
			}
		}
	}	
	

	/**
	 * Returns true when the URL has been handled here, and false to let the WebView load it
	 * itself. tel:, mailto:, market: and intent: URLs are still consumed when there is no activity
	 * to start them.
	 */
	private boolean ActionTypeNormal(final WebView view, final String data) {

		boolean override_flag = false;

		if (data.equalsIgnoreCase("about:blank")) {
			override_flag = true;
		}else if(data.startsWith("tel:")){
			//전화걸기
			if(_activity != null){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(data));
				_activity.startActivity(intent);
			}
			override_flag = true;
		}else if(data.startsWith("mailto:")){
			// 전자우편
			if(_activity != null){
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(data));
				_activity.startActivity(intent);
			}
			override_flag = true;
		}else if(data.startsWith("http:") || data.startsWith("https:")){
			//웹뷰에서 로드
			view.loadUrl(data);
			// The http or https URL has already been loaded through the overridden loadUrl so the
			// bridge is reevaluated. Returning true stops the WebView from loading it a second
			// time.
			override_flag = true;
		} else if(data.startsWith("market:")){
			//구글마켓앱 호출
			if(_activity != null){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				_activity.startActivity(intent);
			}
			override_flag = true;
		}else if(data.startsWith("intent:")){
			//인텐트 스킴 호출, 앱이 없으면 마켓으로 이동
			if(_activity != null){
				try {
				    // Clearing the component and selector and adding BROWSABLE makes the target
				    // resolve from the intent's action, data and categories rather than from a
				    // named component.
				    Intent intent = Intent.parseUri(data, Intent.URI_INTENT_SCHEME);
				    intent.addCategory(Intent.CATEGORY_BROWSABLE);
				    intent.setComponent(null);
				    intent.setSelector(null);
				    _activity.startActivity(intent);
				    return true;
				    
				} catch (ActivityNotFoundException e) {
					String[] token = data.split(";");
					
					for(String str : token){
						String[] key_value = str.split("=");
						if(key_value[0].equalsIgnoreCase("package")){
							
							String market_url = "market://details?id=" + key_value[1];
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
							_activity.startActivity(intent);
							return true;
						}
					}
				} catch (URISyntaxException e) {
				    e.printStackTrace();
				}
			}		
			override_flag = true;
		}else{
			//기타 스킴은 처리 가능한 앱이 있을 때만 호출
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
			if(isIntentSafe(intent)){
				if(_activity != null){
					_activity.startActivity(intent);
				}
				override_flag = true;
			}else{
				Log.d("WEB", "unable to start activity: " + data);
			}
		}

		return override_flag;
	}

	/**
	 * True only when a parent activity is set and PackageManager lists at least one activity for
	 * the intent, queried with no flags.
	 */
	private boolean isIntentSafe(Intent intent) 
	{

	    boolean ret = false;

	    if(_activity != null){
		    PackageManager packageManager = _activity.getPackageManager();
		    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
	
		    if (activities.size() > 0) {
		    	ret = true;
		    }
	    }
	    
	    return ret;
	}

	/**
	 * Strips the first "wvcall:" and parses the rest. Malformed JSON is logged, and the method
	 * returns null.
	 */
	private JSONObject convertToJSON(String data) {

		String actionStr = data.replaceFirst("wvcall:", "");

		JSONObject actionInfo = null;
		try {
			actionInfo = new JSONObject(actionStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actionInfo;
	}

	/**
	 * All four keys are required, so a missing one throws JSONException and the result is false.
	 * For example, {"type":3,"ivalue":0,"keyName":"","urlString":"u"} opens u in a browser. A type
	 * of 0 returns false. Type 7, or an unlisted type such as 9, returns true without any action.
	 */
	private boolean ActionTypeJSON(String data) {

		boolean ret_value = false;
		JSONObject actionInfo = convertToJSON(data);
		
		if(_activity != null && actionInfo != null) {
			try {
				
				int actionType 		= actionInfo.getInt("type");	
				int actionValue 	= actionInfo.getInt("ivalue");
				String keyName 		= actionInfo.getString("keyName");
				String urlString 	= actionInfo.getString("urlString");
				
				if(actionType != ANDROID_BRIDGE_TYPE_NONE){
					
					if(ANDROID_BRIDGE_TYPE_EPISODE_LIST == actionType){
					
						_activity.showEpisodeListProc(actionValue, keyName);					
					}else if(ANDROID_BRIDGE_TYPE_COIN_CHARGE == actionType){
										
						_activity.showChargeActivity(null);
					}else if(ANDROID_BRIDGE_TYPE_BROWSER == actionType){
					
						Utils.OpenWebBrowser(_activity, urlString);
					}else if(ANDROID_BRIDGE_TYPE_WEBVIEW == actionType){
					
						_activity.showWebview(urlString);					
					}else if(ANDROID_BRIDGE_TYPE_MYPAGE == actionType){
					
						_activity.showMyPage();
					}else if(ANDROID_BRIDGE_TYPE_FREE_COIN_CHARGE == actionType){
					
						_activity.showFreeChargeActivity();	
					}else if(ANDROID_BRIDGE_TYPE_MOVE_CATEGORY == actionType){
					
						//카테고리 이동은 여기서 처리하지 않음
					}else if(ANDROID_BRIDGE_TYPE_SEARCH_RESULT == actionType){
					
						//검색 결과 화면 이동
						_activity.showSearchActivity(actionValue, keyName);						
					}
					
					ret_value = true;
				}					
						
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret_value;
	}

	public interface OnScrollChangedCallback {
		public void onScroll(int l, int t, int old_l, int old_t);
	}

	private OnScrollChangedCallback mOnScrollChangedCallback;

	@Override
	protected void onScrollChanged(int l, int t, int old_l, int old_t) {
		super.onScrollChanged(l, t, old_l, old_t);

		// Forwarded after the superclass has handled the scroll. Nothing is sent while no callback
		// is set.
		if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t, old_l, old_t);
	}

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return mOnScrollChangedCallback;
	}

	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}
	
	/**
	 * Reflects the edge test from the most recent ACTION_DOWN. It is false before any touch.
	 */
	public boolean isHorizontalScrollEnable(){
		return _can_viewpager_scrolling;
	}
	
}
