/*
 * Holds the data for one teaser entry, filled field by field through setters, and turns a genre
 * bit mask into a readable label. getItemCategory tests each genre flag against the mask in a
 * fixed order and joins the matching localized names with a separator. It then trims a trailing
 * separator and turns the rest into spaces. Favor state can be set directly or from an index,
 * where any positive index counts as favored.
 */
package com.zalrivel.topviewer.model;

import android.content.Context;

import com.zalrivel.topviewer.R;

public class TeaserItem {
    /**
     * Each genre is a distinct power of two, so one int can carry several genres at once by OR-ing
     * them; 0 sets no bit.
     */
    private static final int CAT_ROMANCE = 1;
    private static final int CAT_DRAMA = 2;
    private static final int CAT_ALL = 0;
    private static final int CAT_FANTASY = 4;
    private static final int CAT_OMNI = 8;
    private static final int CAT_ACTION = 16;
    private static final int CAT_COMIC = 32;
    private static final int CAT_THRIL = 64;
    private static final int CAT_BL = 128;
    private static final int CAT_CHIVALRY = 256;
    private static final int CAT_SPORTS = 512;



    /**
     * getItemCategory does not read comic_genre or any other field; the mask must be passed in as
     * its cat argument.
     */
    private int idx;
    private int icon;
    private int comic_idx;
    private int banner_type2;
    private int link_target;
    private int comic_genre;
    private int induce_status;
    private int d_day;

    private boolean adult;
    private boolean event;
    private boolean favor;

    private String title;
    private String description;
    private String link_url;
    private String comic_name;
    private String comic_author;
    private String induce_desc;
    private String rating;
    private String d_day_text;
    private String image_url;
    private String favor_count_text;


    /**
     * Reflects whichever setFavor overload ran last.
     */
    public boolean isFavor() {
        return favor;
    }


    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }


    public boolean isEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }


    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getComic_idx() {
        return comic_idx;
    }

    public void setComic_idx(int comic_idx) {
        this.comic_idx = comic_idx;
    }

    public int getBanner_type2() {
        return banner_type2;
    }

    public void setBanner_type2(int banner_type2) {
        this.banner_type2 = banner_type2;
    }

    public int getLink_target() {
        return link_target;
    }

    public void setLink_target(int link_target) {
        this.link_target = link_target;
    }

    public int getComic_genre() {
        return comic_genre;
    }

    public void setComic_genre(int comic_genre) {
        this.comic_genre = comic_genre;
    }

    public int getInduce_status() {
        return induce_status;
    }

    public void setInduce_status(int induce_status) {
        this.induce_status = induce_status;
    }

    public int getD_day() {
        return d_day;
    }

    public void setD_day(int d_day) {
        this.d_day = d_day;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getComic_name() {
        return comic_name;
    }

    public void setComic_name(String comic_name) {
        this.comic_name = comic_name;
    }

    public void setComic_author(String comic_author) {
        this.comic_author = comic_author;
    }

    public String getInduce_desc() {
        return induce_desc;
    }

    public void setInduce_desc(String induce_desc) {
        this.induce_desc = induce_desc;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getD_day_text() {
        return d_day_text;
    }

    public void setD_day_text(String d_day_text) {
        this.d_day_text = d_day_text;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getFavor_count_text() {
        return favor_count_text;
    }

    public void setFavor_count_text(String favor_count_text) {
        this.favor_count_text = favor_count_text;
    }

    /**
     * True only when every bit of the mask is set in value; for example value 6 with bit 4 gives 6
     * & 4 = 4, so true, while bit 1 gives 0, so false.
     */
    private boolean getBitCheck(int value, int bit){
        return (value & bit) == bit;
    }

    /**
     * Loads every label from resources on each call, so the Context must be able to resolve them.
     * cat is read only as a bit mask, and a negative value sets high bits, so -1 matches every
     * genre.
     */
    public String getItemCategory(Context mContext, int cat){
        String categoryTitle = "";
        String strAll = mContext.getResources().getString(R.string.all_comic);
        String strRommance = mContext.getResources().getString(R.string.category_rommance);
        String strDrama = mContext.getResources().getString(R.string.category_drama);
        String strFantagey = mContext.getResources().getString(R.string.category_fantagey);
        String strOmnibus = mContext.getResources().getString(R.string.category_omnibus);
        String strAction = mContext.getResources().getString(R.string.category_action);
        String strComic = mContext.getResources().getString(R.string.category_comic);
        String strThriller = mContext.getResources().getString(R.string.category_thriller);
        String strBLove = mContext.getResources().getString(R.string.category_bl);
        String strMartialArts = mContext.getResources().getString(R.string.category_martial_arts);
        String strSports = mContext.getResources().getString(R.string.category_sports);


        // Drama is tested before romance even though romance has the lower bit, so drama is listed
        // first. After each tested genre a "|" is added only if text exists and does not already
        // end in one, which keeps separators single when genres are skipped.
        if(getBitCheck(cat, CAT_DRAMA))
            categoryTitle += strDrama;
        if(categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_ROMANCE))
            categoryTitle += strRommance;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_FANTASY))
            categoryTitle += strFantagey;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_OMNI))
            categoryTitle += strOmnibus;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_ACTION))
            categoryTitle += strAction;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_COMIC))
            categoryTitle += strComic;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_THRIL))
            categoryTitle += strThriller;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_BL))
            categoryTitle += strBLove;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_CHIVALRY))
            categoryTitle += strMartialArts;
        if(!categoryTitle.endsWith("|") && categoryTitle.length() > 0)
            categoryTitle += "|";

        if(getBitCheck(cat, CAT_SPORTS))
            categoryTitle += strSports;

        // Only the separator after the last matched genre can remain here; for cat = 6 (drama 2 +
        // fantasy 4) the text is the drama label, "|", the fantasy label, "|", and this drops the
        // final "|".
        if (categoryTitle.endsWith("|"))
            categoryTitle = categoryTitle.substring(0, categoryTitle.length() - 1);

        // Separators become spaces, so cat = 6 ends as the drama label, a space and the fantasy
        // label; when no bit matched, including cat = 0, the method returns the four-letter string
        // "null", not a null reference.
        if (categoryTitle.length() > 0)
            categoryTitle = categoryTitle.replace("|", " ");
        else
            categoryTitle = "null";

        return categoryTitle;
    }


    /**
     * Any positive index marks the item favored; 0 and negatives clear it.
     */
    public void setFavor(int fc_idx) {
        if(fc_idx > 0)
            favor = true;
        else
            favor = false;
    }


    public void setFavor(boolean value) {
        favor = value;
    }
}
