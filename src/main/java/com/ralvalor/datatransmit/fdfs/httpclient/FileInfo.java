/*
 * Holds the metadata that getInfo parses from an info response: creation time, file size and the
 * source address reported by the server. The constructor and setters are package-private, so only
 * code in this package fills it in.
 */
package com.ralvalor.datatransmit.fdfs.httpclient;

import java.util.Date;

public class FileInfo {
    private long fileSize;
    private Date createTime;
    private String srcAddr;

    FileInfo(long createTime, long fileSize, String srcAddr) {
        // Multiplies by 1000 to turn seconds into the milliseconds Date takes; for example, 2
        // becomes 2000.
        setCreateTime(new Date(createTime * 1000));
        setFileSize(fileSize);
        setSrcAddr(srcAddr);
    }

    public long getFileSize() {
        return fileSize;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Date getCreateTime() {
        return createTime;
    }

    void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return String.format("[CreateTime: %s, FileSize: %d, SrcAddr: %s]", createTime, fileSize, srcAddr);
    }

    String getSrcAddr() {
        return srcAddr;
    }

    void setSrcAddr(String srcAddr) {
        this.srcAddr = srcAddr;
    }

}
