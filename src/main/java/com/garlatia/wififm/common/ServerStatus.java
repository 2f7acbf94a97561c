package com.garlatia.wififm.common;

/**
 * The state HttpdService posts: 0 running, 1 stopped, 2 failed to start. While running, it
 * also holds the path of the QR image of the server's URL.
 */
public class ServerStatus {
    private int state;
    private int port;
    private String qrCodePath;
    private boolean https;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getQrCodePath() {
        return qrCodePath;
    }

    public void setQrCodePath(String qrCodePath) {
        this.qrCodePath = qrCodePath;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }
}
