/*
 * Holds immutable row data. The shorter constructors chain to the full one, so they leave title
 * and subtitle null and mark the row passed.
 */
package com.brarovex.qshare.client.network;

/**
 * One row of the network test result list. viewType picks the row layout in ResultAdapter: 1000
 * primary header, 1001 secondary header, 1002 title with its result text, 1003 empty spacer.
 */
public class ResultItem {
    final int viewType;
    final String title;
    final String subtitle;
    /**
     * Result rows show in black when passed and in dark orange otherwise.
     */
    final boolean passed;

    public ResultItem(int viewType) {
        this(viewType, null);
    }

    public ResultItem(int viewType, String title) {
        this(viewType, title, null, false);
    }

    /**
     * failed marks a result the user should notice: a failed port, high loss or latency, low
     * speed.
     */
    public ResultItem(int viewType, String title, String subtitle, boolean failed) {
        this.viewType = viewType;
        this.title = title;
        this.subtitle = subtitle;
        // Example: new ResultItem(1002, "Ping", "120 ms", true) gives a row with passed false.
        this.passed = !failed;
    }
}
