package com.brarovex.qshare.client.network;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatencyExtractorTest {
    /** The ping test's average: only reachable pings count, each by its milliseconds. */
    @Test
    public void averagesTheLatencyOfReachablePings() {
        List<PingResult> pings = Arrays.asList(
                new PingResult("10.0.0.2", true, 12),
                new PingResult("10.0.0.2", false, 0),
                new PingResult("10.0.0.2", true, 31));
        double average = pings.stream().filter(PingResult::isReachable)
                .collect(Collectors.toList()).stream()
                .mapToDouble(new LatencyExtractor()).average().orElse(Double.NaN);
        // (12 + 31) / 2 = 21.5. Keeping the unreachable 0 would give 43 / 3 ≈ 14.33, so this value
        // also proves the filter works.
        assertEquals(21.5, average, 0.0);
    }
}
