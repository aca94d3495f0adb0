/*
 * Wraps a file store's HTTP interface: upload, append, ranged download, delete, file info and
 * CRC32 lookup. Each call opens a fresh Apache HttpClient, and try-with-resources closes it when
 * the call ends. Callers reach one eagerly built instance through getInstance, and every request
 * takes its URL from a static config that loadConfig must set first. Each response goes through
 * hasError, which treats any status other than 200 or 206 as a failure; makeHttpException then
 * builds the thrown error from the body's errno and errmsg fields. Successful bodies are parsed
 * with whole-string regexes rather than a JSON parser, so fields must appear in the order the
 * patterns expect.
 */
package com.ralvalor.datatransmit.fdfs.httpclient;

import com.ralvalor.platform.common.lite.kit.prop.Prop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class FastDfsHttpClient {
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    
    /**
     * Matches an error body such as {"errno":404,"errmsg":"not found"}, capturing 404 and not
     * found. Each .+ needs at least one character, and the greedy errmsg group runs to the last
     * quote that still has a character after it.
     */
    private static final Pattern ERROR_MSG_PATTERN = Pattern.compile(".+\"errno\":(\\d+).+\"errmsg\":\"(.+)\".+");
    /**
     * The lazy group stops at the first closing quote, so {"fileid":"g/abc","size":3} yields
     * g/abc. matches() must cover the whole body and . does not cross line breaks, so a body
     * spread over several lines fails.
     */
    private static final Pattern UPLOAD_PATTERN = Pattern.compile(".+\"fileid\":\"(.+?)\".+");
    /**
     * Fields must come in this order: create_time, then file_size, then source_ip_addr. Both
     * numbers are captured as digits only, so a negative value fails the match.
     */
    private static final Pattern INFO_PATTERN = Pattern.compile(".+\"create_time\":(\\d+).+\"file_size\":(\\d+).+\"source_ip_addr\":\"(.+?)\".+");
    /**
     * Captures digits only, so the checksum must be written as a plain unsigned number.
     */
    private static final Pattern CRC32_PATTERN = Pattern.compile(".+\"crc32\":(\\d+).+");
    
    /**
     * Static and shared by every caller, and null until loadConfig runs. Any request made before
     * then throws a NullPointerException as soon as it asks for a URL or timeout.
     */
    private static FastDfsHttpClientConfig config;
    /**
     * Built when the class loads; the private constructor keeps it the only instance.
     */
    private static FastDfsHttpClient dfsHttpClient = new FastDfsHttpClient();
    
    /**
     * Because there is a single instance, a value set here is seen by every caller.
     */
    private String auth;

    private FastDfsHttpClient() {
    }
    
    public static FastDfsHttpClient getInstance() {
        
        return dfsHttpClient;
    }
    
    /**
     * Replaces the shared config for all later requests, so calling it again swaps the URLs and
     * timeout for everyone.
     */
    public static void loadConfig(Prop systemprop) throws IOException{

        config = new FastDfsHttpClientConfig(systemprop);
    }

    /**
     * Applies the config timeout to both connecting and reading; openConnection does not connect
     * yet.
     */
    HttpURLConnection createConnection(String addr) throws IOException {
        URL url = new URL(addr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(config.getTimeout());
        conn.setReadTimeout(config.getTimeout());
        return conn;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }
    
    /**
     * Reads the error body at most once, so it must run before anything else consumes the response
     * entity.
     */
    private HttpException makeHttpException(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // No body: keep the HTTP status and reason, with application code 0 and no application
        // message.
        if (entity == null) {
            return new HttpException(response.getStatusLine().getStatusCode(), 
                    response.getStatusLine().getReasonPhrase(), 0, null);
        }
        
        String json = EntityUtils.toString(response.getEntity());
        Matcher matcher = ERROR_MSG_PATTERN.matcher(json);

        // Body present but not in the errno/errmsg shape, such as an HTML error page: fall back to
        // the same status-only exception.
        if (!matcher.matches()) {
            return new HttpException(response.getStatusLine().getStatusCode(), 
                    response.getStatusLine().getReasonPhrase(), 0, null);
        }
        
        // The pattern ensures digits, but a value beyond int range makes parseInt throw
        // NumberFormatException.
        int errno = Integer.parseInt(matcher.group(1));
        String errmsg = matcher.group(2);
        return new HttpException(response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase(), errno, errmsg);
    }
    
    private boolean hasError(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        
        // 206 is accepted because download always sends a Range header, and servers answer ranged
        // GETs with Partial Content.
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
            return true;
        }
        return false;
    }
    /**
     * before using this method,you should load config file.
     * 
     * @throws IOException 
     * @see #loadConfig(Prop)
     * **/
    public String upload(byte[] data) throws IOException, HttpException {
        // Passing null makes the two-argument form send the default name file.
        return upload(data, null);
    }
    /**
     * before using this method,you should load config file.
     * 
     * @throws IOException 
     * @see #loadConfig(Prop)
     * @param fileName アップロードサーバーに自分で定義するファイル名 
     * **/
    public String upload(byte[] data, String fileName) throws IOException, HttpException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(config.getUploadUrl());

            // Set up HTTP POST request
            if (fileName == null) {
                fileName = "file";
            }
            // The boundary joins two random doubles, for example _0.42_BOUNDARY_0.17_, so it is
            // unlikely to occur inside the data.
            Random rand = new Random();
            String boundary = "_" + rand.nextDouble() + "_BOUNDARY_" + rand.nextDouble() + "_";
            // The name is URL-encoded as UTF-8 so that non-ASCII names fit in a header; a b.txt is
            // sent as a+b.txt.
            post.setHeader("filename", URLEncoder.encode(fileName, "utf-8"));
            // The header and the builder get the same boundary; if they differed, the server could
            // not split the multipart body.
            post.setHeader(CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addBinaryBody("file", data, ContentType.APPLICATION_OCTET_STREAM, fileName);
            builder.setBoundary(boundary);
            HttpEntity entity = builder.build();
            post.setEntity(entity);
        
            // Execute and get the response.
            HttpResponse response = client.execute(post);
            if (hasError(response)) {
                throw makeHttpException(response);
            }
    
            // Read response
            HttpEntity responseEntity = response.getEntity();
            // Unescapes JSON-escaped slashes first, so g\/abc comes back as g/abc. It then trims,
            // so that surrounding whitespace does not spoil the whole-string match.
            String res = EntityUtils.toString(responseEntity).replace("\\/", "/").trim();
            Matcher matcher = UPLOAD_PATTERN.matcher(res);
            if (!matcher.matches()) {
                throw new IOException("Invalid Response Format: " + res);
            }
            return matcher.group(1);
        }
    }

    /**
     * Posts the raw bytes to the append URL for fid. Nothing is returned on success, and a failed
     * status throws HttpException.
     */
    public void append(String fid, byte[] data) throws IOException, HttpException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(config.getAppendUrl(fid));
        
            post.setHeader(CONTENT_TYPE, APPLICATION_OCTET_STREAM);
            ByteArrayEntity entity = new ByteArrayEntity(data);
            post.setEntity(entity);
        
            HttpResponse response = client.execute(post);
            if (hasError(response)) {
                throw makeHttpException(response);
            }
        }
    }

    public byte[] download(String fid) throws IOException, HttpException {
        // Offset 0 and length 0 request the whole file.
        return download(fid, 0);
    }

    public byte[] download(String fid, long offset) throws IOException, HttpException {
        // Length 0 means read from offset to the end of the file.
        return download(fid, offset, 0);
    }

    /**
     * Download a whole or part of file
     * 
     * @param fid file id， needn't be url encoded
     * @param offset offset of file
     * @param length length of part of file
     * @return content of file or part of file
     * @throws ClientProtocolException
     * @throws IOException
     */
    public byte[] download(String fid, long offset, long length) throws IOException, HttpException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(config.getDownloadUrl(fid));
            String range = null;
            // Length 0 means read to the end: offset 5 gives bytes=5-, while offset 5 with length
            // 10 gives the inclusive range bytes=5-14.
            if (length == 0) {
                 range = String.format("bytes=%d-", offset);
            } else {
                 range = String.format("bytes=%d-%d", offset, offset + length - 1);
            }
            get.setHeader("Range", range);
            HttpResponse response = client.execute(get);
            if (hasError(response)) {
                throw makeHttpException(response);
            }
            // The reported length only presizes the buffer; writeTo copies however many bytes
            // actually arrive.
            int total = (int) response.getEntity().getContentLength();
            // content length is negative when the server does not send it
            if (total < 0) {
                total = 0;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream(total);
            response.getEntity().writeTo(os);
            return os.toByteArray();
        }
    }

    /**
     * delete a file
     * 
     * @param fid file index
     * @throws IOException
     * @throws HttpException if delete failed
     */
    public void delete(String fid) throws IOException, HttpException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // Deletion is a GET to the delete URL; only the status is checked and the body is
            // ignored.
            HttpGet get = new HttpGet(config.getDeleteUrl(fid));
            HttpResponse response = client.execute(get);
            if (hasError(response)) {
                throw makeHttpException(response);
            }
        }
    }

    
    /**
     * get file properties
     * return format is [CreateTime: {}, FileSize: {}, SrcAddr: {}]
     * @param fid
     * @return properties of a file
     * @throws IOException 
     */
    public FileInfo getInfo(String fid) throws IOException, HttpException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(config.getInfoUrl(fid));
            CloseableHttpResponse response = client.execute(get);
            if (hasError(response)) {
                throw makeHttpException(response);
            }
            // A success with no body becomes an IOException rather than an HttpException, because
            // the status itself was fine.
            if (response.getEntity() == null) {
                throw new IOException("Invalid Response, No Entity");
            }
        
            String res = EntityUtils.toString(response.getEntity()).trim();
            Matcher matcher = INFO_PATTERN.matcher(res);
            if (!matcher.matches()) {
                throw new IOException("Invalid Response: " + res);
            }
            // create_time is passed on unchanged; FileInfo converts it when it builds the Date.
            long createTime = Long.parseLong(matcher.group(1));
            long fileSize = Long.parseLong(matcher.group(2));
            String srcAddr = matcher.group(3);
            return new FileInfo(createTime, fileSize, srcAddr);
        }
    }
    
    /**
     * get file crc32
     * 
     * @param fid
     * @return crc32 of the file
     * @throws HttpException
     * @throws IOException
     */
    public long getCrc32(String fid) throws HttpException, IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(config.getCrc32Url(fid));
            CloseableHttpResponse response = client.execute(get);
            if (hasError(response)) {
                throw makeHttpException(response);
            }
        
            String res = EntityUtils.toString(response.getEntity()).trim();
        
            Matcher matcher = CRC32_PATTERN.matcher(res);
            if(!matcher.matches()){
                throw new IOException("Invalid Response: " + res);
            }
        
            // A long holds every unsigned 32-bit checksum value, which an int could not.
            return Long.parseLong(matcher.group(1));
        }
    }
}
