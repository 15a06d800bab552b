/*
 * Deletes a file or a whole directory tree depth-first.
 */
package com.ZaldaTo.common.utils;

import java.io.File;

public class FileUtils {

    /**
     * 删除文件或整个目录.
     */
    public static boolean removeFile(String path) {
        return removeFile(new File(path));
    }

    private static boolean removeFile(File file) {
        // listFiles returns null for plain files, so only directories recurse. Children go first,
        // because delete fails on a non-empty directory. Only the top-level result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child);
            }
        }
        return file.delete();
    }
}
