/*
 * Posts form requests with a short-lived Apache HTTP client, and turns the cloud video list
 * response into a ResultList of CloudVideoBean. parseJson maps each list item's fields through
 * getString, so a missing field becomes an empty string rather than a failure.
 */
package com.ZaldaTo.ui.utils;

import com.ZaldaTo.ui.model.CloudVideoBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * 以表单方式(UTF-8) POST 参数，返回应答内容；HTTP 状态不是 200 时返回 null
	 */
	public static String commitHttpRequest(String url, List<NameValuePair> params) throws IOException {
		// A new client for each call; the finally block shuts its connection manager down whatever
		// the outcome.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			// The body is read before the status check, so a non-200 response is still read in
			// full before it is dropped.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 取字段的文本值，字段不存在或为 null 时返回 ""
	 */
	public static String getString(JSONObject json, String key) {
		// isNull covers both a missing key and a JSON null, which optString alone would turn into
		// the text null.
		return json.isNull(key) ? "" : json.optString(key);
	}

	/**
	 * 解析 get_cloud_video 的应答；result_code 不为 1 或格式不对时返回 null
	 */
	public static ResultList<CloudVideoBean> parseJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			// A missing result_code throws and lands in the catch; any code other than 1 returns
			// null.
			if (root.getInt("result_code") != 1) {
				return null;
			}
			JSONObject data = root.getJSONObject("result_data");
			JSONArray array = data.getJSONArray("list");
			List<CloudVideoBean> list = new ArrayList<CloudVideoBean>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CloudVideoBean bean = new CloudVideoBean();
				bean.setVid(getString(o, "vid"));
				bean.setTitle(getString(o, "title"));
				bean.setImageUrl(getString(o, "image_url"));
				bean.setShareUrl(getString(o, "share_url"));
				bean.setAddTime(getString(o, "add_time"));
				bean.setDuration(getString(o, "duration"));
				bean.setClickNum(getString(o, "click_count"));
				bean.setCommentCount(getString(o, "comment_count"));
				bean.setUpCount(getString(o, "up_count"));
				bean.setrCount(getString(o, "r_count"));
				list.add(bean);
			}
			ResultList<CloudVideoBean> result = new ResultList<CloudVideoBean>();
			// count comes from result_data, not from the list length, and a missing count also
			// gives null.
			result.setCount(data.getInt("count"));
			result.setResult(list);
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
}
