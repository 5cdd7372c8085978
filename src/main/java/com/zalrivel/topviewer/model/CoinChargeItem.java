/*
 * Describes one coin purchase option: base coins, bonus coins, prices, discount and extra points,
 * plus optional event text and link. Getters format these for display with DecimalFormat. Money,
 * coin and percent strings use patterns read from app string resources through AppController,
 * while points and the benefit line use a fixed "#,###" pattern. Event message and URL stay null
 * unless set with non-empty text, and the has methods test exactly that.
 */
package com.zalrivel.topviewer.model;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.R;

import java.text.DecimalFormat;

public class CoinChargeItem {
    public boolean IsDefault;
    public String ItemCode;
    public String Name;

    private int _item_idx;
    private int _coin;
    private int _bonus;
    private int _bonus2;
    private int _pay_money;
    private int _real_money;
    private int _discount_percent;
    private int _additional_point;

    public boolean IsPopular;
    public boolean IsValid;

    private String _event_message;      // 이벤트 메시지
    private String _event_url;          // 이벤트 URL 링크

    /**
     * Only the code is set; counts, money, discount and points are zeroed, both flags are false,
     * and Name, _bonus2 and the event fields keep Java defaults.
     */
    public CoinChargeItem(String item_code) {
        ItemCode = item_code;
        _coin = 0;
        _bonus = 0;
        _pay_money = 0;
        _real_money = 0;
        _discount_percent = 0;
        _additional_point = 0;
        IsPopular = false;
        IsValid = false;
    }

    /**
     * _real_money, _discount_percent, _additional_point and _bonus2 are left at their default 0,
     * and IsValid starts false.
     */
    public CoinChargeItem(String item_code, int coin, int bonus, int money, boolean is_popular) {
        ItemCode = item_code;
        _coin = coin;
        _bonus = bonus;
        _pay_money = money;
        IsPopular = is_popular;
        IsValid = false;
    }

    public void setPayMoney(int money) {
        _pay_money = money;
    }

    public String getPayMoneyString() {
        String fmtVal = AppController.getInstance().getResources().getString(R.string.format_decimal_money);
        DecimalFormat formatter = new DecimalFormat(fmtVal);

        return formatter.format(_pay_money);
    }

    public void setRealMoney(int money) {
        _real_money = money;
    }

    public String getRealMoneyString() {
        String fmtVal = AppController.getInstance().getResources().getString(R.string.format_decimal_money);
        DecimalFormat formatter = new DecimalFormat(fmtVal);

        return formatter.format(_real_money);
    }

    public void setCoin(int coin) {
        _coin = coin;
    }

    public String getCoinString() {
        return getCoinString(_coin);
    }

    public void setBonus(int bonus) { _bonus = bonus; }

    public void setBonus2(int bonus){_bonus2 = bonus;}

    public String getBonusString() {
        return getCoinString(_bonus);
    }

    public String getBonus2String() {
        return getCoinString(_bonus2);
    }

    /**
     * Returns "" unless the bonus is positive. Otherwise it formats the bonus-to-coin ratio as a
     * float, e.g. coin 100 and bonus 20 give 0.2, and the resource pattern decides how that ratio
     * is shown.
     */
    public String getBonusPercent() {
        String formattedString;
        if (!hasBonus()) {
            formattedString = "";
            return formattedString;
        }

        String fmtVal = AppController.getInstance().getResources().getString(R.string.format_percent);

        DecimalFormat formatter = new DecimalFormat(fmtVal);

        float percent = (float)_bonus / _coin;
        formattedString = formatter.format(percent);
        return formattedString;
    }

    /**
     * Plain int sum, e.g. 100 coins plus 20 bonus gives 120; bonus2 is not included.
     */
    public int getTotalCoins() {
        return _coin + _bonus;
    }

    public String getTotalCoinString() {
        return getCoinString(getTotalCoins());
    }

    public boolean hasBonus() {
        return _bonus > 0;
    }

    public void setIndex(int index) {
        _item_idx = index;
    }

    public int getIndex() {
        return _item_idx;
    }

    public void setDiscountPercent(int percent) {
        _discount_percent = percent;
    }

    public int getDiscountPercent() {
        return _discount_percent;
    }

    /**
     * Zero shows as "-"; any other value, including a negative one, gets a "%" suffix, e.g. 15
     * becomes "15%".
     */
    public String getDiscountPercentString() {
        return (_discount_percent == 0)?
                "-" : Integer.toString(_discount_percent) + "%";
    }

    public void setAdditionalPoint(int point) {
        _additional_point = point;
    }

    public int getAdditionalPoint() {
        return _additional_point;
    }

    public String getAdditionalPointString() {
        String fmtVal = "#,###";
        DecimalFormat formatter = new DecimalFormat(fmtVal);

        return formatter.format(_additional_point);
    }

    /**
     * With coin 1000 and bonus 150 this yields "1,000 + 150"; a bonus of zero or less drops the "
     * + " part and leaves "1,000".
     */
    public String getBenefitCoinString() {
        String fmtVal = "#,###";
        DecimalFormat formatter = new DecimalFormat(fmtVal);

        String benefit = formatter.format(_coin);
        if (_bonus > 0) {
            benefit += " + " + formatter.format(_bonus);
        }

        return benefit;
    }

    /**
     * Shared by the coin, bonus, bonus2 and total getters; the pattern is reread from resources on
     * every call.
     */
    private String getCoinString(int coin) {
        String fmtVal = AppController.getInstance().getResources().getString(R.string.format_decimal_coin);
        DecimalFormat formatter = new DecimalFormat(fmtVal);

        return formatter.format(coin);
    }

    /**
     * Null or empty input is ignored, so an earlier message is kept and this setter can never
     * clear it; the same holds for setEventUrlString.
     */
    public void setEventMessage(String message) {
        if (message != null && message.length() > 0) {
            _event_message = message;
        }
    }

    public boolean hasEventMessage() {
        return _event_message != null;
    }

    public String getEventMessage() {
        return _event_message;
    }

    public void setEventUrlString(String urlString) {
        if (urlString != null && urlString.length() > 0) {
            _event_url = urlString;
        }
    }

    public boolean hasEventUrlString() {
        return _event_url != null;
    }

    public String getEventUrlString() {
        return _event_url;
    }
}
