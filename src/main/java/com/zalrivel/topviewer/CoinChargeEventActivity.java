/*
 * Event version of the coin charge screen: a window with no toolbar that stays open when touched
 * outside. It requests event billing items, shows them in a single-choice list and loads an
 * optional banner image through the shared image loader. The activity itself listens to list
 * clicks and to the image loader. Whenever the activity is destroyed, onDestroy records in shared
 * preferences that the event was shown and when.
 */
package com.zalrivel.topviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zalrivel.topviewer.adapter.CoinChargeEventAdapter;
import com.zalrivel.topviewer.model.CoinChargeItem;
import com.zalrivel.topviewer.util.ToptoonRequestManager;
import com.zalrivel.topviewer.util.Utils;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinChargeEventActivity extends BaseChargeActivity implements
        AdapterView.OnItemClickListener, ImageLoader.ImageListener {

    private ImageView _banner_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_charge_event);
        setFinishOnTouchOutside(false);

        if (_toolbar != null)
            _toolbar.setVisibility(View.GONE);

        _progress_layout = (RelativeLayout)findViewById(R.id.progress_layout);

        Vector<CoinChargeItem> items = new Vector<CoinChargeItem>();

        _charge_list = (ListView)findViewById(R.id.charge_list);
        // Single choice; onItemClick passes the tapped position to the adapter's SetCheckedItem.
        _charge_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _charge_adapter = new CoinChargeEventAdapter(this, items);
        _charge_list.setAdapter(_charge_adapter);
        _charge_list.setOnItemClickListener(this);

        _banner_image = (ImageView)findViewById(R.id.banner_image);
        Button button = (Button)findViewById(R.id.purchase_button);
        Button close_button = (Button)findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no logged-in user nothing is requested and the list stays empty.
        String user_id = AppController.getLoginUser().getLoginUserId();
        if( null != user_id) {
            requestBillingInfo(user_id);
        }
    }

    @Override
    protected  void onDestroy(){
        // Runs on every destroy, including a close after an error, and before super.onDestroy.
        saveChargeEventFinished();
        super.onDestroy();
    }

    @Override
    protected void onStart(){
        super.onStart();
        getWindow().setWindowAnimations(R.style.ToptoonNoticeAnimations);

    }// onStart

    private void saveChargeEventFinished(){
        // Stored in whole seconds; for example 125400 ms is saved as 125.
        long current_seconds = System.currentTimeMillis() / 1000;
        SharedPreferences sp = AppController.getInstance().getSharedPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("charge_event_shown", true);
        edit.putLong("charge_event_seconds", current_seconds);
        // commit writes synchronously on the calling thread, here the main thread, before
        // returning.
        edit.commit();
    }

    /**
     * Handles the reply the same way CoinChargeActivity does, with a dialog, toast or
     * requestUserCoins on failure. Success also loads the banner, but sets no billing helper and
     * no API-log flag.
     */
    protected void requestBillingInfo(String user_id){
        showProgress();
        ToptoonRequestManager server = new ToptoonRequestManager();
        server.RequestEventBillingInfos(new ToptoonRequestManager.ToptoonRequestListener() {
            @Override
            public void onFinishRequest(ToptoonRequestManager requestManager, int requestType, JSONObject json) {
                if (json == null) {
                    hideProgress();
                    Utils.ShowMessageDialog(CoinChargeEventActivity.this, "json value is null.");
                }else {
                    try {
                        Utils.GlobalMessageProc(AppController.getInstance().getCurrentBaseActivity(), json);

                        // 206: billing info request
                        if (206 == requestType) {
                            if (!json.getBoolean("ret")) {
                                hideProgress();
                                Toast.makeText(getApplicationContext(), "server return false.", Toast.LENGTH_SHORT).show();
                            } else {
                                // The banner is optional: a missing key or an empty url leaves the
                                // banner view as the layout sets it, and a failed load hides it
                                // through onErrorResponse.
                                if (json.has("banner_img")) {
                                    String banner_url = json.getString("banner_img");
                                    if (null != banner_url && 0 < banner_url.length()) {
                                        // This activity is passed as the ImageListener, so the
                                        // result arrives in onResponse or onErrorResponse.
                                        _image_loader.get(banner_url, CoinChargeEventActivity.this);
                                    }
                                }
                                Vector<CoinChargeItem> items = requestManager.ParseBillingItems(json);
                                _charge_adapter.AddItems(items);
                                hideProgress();
                            }
                        } else {
                            Toast.makeText(CoinChargeEventActivity.this, "unknown request:" + Integer.toString(requestType), Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        hideProgress();
                        requestUserCoins();
                    }
                }
            }
        }, user_id);
    }// requestBillingInfo

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list only records the selection through the adapter; no purchase starts on a tap.
        _charge_adapter.SetCheckedItem(position);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        _banner_image.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
        if(null != imageContainer.getBitmap()) {
            _banner_image.setImageBitmap(imageContainer.getBitmap());
        }
    }
}
