/*
 * One product entry with name, kind, id and integer price; Lombok @Data generates the accessors.
 */
package com.zalrivel.topviewer.model;

import lombok.Data;

@Data
public class TstroreProduct {
    String name;
    String kind;
    String id;
    int price;
}
