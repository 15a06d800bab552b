/*
 * Uploads a recorded video to the server in resumable slices. publish finds the row by path, marks
 * it PREING and starts one Upload thread per video id, kept in mUploads while it runs so that
 * publishing the same id again starts nothing. The thread asks upload_init for the server vid,
 * share URL and byte offset already held, then sends 64 KiB slices from that offset through
 * upload_part, taking each next offset from the reply. Each state is written to SdkDbManager
 * before the matching SharerListener callback, and callbacks run on the upload thread. pause only
 * sets a flag that is checked between slices.
 */
package com.ZaldaTo.core;

import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.RecPlay.Sharer.SharerListener;
import com.ZaldaTo.share.ShareType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传本地视频: upload_init 取得服务器 vid 与已收到的偏移, 再按 64 KiB 分片 upload_part.
 * 每个视频一个后台线程, 回调在该线程中发出, 状态和进度同时写入数据库.
 */
public class ShareManager implements IShare {

    /**
     * 65536 bytes per slice, with a shorter last slice. Example: a 150000-byte file fully accepted
     * goes as 65536, 65536 and 18928 bytes.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    private final Context mContext;
    private final SdkDbManager mDb;
    /**
     * Concurrent because publish, pause and isUploading run on caller threads while each upload
     * thread removes its own entry when it ends.
     */
    private final Map<String, Upload> mUploads = new ConcurrentHashMap<String, Upload>();

    public ShareManager(Context context, SdkDbManager db) {
        mContext = context;
        mDb = db;
    }

    @Override
    public boolean isUploading(String videoId) {
        // True from publish until the thread ends by completing, pausing or failing.
        return videoId != null && mUploads.containsKey(videoId);
    }

    @Override
    public String getShareUrl(String videoId) {
        Video video = mDb.getVideo(videoId);
        return video == null ? null : video.getVideoShareUrl();
    }

    /**
     * 开始或继续上传 path 对应的视频, 返回视频 id; 不是录制的视频时返回 "".
     */
    public synchronized String publish(String path, String title, String desc) {
        // Only paths that SdkDbManager has a row for can be uploaded.
        Video video = mDb.getVideoByPath(path);
        if (video == null) {
            LogUtils.e("publish: no recorded video at " + path);
            return "";
        }
        String videoId = video.getVideoId();
        // publish is synchronized, so the check and the put cannot interleave between two callers
        // for one id. A publish for an id already uploading does not change its title or
        // description.
        if (!mUploads.containsKey(videoId)) {
            mDb.updateShareInfo(videoId, title, desc);
            // -1 keeps the stored progress, so a resumed upload shows its old percent until the
            // first new slice is sent.
            mDb.updateUploadState(videoId, ShareType.PREING.value(), -1);
            Upload upload = new Upload(videoId);
            mUploads.put(videoId, upload);
            new Thread(upload, "upload-" + videoId).start();
        }
        return videoId;
    }

    /**
     * 在当前分片之后停止上传, 之后再次 publish 从服务器的偏移继续.
     */
    public void pause(String videoId) {
        Upload upload = videoId == null ? null : mUploads.get(videoId);
        if (upload != null) {
            // The loop checks this flag only before each slice, so a slice already being sent
            // still finishes and reports progress.
            upload.paused = true;
        }
    }

    private class Upload implements Runnable {

        final String videoId;
        volatile boolean paused;

