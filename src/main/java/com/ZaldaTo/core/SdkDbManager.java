/*
 * Keeps a local SQLite table of recorded videos. A row is inserted when a recording ends and is
 * later updated with a rename, share text, upload state and progress, and the server's video id
 * and share link. Every read goes through query, which turns each cursor row into a Video, newest
 * first. Every change by id goes through update, keyed by the row id as a string. The hand-record
 * flag set by updateDbWithHandRecord is consumed by the next insertVideo, so the two must be
 * called in that order for a row to be marked.
 */
package com.ZaldaTo.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ZaldaTo.common.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地录制视频表: 录制结束时插入一行, 上传状态/进度/分享地址/服务器 vid 也记在这里.
 */
public class SdkDbManager extends SQLiteOpenHelper {

    private static final String TABLE = "video";
    /**
     * Newest create_time first; _id DESC breaks ties between rows with equal create time, so the
     * later insert comes first.
     */
    private static final String ORDER = "create_time DESC, _id DESC";

    /** 当前这次录制是用户在悬浮窗上手动开始的, 录制结束插入记录时写入 hand_record */
    private volatile boolean mHandRecord;

    public SdkDbManager(Context context) {
        // Database version 1; raising it runs onUpgrade, which discards every stored row.
        super(context, "zaldato_video.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // share_type holds ShareType.value(), so its default 0 is UNKNOW. progress starts at 0,
        // and server_vid and share_url stay null until ShareManager stores the upload_init reply.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, name TEXT,"
                + " new_name TEXT, icon TEXT, duration INTEGER, create_time INTEGER, size INTEGER,"
                + " hand_record INTEGER DEFAULT 0, title TEXT, description TEXT, share_type INTEGER DEFAULT 0,"
                + " progress INTEGER DEFAULT 0, share_url TEXT, server_vid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table instead of migrating it, so any upgrade loses local recording history
        // and upload state.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void updateDbWithHandRecord() {
        // Only arms the flag; the next insertVideo writes it and clears it, so it marks exactly
        // one following row.
        mHandRecord = true;
    }

    /**
     * 插入一条录制记录, 返回记录 id (即 Video.getVideoId()).
     */
    public String insertVideo(String path, String name, String icon, long duration, long createTime, long size) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("name", name);
        values.put("icon", icon);
        values.put("duration", duration);
        values.put("create_time", createTime);
        values.put("size", size);
        values.put("hand_record", mHandRecord ? 1 : 0);
        // Cleared after use so that a later recording not started by hand is stored with
        // hand_record 0.
        mHandRecord = false;
        // insert returns the new rowid, or -1 when the insert fails, which comes back here as the
        // string "-1".
        return String.valueOf(getWritableDatabase().insert(TABLE, null, values));
    }

    /**
     * 全部视频, 最新的在前.
     */
    public List<Video> getVideoList() {
        return query(null, null);
    }

    public Video getVideo(String videoId) {
        // A null or empty id returns null without touching the database.
        if (TextUtils.isEmpty(videoId)) {
            return null;
        }
        List<Video> list = query("_id = ?", new String[] { videoId });
        // _id is the primary key, so at most one row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    public Video getVideoByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // path is not unique in the schema; if several rows share a path, the newest by ORDER is
        // returned.
        List<Video> list = query("path = ?", new String[] { path });
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean isVideoExist(String videoId) {
        return getVideo(videoId) != null;
    }

    /**
     * 列表中显示的名字: 改过名的用新名字.
     */
    public List<String> getShowNameOfVideo() {
        List<String> names = new ArrayList<String>();
        for (Video video : getVideoList()) {
            // Falls back to the original name when new_name is null or empty; the order matches
            // getVideoList, newest first.
            names.add(TextUtils.isEmpty(video.getVideoNewName()) ? video.getVideoName() : video.getVideoNewName());
        }
        return names;
    }

    public void renameAndUpdateDb(String videoId, String newName) {
        ContentValues values = new ContentValues();
        values.put("new_name", newName);
        // Only new_name changes; name keeps the original, and getShowNameOfVideo picks the new
        // one.
        update(videoId, values);
    }

    public void deleteAndUpdateDbByPath(String path) {
        // Removes every row with this path; only the database is touched here.
        getWritableDatabase().delete(TABLE, "path = ?", new String[] { path });
    }

    public void updateShareInfo(String videoId, String title, String desc) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", desc);
        update(videoId, values);
    }

    /**
     * 更新上传状态 (ShareType.value()); progress 小于 0 时进度不变.
     */
    public void updateUploadState(String videoId, int shareType, int progress) {
        ContentValues values = new ContentValues();
        values.put("share_type", shareType);
        // A negative progress leaves the column as it is, so state-only changes keep the last
        // percent. Example: updateUploadState(id, 7, -1) sets share_type to 7 and leaves progress
        // at 42.
        if (progress >= 0) {
            values.put("progress", progress);
        }
        update(videoId, values);
    }

    public void updateServerVideo(String videoId, String serverVid, String shareUrl) {
        ContentValues values = new ContentValues();
        values.put("server_vid", serverVid);
        values.put("share_url", shareUrl);
        update(videoId, values);
    }

    /**
     * 服务器上的视频 id, 未开始上传时为 null.
     */
    public String getServerVid(String videoId) {
        // Returns null both when no row has this id and when the row has no server vid yet;
        // ShareManager sends this value as "vid" to upload_init.
        Cursor c = getReadableDatabase().query(TABLE, new String[] { "server_vid" }, "_id = ?",
                new String[] { videoId }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void update(String videoId, ContentValues values) {
        // Updating an id that has no row changes nothing, and the count of changed rows is
        // ignored.
        getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { videoId });
    }

    private List<Video> query(String selection, String[] args) {
        List<Video> list = new ArrayList<Video>();
        // A null column list selects all columns, and a null selection returns every row.
        Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, ORDER);
        try {
            while (c.moveToNext()) {
                Video video = new Video();
                // server_vid and hand_record are not copied into Video; getServerVid is the way to
                // read the server id.
                video.setVideoId(c.getString(c.getColumnIndex("_id")));
                video.setVideoUrl(c.getString(c.getColumnIndex("path")));
                video.setVideoName(c.getString(c.getColumnIndex("name")));
                video.setVideoNewName(c.getString(c.getColumnIndex("new_name")));
                video.setVideoIconUrl(c.getString(c.getColumnIndex("icon")));
                video.setVideoDuration(c.getLong(c.getColumnIndex("duration")));
                video.setVideoCreateTime(c.getLong(c.getColumnIndex("create_time")));
                video.setVideoSize(c.getLong(c.getColumnIndex("size")));
                video.setVideoTitle(c.getString(c.getColumnIndex("title")));
                video.setVideoDesc(c.getString(c.getColumnIndex("description")));
                video.setShareType(c.getInt(c.getColumnIndex("share_type")));
                video.setUploadProgress(c.getInt(c.getColumnIndex("progress")));
                video.setVideoShareUrl(c.getString(c.getColumnIndex("share_url")));
                list.add(video);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
