/*
 * Holds one host and port pair as text, exactly as given; neither value is parsed or checked.
 */
package com.brivetor.kino.online;

/**
 * сервер UA из ответа free.php
 */
public class ListIpPort {
    String ip;
    String port;

    public ListIpPort(String ip, String port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
