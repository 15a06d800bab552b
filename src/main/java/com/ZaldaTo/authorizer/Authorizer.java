/*
 * Holds the current user, restoring it from the SDK preference file or obtaining it from the
 * server by login or as a guest account. The constructor restores a user only when a username was
 * saved. save writes every field and then swaps the volatile reference, so threads that call
 * getUser see the new user. login and initGuest both go through request, which posts a form to
 * API_HOST and returns result_data only when result_code is 1; toUser then turns that object into
 * a User.
 */
package com.ZaldaTo.authorizer;

import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.RecException;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用户: 保存在设置中; 没有用户时向服务器申请游客帐号 (用户名即 uid).
 */
public class Authorizer {

    private final Context mContext;
    /**
     * Written by the guest thread and by login, read from any thread; null until a user is
     * restored or obtained.
     */
    private volatile User mUser;

    public Authorizer(Context context) {
        mContext = context;
        // The username key alone decides whether a saved user exists; missing uid and sex come
        // back as 0, missing strings as null.
        if (PreferencesUtils.getString(context, "username") != null) {
            User user = new User();
            user.setUid(PreferencesUtils.getInt(context, "uid"));
            user.setUsername(PreferencesUtils.getString(context, "username"));
            user.setPassword(PreferencesUtils.getString(context, "password"));
            user.setNick(PreferencesUtils.getString(context, "nick"));
            user.setSex(PreferencesUtils.getInt(context, "sex"));
            mUser = user;
        }
    }

    public User getUser() {
        return mUser;
    }

    /**
     * Synchronized so a login and a late guest result cannot interleave their preference writes;
     * whichever save runs second decides both the stored fields and mUser.
     */
    public synchronized void save(User user) {
        PreferencesUtils.putInt(mContext, "uid", user.getUid());
        PreferencesUtils.putString(mContext, "username", user.getUsername());
        PreferencesUtils.putString(mContext, "password", user.getPassword());
        PreferencesUtils.putString(mContext, "nick", user.getNick());
        PreferencesUtils.putInt(mContext, "sex", user.getSex());
        mUser = user;
    }

    /**
     * 用户名和密码登录, 成功后保存并返回服务器给出的用户. 服务器拒绝时抛出 AuthorizerException.
     */
    public User login(User user) throws AuthorizerException, RecException {
        // A server rejection arrives as AuthorizerException and a network or parse failure as
        // RecException; in both cases nothing is saved.
        JSONObject data = request("/user/login", "username", user.getUsername(), "password", user.getPassword());
        User result = toUser(data);
        // The stored password is the one the caller passed in. The head image URL goes into
        // extProp under the key Head_image_url, with a capital H.
        result.setPassword(user.getPassword());
        result.setSex(data.optInt("sex"));
        if (data.has("head_image_url")) {
            result.setExtProp("Head_image_url", data.optString("head_image_url"));
        }
        save(result);
        return result;
    }

    /**
     * 没有保存的用户时, 在后台申请游客帐号.
     */
    public void initGuest(final String appId, final String channel) {
        // Checked once, before the thread starts; an existing user means no request is made.
        if (mUser != null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread because HttpUtils.post blocks. Any RecException,
                    // AuthorizerException included, is only logged and leaves mUser null.
                    JSONObject data = request("/user/guest", "appid", appId, "channel", channel);
                    User guest = toUser(data);
                    guest.setPassword(data.optString("password"));
                    save(guest);
                } catch (RecException e) {
                    LogUtils.e("guest account failed: " + e.getMessage());
                }
            }
        }, "guest-account").start();
    }

    /**
     * uid and username are required, and a missing or mistyped value becomes RecException; nick
     * falls back to optString's empty string.
     */
    private User toUser(JSONObject data) throws RecException {
        try {
            User user = new User();
            user.setUid(data.getInt("uid"));
            user.setUsername(data.getString("username"));
            user.setNick(data.optString("nick"));
            return user;
        } catch (JSONException e) {
            throw new RecException("bad user data", e);
        }
    }

    /**
     * params are name/value pairs passed on to HttpUtils.form. Example:
     * {"result_code":1003,"msg":"..."} throws AuthorizerException(1003, msg), and an HTTP 500
     * answer throws AuthorizerException(500, reason phrase).
     */
    private JSONObject request(String path, String... params) throws RecException {
        try {
            JSONObject root = HttpUtils.post(Constants.API_HOST + path, HttpUtils.form(params));
            int code = root.getInt("result_code");
            if (code != 1) {
                // AuthorizerException is a RecException but neither an IOException nor a
                // JSONException, so it leaves the method unchanged.
                throw new AuthorizerException(code, root.optString("msg"));
            }
            return root.getJSONObject("result_data");
        } catch (HttpResponseException e) {
            throw new AuthorizerException(e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            throw new RecException("network error", e);
        } catch (JSONException e) {
            throw new RecException("bad answer", e);
        }
    }
}
