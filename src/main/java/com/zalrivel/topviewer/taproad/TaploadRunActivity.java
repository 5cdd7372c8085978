/*
 * Verifies that the user has installed an advertised app and reports that install to the reward
 * server. onCreate copies the campaign parameters from the launching intent into fields, then runs
 * GetGAIDTask to read the advertising id off the UI thread. onPostExecute either shows a message
 * and closes the activity, or stores the id in GAID and starts a worker thread. That thread
 * fetches the public IP, asks the server for the campaign's package name, checks that package on
 * the device, and reports the install. Server replies are shown in the status TextView on the UI
 * thread: failure replies close the activity after two seconds, and success launches the
 * advertised app and then ends the process.
 */
package com.zalrivel.topviewer.taproad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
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

/**
 * The campaign fields are written in onCreate and read later by the worker thread, so they must be
 * set before GetGAIDTask is executed.
 */
public class TaploadRunActivity extends BaseActivity {
    /**
     * A field stays null when the intent lacks that extra, and encodeParam then sends the text
     * null. GAID is filled only after the advertising id is read.
     */
    String supplier, campaignkey, affiliate, usn, browser, GAID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taproad_run);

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

    /**
     * String.valueOf turns a null value into the four letters null instead of throwing. UTF-8 is a
     * standard charset on every Java platform, so the declared exception is not expected in
     * practice. Example: "a b&c" encodes to "a+b%26c".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * A package counts as installed when getPackageInfo finds it. Only NameNotFoundException is
     * mapped to false, so any other runtime exception reaches the caller. The GET_ACTIVITIES flag
     * does not change the true or false answer.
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
     * Runs AdvertisingIdClient off the main thread, because getAdvertisingIdInfo must not be
     * called on the UI thread. The id, or the marker, reaches onPostExecute on the UI thread.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            // The marker is returned unchanged when any of the three caught exceptions occurs, and
            // onPostExecute checks for it.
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
        protected void onPostExecute(final String result) {
            final TextView statusText = (TextView) findViewById(R.id.textView);
            // When the id could not be read, the same Play Store account message used for the
            // server's no advertise id reply is shown, and the activity closes after the delay.
            if (result == "notfoundGAID") {
                statusText.setText("구글Play스토어에 계정을 등록하셔야 사용이 가능합니다.");
                finishActivity();
            } else {
                // GAID is assigned before Thread.start, so the worker thread is guaranteed to see
                // the value.
                GAID = result;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // permitAll lifts StrictMode limits for this worker thread only; the
                        // network calls below already run off the main thread.
                        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        try {
                            String ip = "";

                            // The ip endpoint's body is read line by line and only the last line
                            // is kept, so a one-line body yields the IP. An empty body leaves ip
                            // as the empty string, which is still sent.
                            URL ipUrl = new URL("http://reward-ads.example/inbound/ip.php");
                            URLConnection ipConnection = ipUrl.openConnection();
                            BufferedReader in = new BufferedReader(new InputStreamReader(ipConnection.getInputStream()));
                            String line;
                            while ((line = in.readLine()) != null) {
                                ip = line;
                            }
                            in.close();

                            // Any failure in the package lookup or in the install report is caught
                            // by the handlers after this block. Those handlers only print a stack
                            // trace, so the status text is left unchanged and the activity stays
                            // open.
                            try {
                                // Asks the server which package name belongs to this supplier and
                                // campaign key.
                                URL packageUrl = new URL("http://reward-ads.example/inbound/apppackage.php?supplier="+encodeParam(supplier)+"&campaign_key="+encodeParam(campaignkey));
                                URLConnection packageConnection = packageUrl.openConnection();

                                BufferedReader in2 = new BufferedReader(new InputStreamReader(packageConnection.getInputStream()));
                                String pkg_data = "";
                                String line2;
                                // Lines are joined with no separator and then trimmed, so
                                // surrounding whitespace or a trailing newline does not affect the
                                // comparisons below.
                                while ((line2 = in2.readLine()) != null) {
                                    pkg_data += line2;
                                }
                                in2.close();
                                String result_pkg = pkg_data.trim();
                                // The worker thread cannot touch views directly, so the message
                                // goes through runOnUiThread. The return then ends the thread
                                // without checking the package.
                                if (result_pkg.equals("incorrect ad")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText("잘못된 광고입니다.\n새로고침 후 다시 시도해보세요.");
                                            finishActivity();
                                        }
                                    });
                                    return;
                                }

                                // The install is reported only when the returned package exists on
                                // this device; otherwise the user is asked to install the app
                                // first.
                                if(isPackageInstalled(getApplicationContext(), result_pkg)){//설치되었으면

                                    try {
                                        // Sends the campaign ids, the user serial, the IP and the
                                        // advertising id, each URL-encoded, to the install
                                        // endpoint.
                                        URL installedUrl = new URL("http://reward-ads.example/inbound/appinstalled.php?supplier="+encodeParam(supplier)+"&campaign_key="+encodeParam(campaignkey)+"&affiliate="+encodeParam(affiliate)+"&usn="+encodeParam(usn)+"&ip="+encodeParam(ip)+"&adid="+encodeParam(GAID));
                                        URLConnection installedConnection = installedUrl.openConnection();

                                        BufferedReader in3 = new BufferedReader(new InputStreamReader(installedConnection.getInputStream()));
                                        String entry_data = "";
                                        String line3;
                                        while ((line3 = in3.readLine()) != null) {
                                            entry_data += line3;
                                        }
                                        in3.close();

                                        String result_entry = entry_data.trim();

                                        // Splits on the literal two-character separator ||. For
                                        // example, "success||com.example.app" gives ["success",
                                        // "com.example.app"], and a reply with no separator gives
                                        // a one-element array.
                                        final String[] result_entry_split = result_entry.split("\\|\\|");

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A reply field that is missing, for example a
                                                // supplier refused reply with no second part, throws
                                                // inside this try. The exception is only printed, so
                                                // the status text stays as it was.
                                                try {
                                                    if (result_entry_split[0].trim().equals("success")) {
                                                        statusText.setText("광고 참여가 확인되었습니다.\n잠시 후 새로고침하시면 리워드가 지급됩니다.");
                                                        // The Handler is created while running on the UI
                                                        // thread, so it uses the main looper. After one
                                                        // second it launches the app named in the second
                                                        // reply field, if there is one, and then kills this
                                                        // process. That ends the activity without calling
                                                        // finish.
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // getLaunchIntentForPackage returns null for a
                                                                // package with no launcher activity. Together with
                                                                // the length check, this skips the launch when the
                                                                // name is missing or cannot be launched.
                                                                Intent intent = result_entry_split.length > 1 ? getPackageManager().getLaunchIntentForPackage(result_entry_split[1].trim()) : null;
                                                                if (intent != null) startActivity(intent);
                                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                            }
                                                        }, 1000);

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
                                                    } else if (result_entry_split[0].trim().equals("non entry")) {
                                                        statusText.setText("광고를 참여 시작하신 내역이 없습니다.\n처음부터 다시 진행하시기 바랍니다.");
                                                        finishActivity();
                                                        return;
                                                    } else if (result_entry_split[0].trim().equals("no return")) {
                                                        statusText.setText("광고 참여 중 오류가 발생했습니다.\n새로고침 후 다시 시도해보세요.");
                                                        finishActivity();
                                                        return;
                                                    } else if (result_entry_split[0].trim().equals("supplier refused")) {
                                                        // For this reply, the second field carries the text
                                                        // to show to the user.
                                                        statusText.setText(result_entry_split[1].trim());
                                                        finishActivity();
                                                        return;
                                                    }else {
                                                        // Any reply text not matched above is shown to the
                                                        // user as it stands.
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
                                }
                                else{//앱이 설치되지 않았으면
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText("앱이 설치되지 않았습니다. 설치 후 시도해주세요.");
                                            finishActivity();
                                        }
                                    });
                                    return;
                                }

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

        /**
         * Closes the activity after a short delay.
         */
        private void finishActivity() {
            // The Handler is bound to the current thread's looper. finishActivity is called from
            // onPostExecute and from runOnUiThread runnables, so that looper is the main one. The
            // delay of 2*1000 ms, two seconds, leaves the status text visible before finish closes
            // the activity.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2*1000);
        }
    }
}
