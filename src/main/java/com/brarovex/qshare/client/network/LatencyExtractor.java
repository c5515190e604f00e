package com.brarovex.qshare.client.network;

import java.util.function.ToDoubleFunction;

/**
 * This function is to get the latency time of a {@link PingResult}.
 */
public final class LatencyExtractor implements ToDoubleFunction<PingResult> {
    /**
     * Widens the millisecond latency to double for averaging.
     */
    @Override
    public double applyAsDouble(PingResult value) {
        return value.getLatency();
    }
}
