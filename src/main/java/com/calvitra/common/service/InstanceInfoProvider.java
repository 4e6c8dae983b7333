/*
 * Identifies this running instance of the back end (several may share one database): the host
 * name plus a random id chosen at start-up. Rows claimed or written by this instance carry it.
 */
package com.calvitra.common.service;

import java.net.InetAddress;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class InstanceInfoProvider {

    private final String instanceId;

    public InstanceInfoProvider() {
        this.instanceId = hostName() + "-" + UUID.randomUUID();
    }

    public String getInstanceId() {
        return instanceId;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
