package com.ralvalor.datatransmit.fdfs.httpclient;

import com.ralvalor.platform.common.lite.kit.prop.Prop;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs each job of the client against a running server and prints what it gives.
 * Arguments: the settings' properties file, and the file to upload under its own name.
 */
public class FastDfsHttpClientExample {

    public static void main(String[] args) throws Exception {
        FastDfsHttpClient.loadConfig(new Prop(args[0]));
        FastDfsHttpClient client = FastDfsHttpClient.getInstance();
        File file = new File(args[1]);

        String fid = client.upload(Files.readAllBytes(file.toPath()), file.getName());
        System.out.println("uploaded " + file.getName() + " as " + fid);
        client.append(fid, "appended".getBytes("utf-8"));
        System.out.println("appended 8 bytes");
        System.out.println("whole file: " + client.download(fid).length + " bytes");
        System.out.println("from offset 10: " + client.download(fid, 10).length + " bytes");
        System.out.println("8 bytes from offset 0: " + new String(client.download(fid, 0, 8), "utf-8"));
        System.out.println("info: " + client.getInfo(fid));
        System.out.println("crc32: " + client.getCrc32(fid));
        client.delete(fid);
        System.out.println("deleted " + fid);
        try {
            client.download(fid);
        } catch (HttpException e) {
            System.out.println("download of the deleted file: " + e);
        }
    }
}
