package com.zalrivel.topviewer.model;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString for these four fields.
 */
@Data
public class AuthorItem {
    private int idx; // 작가 레코드 인덱스
    private String thumbnailUrlString; // 썸네일
    private String title; // 작가명
    private String desc; // 작가 소개
}
