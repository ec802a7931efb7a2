package com.obroren.pm.respush.util;

import java.util.Vector;

/**
 * Receives the status changes of a connection.
 */
public interface StatusPeer {
    Object notifyStatus(Vector status);
}
