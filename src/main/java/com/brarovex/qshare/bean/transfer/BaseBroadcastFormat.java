package com.brarovex.qshare.bean.transfer;

import java.io.Serializable;

/**
 * Base class for a broadcast data format
 */
public abstract class BaseBroadcastFormat implements Serializable {
    /**
     * The interface to get the host device's name
     */
    public abstract String getName();

    /**
     * The interface to get the host device's UID
     */
    public abstract String getUid();

    /**
     * The interface to check if the Broadcast type is valid
     */
    public abstract boolean isValidType();
}
