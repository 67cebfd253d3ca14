package com.renrovan.aics.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        long since = request.clientLogDaysProvided
                ? System.currentTimeMillis() - TimeUnit.DAYS.toMillis(request.clientLogDays) : 0L;
        File zip = new File(dir, "client_log_" + request.messageId.replaceAll("[^A-Za-z0-9_-]", "_") + ".zip");
        int count = 0;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String path : request.logFiles) {
                File file = new File(path);
                if (!file.isFile() || file.lastModified() < since) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
                count++;
            }
        }
        if (count == 0) {
            zip.delete();
            throw new IOException("no client log files to upload");
        }
        return zip;
    }
}
