/*
 * Response envelope wrapping a TstoreResult; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package com.zalrivel.topviewer.model;

import lombok.Data;

@Data
public class TstoreIAPResponse {
    String api_version;
    String identifier;
    String method;
    TstoreResult result;
}
