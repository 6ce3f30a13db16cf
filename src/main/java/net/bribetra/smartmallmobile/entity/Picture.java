/*
 * Builds a picture's download URL and its local cache path from a base URL and file name. A caller
 * makes a Picture with a type, then calls setPicture with a base and name or with a full URL.
 * setPicture takes the last path segment as the name, builds the download URL, and puts the local
 * file under the disk image directory in a per-type subfolder, creating it if needed. toString
 * returns that local path, which the other entities print.
 */
package net.bribetra.smartmallmobile.entity;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.Serializable;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

@SuppressLint("DefaultLocale")
public class Picture implements Serializable {
    private static final long serialVersionUID = 1L;
    public String pictureName;
    public String pictureUrl;
    public String pictureLocal;
    /**
     * 是否只需要原始图片
     */
    private boolean isOnlyOriginal = false;
    public PictureType pictureType;

    /**
     * The type picks the local subfolder, so it must not be null: setPicture switches on it, and
     * switching on a null enum throws NullPointerException.
     */
    public Picture(PictureType type) {
        this.pictureType = type;
    }

    public void setPicture(String pictureUrlBase, String pictureName) {
        // A blank base leaves every field untouched, even if the name is set.
        if (StringUtils.isBlank(pictureUrlBase)) {
            return;
        }
        setPicture(makeUrlWithPath(pictureUrlBase, pictureName));
    }

    /**
     * pictureName has to be set before makeUrlWithImageSizeType runs, since that method reads it.
     */
    public void setPicture(String url) {
        // A blank URL leaves the name, URL and local path as they were.
        if (StringUtils.isBlank(url)) {
            return;
        }
        pictureName = parseNameByUrl(url);
        pictureUrl = makeUrlWithImageSizeType(url);
        String localDir = DiskStorage.getInstance().getImageDir();
        switch (this.pictureType) {
            case NORMAL:
                localDir += "/normal";
                break;
            case UNITY:
                localDir += "/unity";
                break;
        }
        File f = new File(localDir);
        if (!f.exists()) {
            FileUtil.createDir(localDir);
        }
        // E.g. name "a.png" under image dir D with type UNITY gives "D/unity/a.png".
        pictureLocal = String.format("%s/%s", localDir, pictureName);

    }

    private String makeUrlWithImageSizeType(String url) {
        String urlPrefix = url;
        int pos = url.lastIndexOf("/");
        // With no slash, or one only at index 0, the whole URL is kept as the prefix.
        if (pos > 0) {
            urlPrefix = url.substring(0, pos - 1);
        }
        int index = ImageSizeType.ORIGINAL.getValue();
        if (!isOnlyOriginal) {
            switch (this.pictureType) {
                case NORMAL:
                    index = ImageSizeType.ANDROIDMEDIUM.getValue();
                    break;
                case UNITY:
                    index = ImageSizeType.UNITY.getValue();
                    break;
            }
        }
        // the computed size index is not applied; the original size (0) is always requested
        return String.format("%s%d/%s", urlPrefix, 0, pictureName);
    }

    @SuppressLint("DefaultLocale")
    private String makeUrlWithPath(String pictureUrlBase, String pictureName) {
        String separator = "";
        if (!pictureUrlBase.endsWith("/") && !pictureName.startsWith("/")) {
            separator = "/";
        }
        return String.format("%s%s%s", pictureUrlBase, separator, pictureName);
    }

    /**
     * Returns the text after the last "/"; a URL with no slash, or one only at index 0, is
     * returned whole.
     */
    private String parseNameByUrl(String url) {
        String name = url;
        int pos = url.lastIndexOf("/");
        if (pos > 0) {
            name = url.substring(pos + 1);
        }
        return name;
    }

    @Override
    public String toString() {
        // Null until setPicture succeeds.
        return pictureLocal;
    }

    /**
     * 图片类型
     * Picture type
     */
    public static enum PictureType {
        NORMAL(1),          //普通图片
        UNITY(2);           //3D图片
        private int value;

        private PictureType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 图片尺寸类型
     * pictrue size type
     */
    public static enum ImageSizeType {
        ORIGINAL(0),        //原始尺寸 Original Size
        LOW(1),             //小 Low Size
        IOSMEDIUM(2),
        IOSHIGH(3),
        IOSXHIGH(4),
        ANDROIDMEDIUM(5),
        ANDROIDHIGH(6),
        ANDROIDXHIGH(7),
        JCP(8),
        UNITY(9),
        IOSHD(10),
        ANDROIDHD(11);
        private int value;

        private ImageSizeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
