/*
 * POST helpers that return the answer as JSON, plus the feedback upload. The three-argument post
 * executes the request and reads the body as UTF-8; a non-200 status becomes HttpResponseException
 * before any parsing. The two-argument post wraps it with a fresh client and shuts that client
 * down afterwards. form and text build request bodies. sendErrorLogs combines them, sending every
 * file in ERROR_LOG_DIR together with appid and uid from preferences.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;

import com.ZaldaTo.common.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /** 错误日志目录, 反馈成功后由 QuestionFeedback 删除 */
    public static final String ERROR_LOG_DIR = "/sdcard/youshixiu/.error/";
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns a new client on every call; whoever takes it must shut down its connection manager,
     * as post(url, entity) does.
     */
    public static HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * POST 并把应答解析为 JSON; HTTP 状态不是 200 时抛出 HttpResponseException.
     */
    public static JSONObject post(HttpClient client, String url, HttpEntity entity)
            throws IOException, JSONException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        HttpResponse response = client.execute(post);
        int status = response.getStatusLine().getStatusCode();
        // The body is read before the status check, which consumes the entity on error answers
        // too; a missing entity becomes "".
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        if (status != HttpStatus.SC_OK) {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        // An empty or non-JSON body throws JSONException here.
        return new JSONObject(body);
    }

    public static JSONObject post(String url, HttpEntity entity) throws IOException, JSONException {
        HttpClient client = getHttpClient();
        try {
            return post(client, url, entity);
        } finally {
            // Runs in finally, so connections are released on success and on every exception.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 表单实体, 参数按 名称, 值, 名称, 值 ... 给出; 值为 null 的参数不发送.
     */
    public static HttpEntity form(String... namesAndValues) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The condition i + 1 < length drops a trailing unpaired name: ("a","1","b") sends only
        // a=1, and ("a",null,"b","2") sends only b=2.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
            }
        }
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

    public static StringBody text(String value) throws IOException {
        // A null value becomes an empty part instead of failing, so a blank contact or description
        // still sends.
        return new StringBody(value == null ? "" : value, UTF8);
    }

    /**
     * 发送问题反馈和错误日志. 返回 1 发送成功, -2 没有日志文件, 其它为失败 (服务器的错误码或 -1).
     */
    public static int sendErrorLogs(Context context, String contact, String desc, boolean agree) {
        File[] logs = new File(ERROR_LOG_DIR).listFiles();
        // listFiles returns null when the directory is missing, so a missing and an empty
        // directory both give -2 without contacting the server.
        if (logs == null || logs.length == 0) {
            return -2;
        }
        try {
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("appid", text(PreferencesUtils.getAppId(context)));
            entity.addPart("uid", text(String.valueOf(PreferencesUtils.getInt(context, "uid"))));
            entity.addPart("contact", text(contact));
            entity.addPart("content", text(desc));
            entity.addPart("agree", text(agree ? "1" : "0"));
            for (File log : logs) {
                if (log.isFile()) {
                    // Every log goes under the same part name "log"; subdirectories are skipped.
                    entity.addPart("log", new FileBody(log));
                }
            }
            // The server's result_code is returned as is, so 1 means sent; a missing result_code
            // throws JSONException and ends in -1.
            return post(Constants.API_HOST + "/feedback/send", entity).getInt("result_code");
        } catch (IOException e) {
            LogUtils.e("sendErrorLogs " + e);
        } catch (JSONException e) {
            LogUtils.e("sendErrorLogs " + e);
        }
        // Reached only after an exception; a non-200 answer is an HttpResponseException, which is
        // an IOException, so it also yields -1.
        return -1;
    }
}
