/*
 * Keeps the signed-in user's account state in memory: coin balances, mileage, counters, ids, grade
 * and adult-content flags. updateLoginInfo and updateUserInfo copy fields out of server JSON
 * objects, and each treats a null object or a false "result" as a reset path instead. Logging out
 * through setLoginState(false) also stores auto_login as false in the app's shared preferences.
 * The identity getters and isAdultUser return empty or false while logged out, whatever the stored
 * fields hold.
 */
package com.zalrivel.topviewer.model;

import android.content.SharedPreferences;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.R;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    private int coin;
    private int ucoin;
    private int bcoin;
    private String bcoin_day;
    private int bookmark_cnt;
    private int library_cnt;
    private int message_cnt;
    private int mileage;
    private String display_id;
    private String user_id;

    private boolean is_login;
    private boolean is_adult_user;
    /**
     * Starts at 0 and is reset to 0 by the failure paths of both update methods.
     */
    private int user_adult_type_flag = 0;
    /**
     * Raised only by setUser_adult_type_flag; updateLoginInfo writes the flag field directly, so a
     * login never raises it. It is cleared by setAdult_flag_changed(false) or by updateUserInfo's
     * failure path.
     */
    private boolean adult_flag_changed;

    private int index;
    private int unlimited_date;

    private String grade_name;
    private String grade_img_url;
    private String unlimited_string;

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public void setDisplayId(String id) {
        this.display_id = id;
    }

    /**
     * Logging out clears adult state, coin and mileage and stores auto_login = false through
     * apply, which writes asynchronously. Logging in changes only is_login, and the other balances
     * and counters are left as they were in both cases.
     */
    public void setLoginState(boolean isLogin) {
        this.is_login = isLogin;
        if (!isLogin) {
            setAdultState(false);
            this.coin = 0;
            this.mileage = 0;

            SharedPreferences pref = AppController.getInstance().getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("auto_login", false);
            editor.apply();
        }
    }

    public void setAdultState(boolean isAdult) {
        this.is_adult_user = isAdult;
    }

    public void setUser_adult_type_flag(int userflag) {
        this.user_adult_type_flag = userflag;
        adult_flag_changed = true;
    }

    public void setAdult_flag_changed(boolean flag) {
        this.adult_flag_changed = flag;

    }

    public int getIndex() {
        return index;
    }

    public int getCoin() {
        return coin;
    }

    /**
     * Formats coin with a pattern read from string resources on each call; with a pattern such as
     * "#,##0", 12345 becomes "12,345".
     */
    public String getCoinString() {
        String str_format = AppController.getInstance().getApplicationContext().getResources().getString(R.string.format_decimal_coin);
        DecimalFormat decimalFormat = new DecimalFormat(str_format);
        return decimalFormat.format(coin);
    }

    public int getMileage() {
        return mileage;
    }

    public int getBronzeCoin() {
        return bcoin;
    }

    public int getUserCoin() {
        return ucoin;
    }

    public int getBookmarkCount() {
        return bookmark_cnt;
    }

    public int getLibraryCount() {
        return library_cnt;
    }

    public int getMessageCount() {
        return message_cnt;
    }

    public int getUser_adult_type_flag() {
        return user_adult_type_flag;
    }

    public String getUserMileageString() {
        String str_format = AppController.getInstance().getApplicationContext().getResources().getString(R.string.format_decimal_mileage);
        DecimalFormat decimalFormat = new DecimalFormat(str_format);
        return decimalFormat.format(mileage);
    }

    /**
     * Never returns null: being logged out or having no id yet both give an empty string.
     */
    public String getLoginUserId() {
        if (!is_login)
            return "";
        else if (user_id == null)
            return "";
        else
            return user_id;
    }

    public String getDisplayId() {
        if (!is_login)
            return "";
        else if (display_id == null)
            return "";
        else
            return display_id;
    }

    public int getUnlimitedDay(){
        return unlimited_date;
    }

    /**
     * Server text is used whenever updateUserInfo has stored one; otherwise the day count is
     * prefixed, so 3 becomes "D-3".
     */
    public String getUnlimitedText(){
        return unlimited_string == null ? "D-" +unlimited_date : unlimited_string;
    }

    /**
     * login_type defaults to 1 when unset; 2, 3 and 4 map to two-letter keys, and any other value,
     * including 1, yields an empty string.
     */
    public String getLoginTypeKey(){
        int loginType = AppController.getInstance().getSharedPreferences().getInt("login_type", 1);
        String userLoginType ="";
        if (2 == loginType) {
            userLoginType = "nv";
        }else if (3 == loginType) {
            userLoginType = "gg";
        }else if (4 == loginType) {
            userLoginType = "fb";
        }
        return userLoginType;
    }

    public String getBcoinDayText(){
        return bcoin_day;
    }

    public String getGrade_name() {
        return grade_name;
    }

    public String getGrade_img_url() {
        return grade_img_url;
    }

    /**
     * updateUserInfo stores "" when b_coin_day is absent, so only a non-empty server value counts
     * as used.
     */
    public boolean isUsedBcoin(){
        return bcoin_day != null && !bcoin_day.isEmpty();
    }

    public boolean isLogin() {
        return is_login;
    }

    /**
     * Ignores the stored flag while logged out.
     */
    public boolean isAdultUser() {
        return is_login ? is_adult_user : false;
    }

    public boolean isAdult_flag_changed() {
        return adult_flag_changed;
    }

    /**
     * A null object or a false "result" takes the logout path, which also rewrites the auto_login
     * preference. A missing or non-boolean "result" throws before any field changes, and the
     * exception is only printed. On success, absent keys leave earlier values in place.
     */
    public void updateLoginInfo(JSONObject object) {
        try {
            if (object != null && object.getBoolean("result")) {

                setLoginState(true);

                if (object.has("adult")) {
                    // adult counts as true only when its text equals "1", ignoring case.
                    setAdultState(object.getString("adult").equalsIgnoreCase("1"));
                }
                if (object.has("adult_opt")) {
                    // Assigned directly, bypassing the setter, so adult_flag_changed stays as it
                    // was.
                    user_adult_type_flag = object.getInt("adult_opt");
                }

                if (object.has("idx")) {
                    index = object.getInt("idx");
                }
                if (object.has("id")) {
                    user_id = object.getString("id");
                }

            } else {
                setLoginState(false);
                user_adult_type_flag = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Balances are read into locals that default to 0 or "" and are assigned only after all six
     * reads. A bad value among coin through b_coin_day therefore leaves every field untouched,
     * while an absent key zeroes its field. A failure in the later counter reads leaves a partial
     * update.
     */
    public void updateUserInfo(JSONObject object){
        try {
            if (object != null && object.getBoolean("result")) {
                int coin = 0;
                int point = 0;
                int day = 0;
                int ucoin = 0;
                int bcoin = 0;
                String bcoinDay="";

                if(object.has("coin")){
                    coin = object.getInt("coin");
                }
                if(object.has("point")){
                    point = object.getInt("point");
                }
                if(object.has("unlimit_day")){
                    day = object.getInt("unlimit_day");
                }

                if(object.has("u_coin")){
                    ucoin = object.getInt("u_coin");
                }

                if(object.has("b_coin")){
                    bcoin = object.getInt("b_coin");
                }

                if(object.has("b_coin_day")){
                    bcoinDay = object.getString("b_coin_day");
                }

                setCoin(coin);
                setMileage(point);
                this.unlimited_date = day;
                this.ucoin = ucoin;
                this.bcoin = bcoin;
                this.bcoin_day = bcoinDay;

                // isNull is true for a missing key or a JSON null, so unlimited_string is replaced
                // only by a present value and otherwise keeps its previous text.
                if(!object.isNull("unlimit_text"))
                    this.unlimited_string = object.getString("unlimit_text");

                if(object.has("bookmark_cnt")){
                    bookmark_cnt = object.getInt("bookmark_cnt");
                }else{
                    bookmark_cnt = 0;
                }

                if(object.has("library_cnt")){
                    library_cnt = object.getInt("library_cnt");
                }else{
                    library_cnt = 0;
                }

                if(object.has("message_cnt")){
                    message_cnt = object.getInt("message_cnt");
                }else{
                    message_cnt = 0;
                }

                if(object.has("grade_name")){
                    grade_name = object.getString("grade_name");
                }else{
                    grade_name = "";
                }

                if(object.has("grade_img_url")){
                    grade_img_url = object.getString("grade_img_url");
                }else{
                    grade_img_url = "";
                }
            } else {
                // Zeroes balances and counters and clears the adult flags, but leaves ucoin,
                // unlimited_string, login state, index and user_id unchanged.
                setCoin(0);
                setMileage(0);
                this.unlimited_date = 0;

                this.bcoin = 0;
                this.bookmark_cnt = 0;
                this.library_cnt = 0;
                this.message_cnt = 0;
                this.bcoin_day = "";
                this.grade_img_url = "";
                this.grade_name = "";
                this.user_adult_type_flag = 0;
                this.adult_flag_changed = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
