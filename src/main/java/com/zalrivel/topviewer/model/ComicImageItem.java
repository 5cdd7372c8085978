/*
 * Builds the download URL for one page image of a comic episode. Callers first set the comic,
 * episode and image number and the two base paths. getImageUrl then picks the low-quality path
 * when the "data_saving" preference is on. It appends comic, episode and image number plus the
 * app's image suffix, and prefixes the server base URL unless the path is already absolute
 * http(s).
 */
package com.zalrivel.topviewer.model;

import android.content.SharedPreferences;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.Globals;

public class ComicImageItem {
    private int image_idx;

    public int getImage_idx() {
        return image_idx;
    }

    private String content_path;
    private String content_path_low;
    private String url_path;
    private int comic_idx;
    private int ep_idx;

    public void setComic_idx(int comic_idx) {
        this.comic_idx = comic_idx;
    }

    public void setEp_idx(int ep_idx) {
        this.ep_idx = ep_idx;
    }

    public void setImage_number(int image_number) {
        this.image_number = image_number;
    }

    public void setUrl_path(String url_path) {
        this.url_path = url_path;
    }

    public void setContent_path(String content_path) {
        this.content_path = content_path;
    }

    public void setContent_path_low(String content_path_low) {
        this.content_path_low = content_path_low;
    }



    private int image_number;

    /**
     * image_idx is set only here and is separate from image_number, which is what the URL uses.
     */
    public ComicImageItem(int image_index) {
        this.image_idx = image_index;
    }

    /**
     * Example: base "/comics/", comic 12, episode 3, image 7 gives uriServer() + "/comics/12/3/7"
     * + suffix. No separator is added after the base, so it must end with one, and the chosen path
     * must be set before calling because startsWith is called on it directly.
     */
    public String getImageUrl() {
        String urlString;

        String basePath = content_path;

        // 데이터 절약 모드에서는 저화질 이미지 경로 사용
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences();
        // The default of true means the low-quality path is used whenever the preference has never
        // been stored.
        Boolean data_saving = sharedPreferences.getBoolean("data_saving", true);
        if (data_saving == true) {
            basePath = content_path_low;
        }

        if (basePath.startsWith("http://") || basePath.startsWith("https://")) {
            urlString = basePath + comic_idx + "/" + ep_idx + "/" + image_number
                    + AppController.getInstance().getImageUrlSuffix();
        } else {
            urlString = Globals.sharedInstance().uriServer() + basePath + comic_idx + "/" + ep_idx + "/" + image_number
                    + AppController.getInstance().getImageUrlSuffix();
        }
        return urlString;
    }
}
