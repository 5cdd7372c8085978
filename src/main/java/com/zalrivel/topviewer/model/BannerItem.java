/*
 * Holds one banner's display data and converts raw server values into forms the app uses. A target
 * string becomes an integer action code, a color index becomes an Android color resource id, and a
 * login flag integer becomes a boolean. A relative image path becomes a full URL built from the
 * server base and the app's image suffix. setDontShowAgain hands the item itself to the app
 * controller's refused-notice list. Callers read the converted values through getAction_type,
 * getColor_res_id, isCheck_login and getImage_path.
 */
package com.zalrivel.topviewer.model;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;
import com.zalrivel.topviewer.R;

public class BannerItem {
    private boolean recommended;
    private boolean fresh;
    private boolean free;
    private boolean popular;
    private boolean check_login;

    public boolean isRecommended() {
		return recommended;
	}



	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}



	public boolean isFresh() {
		return fresh;
	}



	public void setFresh(boolean fresh) {
		this.fresh = fresh;
	}



	public boolean isFree() {
		return free;
	}



	public void setFree(boolean free) {
		this.free = free;
	}



	public boolean isPopular() {
		return popular;
	}



	public void setPopular(boolean popular) {
		this.popular = popular;
	}



	public boolean isCheck_login() {
		return check_login;
	}

	private int idx;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    private String name;
    private String description;

    public int getAction_type() {
        return action_type;
    }

    public int getColor_res_id() {
        return color_res_id;
    }

    private String image_path;
    private String link_url;
    private int action_type;
    private int color_res_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    /**
     * Matches case-insensitively: "_none" gives 0, "_self" 1, "_blank" 2, "_payment" 3,
     * "_webtoon_eplist" 4 and "_book_eplist" 5, so "_BLANK" also yields 2. A null or unrecognised
     * target leaves action_type unchanged, which is 0 on a new item.
     */
    public void setAction_type(String target) {
        if (target != null) {
            if (target.equalsIgnoreCase("_none")) {
                action_type = 0;
            } else if (target.equalsIgnoreCase("_self")) {
                action_type = 1;
            } else if (target.equalsIgnoreCase("_blank")) {
                action_type = 2;
            } else if (target.equalsIgnoreCase("_payment")) {
                action_type = 3;
            } else if (target.equalsIgnoreCase("_webtoon_eplist")) {
                action_type = 4;
            } else if (target.equalsIgnoreCase("_book_eplist")) {
                action_type = 5;
            }
        }
    }

    private static int COLOR_TYPE_BLACK = 1;
    private static int COLOR_TYPE_WHITE = 2;
    /**
     * Stores a resource id, not a color value: 1 gives android.R.color.black, 2 gives white, and
     * any other index, including 0 or negatives, falls back to the app's very dark gray.
     */
    public void setColor_res_id(int colorIndex)
    {
        if (COLOR_TYPE_BLACK == colorIndex)
        {
            this.color_res_id = android.R.color.black;
        }
        else if (COLOR_TYPE_WHITE == colorIndex)
        {
            this.color_res_id = android.R.color.white;
        }
        else
        {
            this.color_res_id = R.color.toptoon_very_dark_gray;
        }
    }

    /**
     * Changes no field here; the item is passed as a whole to AppController.addRefusedNotice.
     */
    public void setDontShowAgain() {
        AppController.getInstance().addRefusedNotice(this);
    }

    /**
     * Only exactly 1 sets the flag; 0, 2 or any negative value clear it.
     */
    public void setCheck_login(int value) {
        if (1 == value) {
            this.check_login = true;
        } else {
            this.check_login = false;
        }

    }

    /**
     * Returns "" when the path is null or its length equals Globals.STRING_LENGTH_EMPTY. A path
     * starting with "http", which also covers https, is returned unchanged. Any other path is
     * concatenated with no separator added, e.g. "/img/a.jpg" becomes uriServer() + "/img/a.jpg" +
     * the image suffix, so the stored path must fit the base URL's slash convention.
     */
    public String getImage_path() {
        if (image_path != null && Globals.STRING_LENGTH_EMPTY != image_path.length()) {
            if (image_path.startsWith("http")) {
                return image_path;
            } else {
                return Globals.sharedInstance().uriServer() + image_path + AppController.getInstance().getImageUrlSuffix();
            }
        } else {
            return "";
        }
    }
}
