/*
 * Carries what an upload reports on success: the file size as text, the server address and port
 * used, and the fid, which FileUpload fills with the file's name. localPath and msgIdString are
 * not set by the constructor and stay null until their setters run.
 */
package com.em.mobile.file;

public class FileResult {
    private int       port;
    private String    server;
    private String    localPath;
    private String 	  msgIdString;
    private String 	  fileSize;
    private String 	  fidString;
    public String getLocalPath() {
        return localPath;
    }
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
    public String getMsgIdString() {
        return msgIdString;
    }
    public void setMsgIdString(String msgIdString) {
        this.msgIdString = msgIdString;
    }
    public String getFileSize() {
        return fileSize;
    }
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
    public String getServer() {
        return server;
    }
    public void setServer(String server) {
        this.server = server;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public String getFidString() {
        return fidString;
    }
    public void setFidString(String fidString) {
        this.fidString = fidString;
    }
    /**
     * FileUpload passes the byte length as decimal text, such as "12000".
     */
    public FileResult(String fileSize, String server, int port, String fidString){
        this.fileSize = fileSize;
        this.server = server;
        this.port = port;
        this.fidString = fidString;
    }
}
