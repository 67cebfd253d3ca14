/*
 * Collects the request's existing log files, filtered by modification time, into one zip per
 * request message ID under the cache directory, using Utils.zipFiles.
 */
package com.renrovan.aics.log;

import com.renrovan.aics.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 把一次日志请求要上传的日志文件打包成 zip
 */
public final class ClientLogFiles {
    private ClientLogFiles() {}

    /**
     * 打包请求上下文里的日志文件；请求给了天数时只收最近这么多天内修改过的文件。
     * 没有可打包的文件时抛出 IOException。
     */
    public static File prepare(File cacheDir, ClientLogUploadContext request) throws IOException {
        File dir = new File(cacheDir, "aics_auto_logs");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Without a day count, since is 0, so every file qualifies; with 3 days, only files
        // modified within the last 72 hours pass.
        long since = request.clientLogDaysProvided
                ? System.currentTimeMillis() - TimeUnit.DAYS.toMillis(request.clientLogDays) : 0L;
        // Characters other than letters, digits, underscore and hyphen become underscores; for
        // example, ID a/b:1 gives client_log_a_b_1.zip.
        File zip = new File(dir, "client_log_" + request.messageId.replaceAll("[^A-Za-z0-9_-]", "_") + ".zip");
        List<File> files = new ArrayList<>();
        for (String path : request.logFiles) {
            File file = new File(path);
            if (file.isFile() && file.lastModified() >= since) {
                files.add(file);
            }
        }
        Utils.zipFiles(files, zip);
        return zip;
    }
}
