/*
 * Gson-mapped network test message. isTestBroadcast checks the inherited type against TYPE, and
 * isReady checks for a ready action.
 */
package com.brarovex.qshare.client.network;

import logging.Logger;

public class ReadyMessage extends BaseMessage {
    /**
     * The message type of every network test message.
     */
    static final String TYPE = "instashare2_network_test";

    public boolean isReady() {
        return action.equals("ready");
    }

    public boolean isTestBroadcast() {
        // A message without a type is rejected with a warning instead of being compared.
        if (type == null) {
            Logger.warn("not the correct broadcast type, return");
            return false;
        }
        return type.equals(TYPE);
    }
}
