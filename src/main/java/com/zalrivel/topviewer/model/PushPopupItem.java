/*
 * Carries the fields of one push popup notification and flattens them into an Android Parcel so it
 * can be passed between components. The public constructor fills every field directly, while the
 * Parcel constructor, reached through CREATOR, delegates to readFromParcel. readFromParcel must
 * consume values in exactly the order writeToParcel emits them.
 */
package com.zalrivel.topviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PushPopupItem implements Parcelable {

    public int notiType;
    public String title;
    public String message;
    public String iconUrl;
    public String imageUrl;
    public String longText;
    public int notiAction;
    public String notiUrl;
    public String btn_text;
    public int notiId;

    public PushPopupItem(int notiType, String title, String message, String icon, String imageUrl, String longText,
                         int notiAction, String notiUrl, String btn_text, int notiId){
        this.notiType = notiType;
        this.title = title;
        this.message = message;
        this.iconUrl = icon;
        this.imageUrl = imageUrl;
        this.longText = longText;
        this.notiAction = notiAction;
        this.notiUrl = notiUrl;
        this.btn_text = btn_text;
        this.notiId = notiId;
    }

    public PushPopupItem(Parcel source){
        this.readFromParcel(source);
    }

    public static final String key = "PushPopupItem";

    /**
     * Both createFromParcel overloads ignore the class loader and build the item from the parcel
     * alone; newArray returns a typed PushPopupItem array so arrays read back from a parcel have
     * the right component type.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.ClassLoaderCreator() {

        @Override
        public Object createFromParcel(Parcel source, ClassLoader loader) {
            return new PushPopupItem(source);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return new PushPopupItem(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new PushPopupItem[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads eleven values by position, mirroring writeToParcel one for one, including notiType
     * read a second time after notiAction; adding, removing or reordering a field must change both
     * methods, or every later field shifts.
     */
    public void readFromParcel(Parcel in) {
        this.notiType = in.readInt();
        this.title = in.readString();
        this.message = in.readString();
        this.iconUrl = in.readString();
        this.imageUrl = in.readString();
        this.longText = in.readString();
        this.notiAction = in.readInt();
        this.notiType = in.readInt();
        this.notiUrl = in.readString();
        this.btn_text = in.readString();
        this.notiId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notiType);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(iconUrl);
        dest.writeString(imageUrl);
        dest.writeString(longText);
        dest.writeInt(notiAction);
        dest.writeInt(notiType);
        dest.writeString(notiUrl);
        dest.writeString(btn_text);
        dest.writeInt(notiId);
    }
}
