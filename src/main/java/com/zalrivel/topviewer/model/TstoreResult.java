/*
 * Result block with code, message, count, txid, receipt and a TstroreProduct list; Lombok @Data
 * generates the accessors.
 */
package com.zalrivel.topviewer.model;

import java.util.List;

import lombok.Data;

@Data
public class TstoreResult {
    String code;
    String message;
    int count;
    String txid;
    String receipt;
    List<TstroreProduct> product;

}
