/*
 * Posts four ratings, a text and a contact to a comment endpoint built from the current album
 * application's shop, customer, application and album ids, and reports whether the JSON reply's
 * success flag is true. It returns false with no request when offline or when no album application
 * exists, and also on any exception.
 */
package com.elvevia.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvevia.MyApplication;
import com.elvevia.bin.AlbumApplication;
import com.elvevia.net.Download;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBack implements IFeedBack {

    /**
     * Overwritten on every send that reaches the URL step; nothing reads it before it is set.
     */
    private String url = "";

    @Override
    public boolean send(Context context, float ratting1, float ratting2, float ratting3,
            float ratting4, String content, String phone) {
        boolean isSuccess = false;

        // -1 means no network connection
        if (ZoeUtils.getNetworkType(context) == -1) {
            return isSuccess;
        }

        try {

            AlbumApplication albumApplication = MyApplication.mAlbumApplication;
            if (albumApplication != null) {
                // Example: ids 3, 7, 12 and 5 append
                // /shop/3/customer/7/application/12/album/5/comment to the host.
                url = "http://api.server.example"
                        + String.format("/shop/%s/customer/%s/application/%s/album/%s/comment",
                                albumApplication.getShop().getId(),
                                albumApplication.getCustomer().getId(),
                                albumApplication.getId(),
                                albumApplication.getAlbum().getId());
                SharedPreferences sharedPreferences = context.getSharedPreferences("bind_dev", Context.MODE_PRIVATE);
                String deviceId = sharedPreferences.getString("short", "");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("device", deviceId);
                // The four ratings map in order to photographer, dresser, result and service, each
                // sent as float text, so 4.5f becomes "4.5".
                params.put("photographer", String.valueOf(ratting1));
                params.put("dresser", String.valueOf(ratting2));
                params.put("result", String.valueOf(ratting3));
                params.put("service", String.valueOf(ratting4));
                params.put("content", content);
                params.put("contact", phone);

                String json = Download.getResponseForPost(url, params);
                if (!TextUtils.isEmpty(json)) {
                    JSONObject result = new JSONObject(json);
                    // A reply without a success key counts as failure.
                    isSuccess = result.optBoolean("success", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }
}
