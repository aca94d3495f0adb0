package com.ralvalor.datatransmit.fdfs.httpclient;

import com.ralvalor.platform.common.lite.kit.prop.Prop;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Settings of the FastDFS HTTP interface, read from the Prop that loadConfig is given:
 * fdfs.http.server is the server's address, such as "http://127.0.0.1:8080", and
 * fdfs.http.timeout the connect and read timeout in milliseconds.
 */
public class FastDfsHttpClientConfig {
    private final String server;
    private final int timeout;

    public FastDfsHttpClientConfig(Prop systemprop) {
        server = systemprop.get("fdfs.http.server");
        timeout = systemprop.getInt("fdfs.http.timeout");
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUploadUrl() {
        return server + "/upload";
    }

    public String getAppendUrl(String fid) throws UnsupportedEncodingException {
        return fileUrl("/append", fid);
    }

    public String getDownloadUrl(String fid) throws UnsupportedEncodingException {
        return fileUrl("/download", fid);
    }

    public String getDeleteUrl(String fid) throws UnsupportedEncodingException {
        return fileUrl("/delete", fid);
    }

    public String getInfoUrl(String fid) throws UnsupportedEncodingException {
        return fileUrl("/info", fid);
    }

    public String getCrc32Url(String fid) throws UnsupportedEncodingException {
        return fileUrl("/crc32", fid);
    }

    /**
     * The file id goes into the query encoded as UTF-8, so callers pass it plain.
     */
    private String fileUrl(String path, String fid) throws UnsupportedEncodingException {
        return server + path + "?fileid=" + URLEncoder.encode(fid, "utf-8");
    }
}
