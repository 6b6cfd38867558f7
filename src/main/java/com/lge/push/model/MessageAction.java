package com.lge.push.model;

/**
 * What a tap on a push message does, as sent in its MESSAGE_ACTION extra.
 */
public enum MessageAction {
    /**
     * Renaming a constant changes its name() and the spelling valueOf accepts.
     */
    APP_ACTION,
    WEB_ACTION,
    VIDEO_ACTION
}
