/*
 * Starts a user's participation in an ad campaign by registering an entry with the reward server
 * and then opening the ad. onCreate reads the campaign parameters from the intent and runs
 * GetGAIDTask to fetch the advertising id off the UI thread. With an id, a worker thread builds a
 * telecom code from which carrier app-store packages are installed, fetches the public IP, and
 * sends all of this to the entry endpoint. The reply is split on || and handled on the UI thread.
 * A success opens the ad URL in a browser or sends the user to install the app; other replies show
 * a message and close the activity after two seconds.
 */
package com.zalrivel.topviewer.taproad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zalrivel.topviewer.BaseActivity;
import com.zalrivel.topviewer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * <b>Step...</b><br>
 * 1. get advertise id. - async task...<br>
 * 2. get My IP address. - strict mode...<br>
 * 3. register the entry. - advertise id and ip need...<br>
 * 4. act on the result.
 */

public class TaploadTrecvActivity extends BaseActivity {
    /**
     * The campaign fields are set in onCreate before GetGAIDTask runs and are read by the worker
     * thread. A missing extra leaves a field null, which encodeParam sends as the text null.
     */
    String supplier, campaignkey, affiliate, usn, browser, GAID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taproad_trecv);

        // get intent data...
        Intent intent = getIntent();
        if(intent != null) {
            supplier = intent.getStringExtra("sup");
            campaignkey = intent.getStringExtra("ckey");
            affiliate = intent.getStringExtra("afi");
            usn = intent.getStringExtra("usn");//유저일련번호
            browser = intent.getStringExtra("browser");
        }

        (new GetGAIDTask()).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null value is encoded as the text null rather than throwing. For example, "1||3" encodes
     * to "1%7C%7C3".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Returns false only for NameNotFoundException; any other runtime exception reaches the
     * caller.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        try {
            ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens the URL with whichever app handles ACTION_VIEW. Any exception, such as
     * ActivityNotFoundException when no app matches or a failure on a null URL, is printed and
     * swallowed.
     */
    public void callBrowser(String url) {
        try {
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Targets the package com.android.chrome with setPackage when it is installed, and otherwise
     * falls back to callBrowser. Unlike callBrowser, the direct startActivity call here is not
     * wrapped in a try.
     */
    public void callChrome(String url) {
        String packageName = "com.android.chrome";

        if (isPackageInstalled(this, packageName)) {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task rather than on top of this
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setPackage(packageName);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else {
            callBrowser(url);
        }
    }

    /**
     * Closes the activity after a short delay.
     */
    private void finishActivity() {
        // This is called only from onPostExecute and runOnUiThread runnables, so the Handler binds
        // to the main looper. finish runs after 2*1000 ms, two seconds, so the status text stays
        // readable.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2*1000);
    }

    /**
     * Reads the advertising id on a background thread, because getAdvertisingIdInfo must not run
     * on the main thread. The result is delivered to onPostExecute on the UI thread.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            // The marker survives only when one of the three caught exceptions occurs.
            String read_data = "notfoundGAID";
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                read_data = adInfo.getId();
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                // Advertising id unavailable; keep the "notfoundGAID" marker.
            }
            return read_data;
        }

        @Override
        protected void onPostExecute(String result) {
            final TextView statusText = (TextView) findViewById(R.id.statusText);
            // Without an id, no server call is made; the Play Store account message is shown and
            // the activity closes.
            if (result == "notfoundGAID") {
                statusText.setText("구글Play스토어에 계정을 등록하셔야 사용이 가능합니다.");
                finishActivity();
            } else {
                // GAID is stored before Thread.start, so the worker thread sees it.
                GAID = result;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //T스토어(SKT), 올레(KT), LG(LGU+) 앱스토어 설치 여부
                        boolean tstore = false;
                        boolean uplus = false;
                        boolean olleh = false;

                        // tstore depends on a single package check. olleh and uplus become true
                        // when any one of their listed packages is installed.
                        tstore = isPackageInstalled(getApplicationContext(), "com.skt.skaf.A000Z00040");
                        if (isPackageInstalled(getApplicationContext(), "com.kt.olleh.istore")) olleh = true;
                        if (isPackageInstalled(getApplicationContext(), "com.kt.olleh.app.store")) olleh = true;
                        if (isPackageInstalled(getApplicationContext(), "com.kt.olleh.storefront")) olleh = true;
                        if (isPackageInstalled(getApplicationContext(), "android.lgt.appstore")) uplus = true;
                        if (isPackageInstalled(getApplicationContext(), "com.lguplus.appstore")) uplus = true;

                        // Appends codes in the fixed order 1, 2, 3, separated by ||. For example,
                        // the first and third stores present gives "1||3", and none present leaves
                        // the empty string, which is still sent.
                        String telecom = "";
                        if(tstore) telecom = "1";
                        if(olleh) { if(telecom != "") telecom += "||";  telecom += "2"; }
                        if(uplus) { if(telecom != "") telecom += "||";  telecom += "3"; }

                        // permitAll relaxes StrictMode for this worker thread only.
                        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        try {
                            // Create a URL for the desired page
                            String ip = "";
                            // Only the last line of the ip endpoint's body is kept; an empty body
                            // leaves ip empty.
                            URL ipUrl = new URL("http://reward-ads.example/inbound/ip.php");
                            URLConnection ipConnection = ipUrl.openConnection();
                            BufferedReader in = new BufferedReader(new InputStreamReader(ipConnection.getInputStream()));

                            String line;
                            while ((line = in.readLine()) != null) {
                                ip = line;
                            }
                            in.close();

                            try {
                                // Registers the entry with the campaign ids, user serial, telecom
                                // code, IP and advertising id, each URL-encoded.
                                URL entryUrl = new URL("http://reward-ads.example/inbound/entry.php?supplier="+encodeParam(supplier)+"&campaign_key="+encodeParam(campaignkey)+"&affiliate="+encodeParam(affiliate)+"&usn="+encodeParam(usn)+"&telecom="+encodeParam(telecom)+"&ip="+encodeParam(ip)+"&adid="+encodeParam(GAID));
                                URLConnection entryConnection = entryUrl.openConnection();
                                BufferedReader in2 = new BufferedReader(new InputStreamReader(entryConnection.getInputStream()));

                                String entry_data = "";
                                String line2;
                                while ((line2 = in2.readLine()) != null) {
                                    // Lines are joined without a separator and trimmed before the
                                    // reply is parsed.
                                    entry_data += line2;
                                }
                                in2.close();

                                String result_entry = entry_data.trim();
                                // For example, a reply "success||2||X" splits into status success,
                                // campaign type 2 and ad value X. A reply without || yields a
                                // one-element array.
                                final String[] result_entry_split = result_entry.split("\\|\\|");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A success reply needs at least three fields, and type 1
                                        // needs a fourth field. A shorter reply throws inside this
                                        // try and is only printed, leaving the status text
                                        // unchanged.
                                        try {
                                            if (result_entry_split[0].trim().equals("success")) {

                                                // Logs the whole split reply at error level under
                                                // the tag "Result : ".
                                                Log.e("Result : " ,Arrays.toString(result_entry_split));

                                                // The campaign type and ad value are taken without
                                                // trimming, so surrounding spaces would make a type
                                                // fail every equality check below.
                                                String CampaignType= result_entry_split[1];
                                                String AdValue = result_entry_split[2];
                                                statusText.setText("광고에 참여합니다.");

                                                // types 2-6 open the ad URL in a browser; type 1 is an app install ad
                                                if(CampaignType.equals("2") || CampaignType.equals("3") || CampaignType.equals("4") ||
                                                        CampaignType.equals("5") || CampaignType.equals("6")){

                                                    Log.e("Result : " ,Arrays.toString(result_entry_split));

                                                    // The success branch never calls finishActivity, so
                                                    // this activity stays open behind the browser.
                                                    callBrowser(AdValue);
                                                }
                                                else if (CampaignType.equals("1")) {//설치광고
                                                    // For an install ad, the fourth field is the package
                                                    // name used for the local check.
                                                    String PackageName = result_entry_split[3];

                                                    // An already installed app stops the flow here with
                                                    // a message, and the activity stays open.
                                                    if(isPackageInstalled(getApplicationContext(), PackageName)){//설치되었으면
                                                        statusText.setText("광고 앱이 이미 설치된 핸드폰입니다.");
                                                        return;
                                                    }
                                                    else{//설치되지 않았으면
                                                        statusText.setText("앱 설치화면으로 이동합니다.");

                                                        // AdValue serves as the store link. A missing
                                                        // handler for it throws into the surrounding try,
                                                        // where it is only printed.
                                                        Intent market=new Intent(Intent.ACTION_VIEW, Uri.parse(AdValue));
                                                        startActivity(market);
                                                    }
                                                }
                                                else return;
                                            } else if (result_entry_split[0].trim().equals("incorrect ad")) {
                                                statusText.setText("잘못된 광고입니다.\n새로고침 후 다시 시도해보세요.");
                                                finishActivity();
                                                return;
                                            } else if (result_entry_split[0].trim().equals("incorrect affiliate")) {
                                                statusText.setText("광고 참여 중 오류가 발생했습니다.\n새로고침 후 다시 시도해보세요.");
                                                finishActivity();
                                                return;
                                            } else if (result_entry_split[0].trim().equals("already_user")) {
                                                statusText.setText("해당 아이디로 이미 참여한 광고입니다.");
                                                finishActivity();
                                                return;
                                            } else if (result_entry_split[0].trim().equals("no advertise id")) {
                                                statusText.setText("구글Play스토어에 계정을 등록하셔야 사용이 가능합니다.");
                                                finishActivity();
                                                return;
                                            } else if (result_entry_split[0].trim().equals("already_phone")) {
                                                statusText.setText("해당 핸드폰으로 이미 참여한 광고입니다.");
                                                finishActivity();
                                                return;
                                            } else if (result_entry_split[0].trim().equals("DB insert error")) {
                                                // This database error reply gets the same generic
                                                // error message as no return and incorrect
                                                // affiliate.
                                                statusText.setText("광고 참여 중 오류가 발생했습니다.\n새로고침 후 다시 시도해보세요.");
                                                finishActivity();
                                                return;
                                            } else if (result_entry_split[0].trim().equals("no return")) {
                                                statusText.setText("광고 참여 중 오류가 발생했습니다.\n새로고침 후 다시 시도해보세요.");
                                                finishActivity();
                                                return;
                                            } else if (result_entry_split[0].trim().equals("delete install")) {
                                                // The server's delete install reply means the ad app
                                                // was installed on this phone before, so the entry
                                                // is refused.
                                                statusText.setText("광고앱이 이미 설치되었던 핸드폰입니다.");
                                                finishActivity();
                                                return;
                                            } else {
                                                // Any reply not matched above is shown to the user
                                                // as it stands, and the activity then closes.
                                                statusText.setText(result_entry_split[0].trim());
                                                finishActivity();
                                                return;
                                            }
                                        } catch (final Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (final SocketTimeoutException e1) {
                                e1.printStackTrace();
                            } catch (final java.net.MalformedURLException e) {
                                e.printStackTrace();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        } catch (final SocketTimeoutException e1) {
                            e1.printStackTrace();
                        } catch (final java.net.MalformedURLException e) {
                            e.printStackTrace();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}
