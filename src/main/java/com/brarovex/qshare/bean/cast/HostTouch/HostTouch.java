/*
 * Holds a touch action with an integer x, y point, alongside the thresholds that tell a click from
 * a drag.
 */
package com.brarovex.qshare.bean.cast.HostTouch;

public class HostTouch {
    // 点击和拖动的判断阈值
    private static final int CLICK_MOVE_THRESHOLD = 50; // 移动距离低于此值被认为是点击 (pixels)
    private static final int MAX_CLICK_DURATION_MS = 800; // 点击动作的最大持续时间 (milliseconds)

    private String action;

    private int x;

    private int y;
}
