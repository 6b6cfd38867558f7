package com.lge.push.fcm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Broadcast hashes and message ids of the push messages being handled, so a repeated delivery of
 * one message is handled once.
 */
public class FcmMessageCache {

    /**
     * Synchronized sets make single calls atomic. Iterating one still needs a synchronized block
     * on the set. Nothing here removes entries, so they last for the process.
     */
    public static final Set<String> broadcastHashes = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> messageIds = Collections.synchronizedSet(new HashSet<String>());
}
