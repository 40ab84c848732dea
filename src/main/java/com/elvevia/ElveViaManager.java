/*
 * Loads the galleries together with their albums and photos, keeps them in the local database, and
 * reports the merged result to one callback. A refresh call starts a background task that fetches
 * the gallery list, then one page of albums and photos, writes them to the database and reads them
 * back, so a failed request falls back to stored data. Galleries are keyed by id, given the albums
 * that point at them, and sorted newest first. A non-refresh call only replays the last outcome.
 * The loading state, the result list and the listener are shared by the caller and the task, and
 * only the listener from the latest call is notified.
 */
package com.elvevia;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elvevia.bin.Album;
import com.elvevia.bin.Gallery;
import com.elvevia.bin.Photo;
import com.elvevia.db.DBInstance;
import com.elvevia.net.Download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 个展和专辑数据管理
 */
public class ElveViaManager {
    private static ElveViaManager INSTANCE = null;

    private Context mContext = null;

    /**
     * Lazily creates the single instance under the class lock; the context passed on any later
     * call is ignored.
     */
    public static ElveViaManager getInstance(Context context) {
        synchronized (ElveViaManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new ElveViaManager(context);
            }
            return INSTANCE;
        }
    }

    private OnGetElveViaInterface mOnGetElveViaInterface = null;

    private static final short NOT_LOADING = 0;// 未加载
    private static final short IS_LOADING = 1;// 正在加载
    private static final short LOADING_SUCCESS = 2;// 加载成功
    private static final short LOADING_FAILED = 3;// 加载失败
    /**
     * Moves from NOT_LOADING to IS_LOADING on a refresh, then to LOADING_SUCCESS or LOADING_FAILED
     * when the task posts its result; the non-refresh path branches on it.
     */
    private short mLoadingVAlbums = NOT_LOADING;

    /**
     * Result of the last successful load, sorted newest first, which is replayed to later
     * non-refresh callers.
     */
    private ArrayList<Gallery> mGalleries;

    public void startGetVAlbums(OnGetElveViaInterface inf, boolean refresh,
            int offset) {
        // The listener is replaced on every call, even one that returns early, so a caller joining
        // a running load still receives that load's result from onPostExecute.
        mOnGetElveViaInterface = inf;

        if (refresh) {// 重新加载
            if (mLoadingVAlbums == IS_LOADING) {// 已经在加载，直接返回
                return;
            }

            mLoadingVAlbums = IS_LOADING;// set here, so a second call before the task runs sees it
            new GetVAlbumsTask(offset).execute();

            return;
        }

        // Before any load has finished (NOT_LOADING or IS_LOADING) nothing is called back here; a
        // caller waiting on a running load is answered by onPostExecute instead.
        switch (mLoadingVAlbums) {// 根据当前加载状态作出不同的回应
            case LOADING_SUCCESS:
                if (mOnGetElveViaInterface != null) {
                    mOnGetElveViaInterface.onSuccess(mGalleries);
                }
                break;

            case LOADING_FAILED:
                if (mOnGetElveViaInterface != null) {
                    mOnGetElveViaInterface.onFailed();
                }
                break;

            default:// 其它情况当无数据处理

                break;
        }
    }

    public interface OnGetElveViaInterface {
        void onSuccess(ArrayList<Gallery> gallery_list);

        void onFailed();
    }

    private ElveViaManager(Context context) {
        // Holding the application context keeps the long-lived singleton from holding on to the
        // Activity that asked for it.
        mContext = context.getApplicationContext();
    }

    /**
     * Runs the network and database work off the main thread and returns whether any gallery is
     * known; onPostExecute then records the state and calls the listener on the main thread.
     */
    private class GetVAlbumsTask extends AsyncTask<Void, Void, Boolean> {

        private int offset;

        public GetVAlbumsTask(int offset) {
            this.offset = offset;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mLoadingVAlbums = IS_LOADING;
            // 获取个展信息
            HashMap<String, Gallery> galleriesById = new HashMap<String, Gallery>();
            String galleryUrl = "http://app.gallery.example/gallery/customer/YOUR_CUSTOMER_ID";
            String galleryResult = Download.getResponseForGet(galleryUrl, null);
            // An empty or missing response skips the update, so the galleries read back below are
            // the ones stored by an earlier run.
            if(TextUtils.isEmpty(galleryResult)) {
            } else {
                try {
                    JSONObject galleryData = new JSONObject(galleryResult);
                    boolean succeed = galleryData.getBoolean("success");
                    if(succeed) { // Success
                        JSONArray gallerySet = galleryData.getJSONArray("data");
                        // Only a non-empty list replaces the stored galleries; an empty array
                        // leaves the old ones in place.
                        if(gallerySet != null && gallerySet.length() > 0) {
                            ArrayList<Gallery> galleries = new ArrayList<Gallery>();
                            for (int i = 0; i < gallerySet.length(); i++) {
                                Gallery gallery = Gallery.getGalleryFromJsonObject(gallerySet.getJSONObject(i));
                                // Galleries without an id are dropped because the id is the key
                                // that albums are matched on below.
                                if(gallery != null && !TextUtils.isEmpty(gallery.getId())) {
                                    galleries.add(gallery);
                                }
                            }
                            DBInstance.getInstance(mContext).replaceGalleries(galleries);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            ArrayList<Gallery> dbGalleries = DBInstance.getInstance(mContext)
                    .getGalleries();
            for (Gallery gallery : dbGalleries) {
                galleriesById.put(gallery.getId(), gallery);
            }

            // With no gallery known, albums are not fetched at all and the listener gets onFailed.
            if (galleriesById.isEmpty()) {
                return false;
            }

            // 获取所有专辑
            String elveViaUrl = "http://app.gallery.example/customer/YOUR_CUSTOMER_ID/data";
            HashMap<String, String> picturesParams = new HashMap<String, String>();
            picturesParams.put("offset", Integer.toString(offset));
            String elveViaResult = Download.getResponseForGet(elveViaUrl, picturesParams);
            if(!TextUtils.isEmpty(elveViaResult)) {
                try {
                    JSONObject albumData = new JSONObject(elveViaResult);
                    JSONArray albumSet = albumData.getJSONArray("albums");
                    ArrayList<Album> albums = new ArrayList<Album>();
                    if(albumSet != null && albumSet.length() > 0) {
                        for (int i = 0; i < albumSet.length(); i++) {
                            JSONObject albumObj = albumSet.getJSONObject(i);
                            // Albums whose gallery has an empty id are skipped; a record with no
                            // "gallery" object throws and ends the parse in the catch below before
                            // anything is cleared or inserted.
                            if(!TextUtils.isEmpty(albumObj.getJSONObject("gallery").optString("_id"))) {
                                Album album = Album.getAlbumFromJsonObject(albumObj);
                                albums.add(album);
                            }
                        }
                    }
                    if (offset == 0) {// 重新加载第一页：先清掉已存的专辑和照片
                        DBInstance.getInstance(mContext).clearAlbumAndPhoto();
                    }
                    DBInstance.getInstance(mContext).insertAlbums(albums);
                    
                    // Photos are parsed after the albums are stored, so a JSONException here keeps
                    // this page's albums but stores none of its photos.
                    albumSet = albumData.getJSONArray("pictures");
                    ArrayList<Photo> photos = new ArrayList<Photo>();
                    if(albumSet != null && albumSet.length() > 0) {
                        for (int i = 0; i < albumSet.length(); i++) {
                            JSONObject photoObj = albumSet.getJSONObject(i);
                            if(!TextUtils.isEmpty(photoObj.getJSONObject("album").optString("_id"))) {
                                Photo photo = Photo.getPhotoFromJsonObject(photoObj);
                                photos.add(photo);
                            }
                        }
                    }
                    DBInstance.getInstance(mContext).insertPhotos(photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Albums are read back from the database, so pages saved by earlier calls are
            // included; an album whose gallery id is not in the map is left out of the result.
            ArrayList<Album> dbAlbums = DBInstance.getInstance(mContext).getAlbums(0);
            for (Album album : dbAlbums) {
                String galleryId = album.getGalleryId();
                if (galleriesById.containsKey(galleryId)) {
                    Gallery gallery = galleriesById.get(galleryId);
                    gallery.getAlbums().add(album);
                }
            }
            // The map cannot be empty here because of the check above, so the sort returns a list
            // rather than null.
            mGalleries = sortVAlbumsByTime(new ArrayList<Gallery>(galleriesById.values()));

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The state is set before the callback, so a listener that calls startGetVAlbums again
            // without refresh sees the new outcome.
            if (result) {
                mLoadingVAlbums = LOADING_SUCCESS;
                if (mOnGetElveViaInterface != null) {
                    mOnGetElveViaInterface.onSuccess(mGalleries);
                }
            } else {
                mLoadingVAlbums = LOADING_FAILED;
                if (mOnGetElveViaInterface != null) {
                    mOnGetElveViaInterface.onFailed();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty list; otherwise sorts the same list in place and returns
     * it.
     */
    private ArrayList<Gallery> sortVAlbumsByTime(ArrayList<Gallery> valbums) {
        if (valbums == null || valbums.isEmpty()) {
            return null;
        }

        Collections.sort(valbums, new Comparator<Gallery>() {
            @Override
            public int compare(Gallery lhs, Gallery rhs) {
                // Orders by descending time: lhs 100 and rhs 200 give 1, so the newer rhs goes
                // first.
                return (((rhs.getTime() - lhs.getTime()) > 0) ? 1 : -1);
            }
        });

        return valbums;
    }
}