        Upload(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void run() {
            for (SharerListener l : RecPlay.Sharer.sListeners) {
                l.onUploadPreparing(videoId);
            }
            HttpClient client = HttpUtils.getHttpClient();
            RandomAccessFile file = null;
            try {
                Video video = mDb.getVideo(videoId);
                File source = new File(video.getVideoUrl());
                file = new RandomAccessFile(source, "r");
                long size = file.length();
                // The stored server vid, null on a first upload, lets the server resume the same
                // upload; the reply gives the offset it already holds.
                JSONObject data = call(client, Constants.API_HOST + "/video/upload_init", HttpUtils.form(
                        "uid", String.valueOf(PreferencesUtils.getInt(mContext, "uid")),
                        "appid", PreferencesUtils.getAppId(mContext),
                        "title", video.getVideoTitle(), "desc", video.getVideoDesc(),
                        "size", String.valueOf(size), "duration", String.valueOf(video.getVideoDuration()),
                        "vid", mDb.getServerVid(videoId)));
                String vid = data.getString("vid");
                String shareUrl = data.getString("share_url");
                // If the server already holds the whole file, offset >= size, no slice is sent and
                // the state goes straight to FINISH.
                long offset = data.getLong("offset");
                mDb.updateServerVideo(videoId, vid, shareUrl);
                mDb.updateUploadState(videoId, ShareType.PREPARED.value(), -1);
                for (SharerListener l : RecPlay.Sharer.sListeners) {
                    l.onUploadPrepared(videoId, shareUrl);
                }
                mDb.updateUploadState(videoId, ShareType.STARTUPLOAD.value(), -1);
                for (SharerListener l : RecPlay.Sharer.sListeners) {
                    l.onUploadStarted(videoId);
                }
                boolean finished = offset >= size;
                while (!finished && !paused) {
                    // The loop runs only while offset < size, so the length is at least 1 and at
                    // most CHUNK_SIZE, which fits in an int.
                    byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, size - offset)];
                    file.seek(offset);
                    file.readFully(chunk);
                    MultipartEntity entity = new MultipartEntity();
                    entity.addPart("vid", HttpUtils.text(vid));
                    entity.addPart("offset", HttpUtils.text(String.valueOf(offset)));
                    entity.addPart("file", new ByteArrayBody(chunk, source.getName()));
                    data = call(client, Constants.API_HOST + "/video/upload_part", entity);
                    // The next offset comes from the server, not from offset plus slice length, so
                    // when the server accepted fewer bytes or answered 1030 with its own offset,
                    // the next read seeks there.
                    offset = data.getLong("offset");
                    finished = data.optInt("finished") == 1 || offset >= size;
                    // Example: 65536 bytes held of 262144 gives 25.0, stored as 25 and passed to
                    // listeners as 25.0.
                    float percent = size == 0 ? 100f : offset * 100f / size;
                    mDb.updateUploadState(videoId, ShareType.PROGRESS.value(), (int) percent);
                    for (SharerListener l : RecPlay.Sharer.sListeners) {
                        l.onUploadProgress(videoId, percent);
                    }
                }
                if (finished) {
                    mDb.updateUploadState(videoId, ShareType.FINISH.value(), 100);
                    // The entry is removed before the callbacks run, so isUploading is already
                    // false inside them.
                    mUploads.remove(videoId);
                    for (SharerListener l : RecPlay.Sharer.sListeners) {
                        l.onUploadCompleted(videoId);
                    }
                } else {
                    // The loop ended on the pause flag; progress is left at the last stored
                    // percent.
                    mDb.updateUploadState(videoId, ShareType.PAUSE.value(), -1);
                    mUploads.remove(videoId);
                    for (SharerListener l : RecPlay.Sharer.sListeners) {
                        l.onUploadPaused(videoId);
                    }
                }
            } catch (ServerError e) {
                // The server's result_code is reported; IO and JSON errors are reported with code
                // -1.
                failed(e.code, e.getMessage());
            } catch (IOException e) {
                failed(-1, e.toString());
            } catch (JSONException e) {
                failed(-1, e.toString());
            } finally {
                mUploads.remove(videoId);
                // Each upload takes its own client, so shutting it down here ends only this
                // upload's connections.
                client.getConnectionManager().shutdown();
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        LogUtils.e(e.toString());
                    }
                }
            }
        }

        private void failed(int code, String msg) {
            LogUtils.e("upload " + videoId + " failed: " + code + " " + msg);
            mDb.updateUploadState(videoId, ShareType.ERROR.value(), -1);
            mUploads.remove(videoId);
            for (SharerListener l : RecPlay.Sharer.sListeners) {
                l.onUploadFailed(videoId, code, msg);
            }
        }

        /**
         * 发送请求并返回 result_data; 1030 (偏移不一致) 时服务器给出它的偏移, 同样返回.
         */
        private JSONObject call(HttpClient client, String url, HttpEntity entity)
                throws IOException, JSONException, ServerError {
            JSONObject root = HttpUtils.post(client, url, entity);
            int code = root.getInt("result_code");
            // 1 is success; 1030 is also accepted because its result_data carries the server's own
            // offset. Any other code becomes a ServerError with that code and message, which run
            // reports through onUploadFailed.
            if (code != 1 && code != 1030) {
                throw new ServerError(code, root.optString("msg"));
            }
            return root.getJSONObject("result_data");
        }
    }

    /**
     * Carries result_code out of call so failed can pass it to listeners.
     */
    private static class ServerError extends Exception {

        final int code;

        ServerError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
