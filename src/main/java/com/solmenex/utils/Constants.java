/*
 * Gathers app-wide constants: numeric request codes, server addresses, keys for values passed
 * between screens and keys for stored preferences. Most fields are fixed, but a few are plain
 * statics that can be reassigned.
 */
package com.solmenex.utils;

public class Constants {
    /**
     * All request codes here are distinct, so code comparing a returned code against them can tell
     * which request answered; a new code must not reuse a value.
     */
    public static final int REQUEST_CODE_SETNAME = 1;
    public static final int REQUEST_CODE_SETMOBILE = 2;
    public static final int REQUEST_CODE_BUILDVALBUM = 3;
    public static final int REQUEST_CODE_CONTACT = 4;
    public static final int REQUEST_CODE_SHARE = 5;
    public static final int REQUEST_CODE_SORT_ACTIVITY = 6;
    public static final int REQUEST_CODE_CUT_AVATAR = 7;
    public static final int REQUEST_CODE_SELECT_PHOTO = 9;
    public static final int REQUEST_CODE_SYSTEM_CONTACT = 10;
    public static final int REQUEST_CODE_WEBVIEW = 11;
    public static final int REQUEST_CODE_SETMUSIC = 12;
    public static final int REQUEST_CODE_VIDEOMODEL = 13;

    public static final String HOST = "http://app.host.example/";
    /**
     * These three are not final. UMENG_KEY stays null until something assigns it.
     */
    public static String SHORT_URL = "http://short.example/shorten";
    public static String UMENG_KEY;
    public static String UMENG_CHANNELID = "1";

    // intent中传递值
    public static final String EXTRA_SHARE_MESSAGE = "share_message";
    public static final String EXTRA_SHARE_AVATAR_PATH = "share_avatar_path";
    public static final String EXTRA_SHARE_IMAGE_PATH = "share_image_path";
    public static final String EXTRA_SHARE_URL = "share_url";
    public static final String EXTRA_SHARE_ALBUM_NAME = "share_album_name";
    public static final String EXTRA_FROM_SHARE_SUCCESS = "from_share_success";
    public static final String EXTRA_WEB_URL = "weburl";

    // Preferences中key值
    public final static String SHARED_PREFERENCES_BUILDFAILED_INFO = "uploading";
    public final static String PREFERENCES_WXBFAILED_INFO = "wxbfailed_info";
    public final static String PREFERENCES_WDXFAILED_INFO = "wdxfailed_info";

    // 常量
    public static final String CONTENT = "content";
    public static final String PHONE = "phone";
    public static final String SUCCESS = "success";
}
