/*
 * Serializable holder of action, type and cmd strings with getters only. Lacking setters and
 * annotations, it gets values only through reflection, such as Gson parsing by field name, or
 * through Java deserialization.
 */
package com.brarovex.qshare.bean.peer;

import java.io.Serializable;

public class HostTypeSync implements Serializable {

    private String action;

    private String type;

    private String cmd;


    public String getAction() {
        return action;
    }

    public String getCmd() {
        return cmd;
    }

    public String getType() {
        return type;
    }
}
