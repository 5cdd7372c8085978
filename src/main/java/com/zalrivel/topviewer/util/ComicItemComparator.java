/*
 * Orders ComicItems by one of several keys, chosen with an integer mode, for any sort that takes a
 * Comparator. Each mode compares its own key and breaks ties by comic name, which stays ascending
 * whatever _sort_asc says (except in mode 4). _sort_asc only flips the key comparison, and which
 * end comes first when it is true differs from mode to mode. An unknown mode treats every pair as
 * equal and leaves the order to the sort.
 */
package com.zalrivel.topviewer.util;

import com.zalrivel.topviewer.model.ComicItem;

import java.util.Comparator;

public class ComicItemComparator implements Comparator<ComicItem> {
    /**
     * Mode number that selects the sort key.
     */
    private int _order_by = 0;
    /**
     * True unless the two-argument constructor sets it; see each mode for which end comes first.
     */
    private boolean _sort_asc = true;
    public ComicItemComparator(int order_by) {
        _order_by = order_by;
    }
    public ComicItemComparator(int order_by, boolean sort_asc) {
        _order_by = order_by;
        _sort_asc = sort_asc;
    }
    @Override
    public int compare(ComicItem lhs, ComicItem rhs) {
        int cmp = 0;
        // With _sort_asc true, the smaller Order comes first: Order 2 against 5 gives -1.
        if ( 1 == _order_by ) { // Order
            if (lhs.Order > rhs.Order) {
                cmp = _sort_asc ? 1 : -1;
            } else if (lhs.Order < rhs.Order) {
                cmp = _sort_asc ? -1 : 1;
            } else {
                cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
            }
        } else if ( 4 == _order_by ) { // Comic name
            // The only mode in which false also reverses the name order.
            cmp = _sort_asc ? lhs.getComic_name().compareTo(rhs.getComic_name()) : rhs.getComic_name().compareTo(lhs.getComic_name());
        } else if ( 3 == _order_by) {// view_cnt
            // Mode 3 puts the higher view count first when _sort_asc is true; equal counts fall to
            // the higher Rating, then name.
            if (lhs.getView_cnt() < rhs.getView_cnt()) {
                cmp = _sort_asc ? 1 : -1;
            } else if (lhs.getView_cnt() > rhs.getView_cnt()) {
                cmp = _sort_asc ? -1 : 1;
            } else if (lhs.Rating > rhs.Rating) {
                cmp = _sort_asc ? -1 : 1;
            } else if (lhs.Rating < rhs.Rating) {
                cmp = _sort_asc ? 1 : -1;
            } else {
                cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
            }
        } else if ( 2 == _order_by ) { // Last episode update date, then order
            // With _sort_asc true, the item whose update value compares greater comes first. Equal
            // values fall back to Order, smaller first, and then to name.
            int seq = lhs.getEp_last_upd_dt().compareTo(rhs.getEp_last_upd_dt());
            if (seq < 0) {
                cmp = _sort_asc ? 1 : -1;
            } else if (seq > 0) {
                cmp = _sort_asc ? -1 : 1;
            } else {
                if (lhs.Order > rhs.Order) {
                    cmp = _sort_asc ? 1 : -1;
                } else if (lhs.Order < rhs.Order) {
                    cmp = _sort_asc ? -1 : 1;
                } else {
                    cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
                }
            }
        } else if ( 5 == _order_by) { // Registered date
            // With _sort_asc true, the smaller Reg_dt comes first.
            if ( lhs.Reg_dt < rhs.Reg_dt ) {
                cmp = _sort_asc ? -1 : 1;
            } else if ( lhs.Reg_dt > rhs.Reg_dt ) {
                cmp = _sort_asc ? 1 : -1;
            } else {
                cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
            }
        } else if ( 6 == _order_by) { // Coin price
            // With _sort_asc true, the higher coin sum comes first: 30 against 10 gives -1, so the
            // item with 30 sorts ahead.
            if ( lhs.getSum_coin() > rhs.getSum_coin()) {
                cmp = _sort_asc ? -1 : 1;
            } else if ( lhs.getSum_coin() < rhs.getSum_coin() ) {
                cmp = _sort_asc ? 1 : -1;
            } else {
                cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
            }
        } else if ( 7 == _order_by) { // view_cnt
            // Unlike mode 3, _sort_asc true puts the lower view count first, and ties skip Rating
            // and go straight to name.
            if (lhs.getView_cnt() > rhs.getView_cnt()) {
                cmp = _sort_asc ? 1 : -1;
            } else if (lhs.getView_cnt() < rhs.getView_cnt()) {
                cmp = _sort_asc ? -1 : 1;
            } else {
                cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
            }
        } else if ( 8 == _order_by) { // Last episode update date
            // Same direction as mode 2, but equal update values go straight to name without using
            // Order.
            int seq = lhs.getEp_last_upd_dt().compareTo(rhs.getEp_last_upd_dt());
            if ( seq < 0 ) {
                cmp = _sort_asc ? 1 : -1;
            } else if ( seq > 0 ) {
                cmp = _sort_asc ? -1 : 1;
            } else {
                cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
            }
        } else if ( 9 == _order_by) { // Favorite date
            // With _sort_asc true, the item whose favorite date compares greater comes first, then
            // ties go by name.
            int seq = lhs.getFavoriteDate().compareTo(rhs.getFavoriteDate());
            if ( seq < 0 ) {
                cmp = _sort_asc ? 1 : -1;
            } else if ( seq > 0 ) {
                cmp = _sort_asc ? -1 : 1;
            } else {
                cmp = lhs.getComic_name().compareTo(rhs.getComic_name());
            }
        }

        return  cmp;
    }
}
