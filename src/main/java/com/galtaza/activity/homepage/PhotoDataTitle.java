/*
 * Parcelable holder for one photo's summary: names, image and thumbnail paths, upload time,
 * description and pixel size, so it can be passed inside an Intent or Bundle.
 */
package com.galtaza.activity.homepage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PhotoDataTitle提供了相册摘要数据的存储结构
 */
public class PhotoDataTitle implements Parcelable {

    public String title;// 相册名称
    public String caption;// 相册标题
    public String imagePath;// 图片路径
    public String thumbPath;// 缩略图
    public String uploadTime;// 上传时间
    public String description;// 简介
    public int width;// 图片宽度
    public int height;// 图片高度

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Write order must match createFromParcel exactly: six strings, then width and height.
     * Reordering or adding a field on only one side corrupts every value read after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(caption);
        dest.writeString(imagePath);
        dest.writeString(thumbPath);
        dest.writeString(uploadTime);
        dest.writeString(description);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<PhotoDataTitle> CREATOR = new Parcelable.Creator() {
        @Override
        public PhotoDataTitle createFromParcel(Parcel source) {
            PhotoDataTitle mPhoto = new PhotoDataTitle();
            mPhoto.title = source.readString();
            mPhoto.caption = source.readString();
            mPhoto.imagePath = source.readString();
            mPhoto.thumbPath = source.readString();
            mPhoto.uploadTime = source.readString();
            mPhoto.description = source.readString();
            mPhoto.width = source.readInt();
            mPhoto.height = source.readInt();
            return mPhoto;
        }

        @Override
        public PhotoDataTitle[] newArray(int size) {
            // Lets the platform build a typed array when a list of these is read back from a
            // Parcel.
            return new PhotoDataTitle[size];
        }
    };
}
