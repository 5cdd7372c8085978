package com.zalrivel.topviewer.model;

import java.util.ArrayList;

import lombok.Data;

/**
 * A home theme: its texts, thumbnail url and the comics it lists.
 */
@Data
public class ThemeItem {
    private int idx;
    private int type;
    private String title;
    private String description;
    private int view_status;
    private int status;
    private String reg_date;
    private String url_path;
    /**
     * childItems starts as an empty list, never null, so comics can be added without a null check.
     */
    private ArrayList<ComicItem> childItems = new ArrayList<ComicItem>();

    public int Order;
}
