/*
 * Realm-stored purchase record keyed by time_idx, with Lombok @Data generating the accessors,
 * equals, hashCode and toString.
 */
package com.zalrivel.topviewer.database.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Data;

@Data
public class PurchaseItems extends RealmObject{
    @PrimaryKey
    long time_idx;

    String payload;
    String account_name;
    String phone_number;

    String device_id;
    String user_id;

    String order_id;
    int billing_index;
    String sku;
}
