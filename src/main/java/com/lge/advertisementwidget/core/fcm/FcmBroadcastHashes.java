package com.lge.advertisementwidget.core.fcm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Hashes of the package messages being handled, so a repeated broadcast of one message is
 * handled once.
 */
public class FcmBroadcastHashes {

    /**
     * Synchronized for use from several threads; kept in memory only, so it starts empty on each
     * process start.
     */
    public static final Set<String> hashes = Collections.synchronizedSet(new HashSet<String>());
}
