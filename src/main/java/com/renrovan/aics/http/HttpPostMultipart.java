/*
 * Builds a multipart/form-data POST by streaming file parts straight onto the connection. The
 * constructor opens the connection and its output stream, so the request is under way before any
 * part is added. Callers add parts and then call finish once; finish writes the closing boundary,
 * reads the response through HttpApi.readResponse and parses it into an UploadResultBean.
 * uploadAutomatic runs this whole sequence for one file, with extra headers and a cancel flag.
 */
package com.renrovan.aics.http;

import com.renrovan.aics.bean.UploadResultBean;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * multipart/form-data 文件上传
 */
public class HttpPostMultipart {
    /**
     * A random boundary for each instance, so file bytes are unlikely to contain it.
     */
    private final String boundary = "----aics" + UUID.randomUUID().toString().replace("-", "");
    private final HttpURLConnection connection;
    private final OutputStream out;

    /**
     * @param requestURL 上传地址，null 时使用客服服务器的上传接口
     */
    public HttpPostMultipart(String requestURL) throws IOException {
        this(requestURL == null ? ConstantUtil.InitParams.aicsUrl + "/upload" : requestURL, null);
    }

    private HttpPostMultipart(String requestURL, Map<String, String> headers) throws IOException {
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10000);
        // A 60 s read timeout, since the response is read only after every part has been sent.
        connection.setReadTimeout(60000);
        // Chunked streaming in 64 KiB chunks sends the body without knowing its total length or
        // buffering it.
        connection.setChunkedStreamingMode(64 * 1024);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Authorization", Utils.headerValue());
        // Extra headers are applied after the defaults, so one with the same name replaces
        // Content-Type or Authorization.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Opening the output stream connects, after which request properties can no longer be
        // changed.
        out = connection.getOutputStream();
    }

    /**
     * 图片或视频文件
     */
    public void addFilePart(String fieldName, String filePath) throws IOException {
        addLogFilePart(fieldName, new File(filePath));
    }

    public void addLogFilePart(String fieldName, File file) throws IOException {
        addPart(fieldName, file, null);
    }

    /**
     * The cancel flag is checked before each 8 KiB write, so a cancel stops the upload within one
     * buffer by throwing IOException, and the request is left unfinished.
     */
    private void addPart(String fieldName, File file, AtomicBoolean cancelled) throws IOException {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (cancelled != null && cancelled.get()) {
                    throw new IOException("upload cancelled");
                }
                out.write(buffer, 0, n);
            }
        }
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 结束请求并读取上传结果
     */
    public UploadResultBean finish() throws Exception {
        try {
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.close();
            return UploadResultBean.parseJSON(HttpApi.readResponse(connection));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 自动上传客户端日志：带上下文的请求头，可在上传过程中取消
     */
    public static UploadResultBean uploadAutomatic(String uploadUrl, Map<String, String> headers, File file,
                                                   AtomicBoolean cancelled) throws Exception {
        HttpPostMultipart multipart = new HttpPostMultipart(uploadUrl, headers);
        multipart.addPart("file", file, cancelled);
        return multipart.finish();
    }

    /**
     * 上传结果中的文件地址；上传失败时抛出异常
     */
    public static String automaticLogUrl(UploadResultBean result) throws IOException {
        // A null result, a failed status or an empty file address all become an IOException, whose
        // message carries the result's msg when there is a result.
        if (result == null || !result.isSuccess() || result.getFileUrl().isEmpty()) {
            throw new IOException("automatic log upload failed: " + (result == null ? "no result" : result.getMsg()));
        }
        return result.getFileUrl();
    }
}
