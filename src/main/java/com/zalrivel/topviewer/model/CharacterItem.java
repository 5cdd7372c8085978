/*
 * Plain holder for a character's index, image URL, name and description. The hand-written
 * accessors take the place of the ones Lombok's @Data would otherwise generate.
 */
package com.zalrivel.topviewer.model;

import lombok.Data;

@Data
public class CharacterItem {
    private int index;
    private String imageUrlString;
    private String name;
    private String desc;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getImageUrlString() {
        return imageUrlString;
    }

    public void setImageUrlString(String imageUrlString) {
        this.imageUrlString = imageUrlString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * An ordinary void method with an empty body, not a constructor, so calling it changes
     * nothing.
     */
    public void EpisodeCharacterItem() {

    }
}
