/*
 * Loading screen that requests a comic's episode data and then opens either the tabbed or the
 * plain episode list. onCreate sends the request and starts a watcher thread. The server callback
 * reads list_view_type and starts a second thread, which waits until 1.5 s after creation and then
 * finishes this screen and launches the list. _uiLock is the shared flag that means the screen is
 * still open. timeOut clears it and finishes the activity once, and the timeout, error, scroll and
 * destroy paths all go through it. The list is launched only while the flag is still set.
 */
package com.zalrivel.topviewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeLoadingActivity extends AppCompatActivity {
    private String _comic_id;
    /**
     * 1 opens EpisodeTabMainActivity; 0 and any other value open EpisodeActivity.
     */
    private int _episode_type = 0;
    long _end_time;
    long _min_load_time;
    /**
     * Milliseconds allowed for the episode data before the watcher closes the screen.
     */
    private int _TIMEOUT = 15000;
    /**
     * Volatile because the watcher and loader threads poll it while other threads clear it through
     * timeOut.
     */
    private volatile boolean _uiLock = true;
    /**
     * Loop flag for basicEpisodeListR; it is cleared once the minimum time has passed, so the
     * launch body runs at most once per thread.
     */
    private boolean _min_load_check = true;
    private boolean _isAdult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.hide();

        _comic_id = getIntent().getStringExtra("comic_key");
        _isAdult = getIntent().getBooleanExtra("is_adult", false);

        // Both deadlines are absolute wall-clock times. Created at t ms, the list opens no earlier
        // than t+1500 and the screen closes by t+15000.
        _min_load_time = System.currentTimeMillis() + 1500;
        _end_time = System.currentTimeMillis() + _TIMEOUT;

        requestEpisodeData();

        // Closes the screen when the episode data does not arrive in time
        Thread _watch_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the clock until _uiLock is cleared. Passing the deadline calls timeOut,
                // which clears the flag and ends the loop.
                while (_uiLock) {
                    if (System.currentTimeMillis() > _end_time) {
                        _request_listener = null;
                        timeOut();
                    }
                }
            }
        });
        _watch_thread.start();
    }

    void requestEpisodeData() {
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEpisodeItems_v2(_request_listener, _comic_id);
    }

    // Waits for the minimum loading time, then opens the matching episode list screen
    Runnable basicEpisodeListR = new Runnable() {
        @Override
        public void run() {
            while (_min_load_check) {
                if (System.currentTimeMillis() > _min_load_time) {
                    _min_load_check = false;
                    // The list opens only while this screen is still open; a timeout, the user or
                    // destroy may have closed it meanwhile.
                    if (!_uiLock) {
                        return;
                    }
                    // Finishes this screen before starting the list, and also marks _uiLock false
                    // so no other path finishes it again.
                    timeOut();
                    if (1 == _episode_type) {
                        Intent intent = new Intent(getApplicationContext(), EpisodeTabMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("comic_key", _comic_id);
                        intent.putExtra("is_adult", _isAdult);
                        startActivityForResult(intent, 1003);

                        overridePendingTransition(0, 0);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), EpisodeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("comic_key", _comic_id);
                        intent.putExtra("is_adult", _isAdult);
                        startActivityForResult(intent, 1003);

                        overridePendingTransition(0, 0);
                    }
                }
            }
        }
    };

    /**
     * Synchronized together with the _uiLock test, so that when the watcher, loader and UI threads
     * race, finish runs only once and later calls do nothing.
     */
    synchronized void timeOut() {
        if (_uiLock) {
            _uiLock = false;
            finish();
        }
    }

    void showBasicEpisodeList() {
        Thread thread = new Thread(basicEpisodeListR);
        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeOut();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // A scroll action closes the loading screen; every other event gets the default handling.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            timeOut();
            result = false;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private ToptoonRequestManager.ToptoonRequestListener _request_listener = new
            ToptoonRequestManager.ToptoonRequestListener() {

                @Override
                public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject jsonResponse) {
                    // A null response counts as a failed request and closes the screen.
                    if (jsonResponse == null) {
                        timeOut();
                        return;
                    }

                    try {
                        // The whole response goes to the global message handler first, whatever
                        // its request type.
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), jsonResponse);
                        switch (requestType) {
                            case 204:
                                // A missing "ret" throws JSONException, and the catch below closes
                                // the screen.
                                boolean ret = jsonResponse.getBoolean("ret");
                                if (ret) {
                                    // list_view_type is optional; when it is absent or null, the
                                    // type stays at its default of 0.
                                    if (!jsonResponse.isNull("list_view_type")) {
                                        _episode_type = jsonResponse.getInt("list_view_type");
                                    }
                                    showBasicEpisodeList();
                                } else {
                                    timeOut();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        timeOut();
                    }
                }
            };
}
