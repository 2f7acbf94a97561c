package com.garlatia.wififm.common;

import java.io.Serializable;

/**
 * A request to HttpdService, sent as the intent extra "request". Types: 0 start, 1 stop, 2
 * status. The host is the phone's WiFi address, used in the server's URL.
 */
public class ServerCommand implements Serializable {
    private int type;
    private String host;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
