/*
 * Shared constants for the app. They cover server hosts, SharedPreferences file names and keys,
 * Intent extra keys, and activity request and result codes. Producers and consumers of the same
 * preference or extra must use the same key from here. The fields not marked final (the camera
 * image path and the hosts) can be reassigned at runtime, so readers see whatever value was last
 * assigned.
 */
package com.elvevia.util;

public class Constants {
	public static final String IMAGE_FOLDER_CAMERA = "camera";
	/**
	 * Not final and starts empty, so any code that reads it gets an empty path until something
	 * assigns it.
	 */
	public static String IMAGE_PATH_CAMERA = "";

    /**
     * The three hosts end with a slash so a relative path can be appended directly. SHORT_URL is a
     * complete endpoint with no trailing slash.
     */
    public static String APP_HOST = "http://app.photobook.example/";
    public static String APP_SHOP_HOST = "http://3g.photobook.example/";
    public static String SHOP_SHARE_HOST = "http://ishop.photobook.example/";
    public static String APPLICATION = "ixdavex";
    public static String SHORT_URL = "http://short.photobook.example/shorten";

	/**
	 * Holds the same text as APPLICATION but is final, so reassigning APPLICATION does not move
	 * the preference file.
	 */
	public static final String SHARED_PREFERENCE_ELVEVIA = "ixdavex";

    public static final String SHARED_PREFERENCE_BIND_DEV = "bind_dev";

    /**
     * Keys inside the preference files. Renaming one orphans any value already stored under the
     * old key.
     */
    public static final String PREFERENCE_SHARE_URL = "share_url";
    public static final String PREFERENCE_SHARED_JSON = "shared_json";
    public static final String PREFERENCE_PHOTOS = "photos";
	public static final String PREFERENCE_MEMBERSHIP = "membership";
	public static final String PREFERENCE_GUIDE = "guide";
    public static final String PREFERENCE_APPLICATION = "application";
    public static final String PREFERENCE_CUSTOMER_DATA = "customer_data";
	public static final String PREFERENCE_ABOUT = "about";
    public static final String PREFERENCE_UPGRADE = "upgrade";
    public static final String PREFERENCE_PERMISSION = "permission";

    /**
     * Field names used to store one cookie, with one key per cookie attribute.
     */
    public static final String PREFERENCE_COOKIE_NAME = "name";
    public static final String PREFERENCE_COOKIE_VALUE = "value";
    public static final String PREFERENCE_COOKIE_VERSION = "version";
    public static final String PREFERENCE_COOKIE_DOMAIN = "domain";
    public static final String PREFERENCE_COOKIE_PATH = "path";

	/**
	 * Keys for the record kept in the bind_dev preference file.
	 */
	public static final String PREFERENCE_BINDDEV_ID = "_id";
	public static final String PREFERENCE_BINDDEV_SHORT = "short";
	
	public static final int PHOTO_MAX_WIDTH = 720; // 最大宽度720

	public static final String EXTRA_COUPON_RECORD = "coupon_record";
	public static final String EXTRA_COUPON = "coupon";
	public static final String EXTRA_COUPON_MOBILE = "coupon_mobile";

	public static final String EXTRA_PHOTO_STRINGS = "photo_string";
	public static final String EXTRA_PHOTO_URL = "photo_url";
    public static final String EXTRA_PHOTO_LOCAL_PATH = "photo_local_path";

	public static final String EXTRA_ABOUT_ELVEVIA = "about";
    public static final String EXTRA_FUNCTION_INTRODUCE = "functionintroduce";
    public static final String EXTRA_ABOUT_DESCRIPTION = "aboutdescription";
    public static final String EXTRA_COMMONQUESTION = "commonquestion";
    public static final String EXTRA_CUSTOMERSERVICEPHONE = "customerservicephone";
    public static final String EXTRA_BUSINESSADVISORYPHONE = "businessadvisoryphone";
    public static final String EXTRA_FROM_ACTIVITY = "from_activity";

	public static final String EXTRA_WEB_URL = "weburl";
	public static final String EXTRA_ALBUM_NEWVERSION = "albumnewversion";

	public static final String EXTRA_SHARE_URL = "shareurl";
	public static final String EXTRA_SHARE_MESSAGE = "sharemessage";
    public static final String EXTRA_SHARE_PHOTO_LOCAL_PATH = "share_photo_local_path";
	
	public static final String EXTRA_PHONE = "phone"; 
	public static final String EXTRA_PHOTO = "photo"; 
	public static final String EXTRA_CAPTCHA = "captcha";

	/**
	 * Request codes are distinct (1 to 5) so onActivityResult can tell which launch returned.
	 */
	public static final int REQUEST_CODE_LAUNCHCAMERA = 1;
	public static final int REQUEST_CODE_COUPON_DETAIL = 2;
	
	public static final int REQUEST_CODE_CAPTCHA_LOGIN = 3;

	public static final int REQUEST_CODE_LOGIN_SUCCESS = 4;
	public static final int REQUEST_CODE_LOGIN = 5;

	/**
	 * Lies well outside the request-code range and differs from Activity.RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_CODE_FINISH = 1000;

	public static final String EXTRA_ALLOW_CANCEL = "allowcancel";
	public static final String EXTRA_HAS_COLLECTED = "hascollected";

	/**
	 * Extra keys sharing the showmsg_ prefix that together carry one message: thumbnail bytes,
	 * title, text and link.
	 */
	public static final String BAThumbData = "showmsg_thumb_data";
	public static final String STitle = "showmsg_title";
	public static final String SMessage = "showmsg_message";
	public static final String SUrl = "showmsg_url";
}
