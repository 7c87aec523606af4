package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinodex.InstantDataDashboard;
import com.zalletia.BioSignal;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules behind the live readings: pNN50 and RMSSD indexes from RR intervals, heart-rate zones
 * from age, sex or a custom maximum, and the capture buffer's cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {
    @Test
    public void dashboardSkipsWarmUpDropsImpossibleIntervalsAndScoresTheRest() {
        InstantDataDashboard dashboard = new InstantDataDashboard();
        // Beyond 250 bpm or below 20 bpm: dropped, not even counted in the warm-up.
        for (int rr : new int[]{0, 239, 3001}) dashboard.onRrInterval(rr);
        // The first ten kept intervals only warm up, 250 and 20 bpm included.
        for (int rr : new int[]{240, 3000, 800, 800, 800, 800, 800, 800, 800, 800}) dashboard.onRrInterval(rr);
        dashboard.onRrInterval(800);
        dashboard.onRrInterval(850);
        assertEquals(-1, dashboard.lastPnn50);
        assertEquals(-1, dashboard.lastRmssd);
        for (int rr : new int[]{800, 820, 800, 1100}) dashboard.onRrInterval(rr);
        // Differences 50, -50, 20, -20, 300: three reach 50 ms, over 5; RMSSD leaves out the
        // 300 ms jump: ln(sqrt(5800 / 4)) / 6.5 * 100 = 55.99.
        assertEquals(60, dashboard.lastPnn50);
        assertEquals(56, dashboard.lastRmssd);
        // The window keeps the last 60 intervals.
        for (int i = 0; i < 60; i++) dashboard.onRrInterval(900);
        assertEquals(0, dashboard.lastPnn50);
        assertEquals(0, dashboard.lastRmssd);
    }

    @Test
    public void zonesComeFromAgeAndSexOrTheCustomMaximum() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        BioSignal signal = new BioSignal();
        signal.startDate = day.parse("01-01-1985");
        signal.createdDate = day.parse("01-01-2025");
        // 40 years are 39 units of 372 days; 216 - 39 = 177 for a man.
        assertEquals(39, signal.computeAge());
        assertArrayEquals(new int[]{106, 123, 141, 159, 177}, zones(signal));
        signal.gender = "F";
        signal.computeAge();
        assertArrayEquals(new int[]{100, 116, 133, 150, 167}, zones(signal));
        // No age: 40 is taken.
        signal.startDate = signal.createdDate;
        signal.computeAge();
        assertArrayEquals(new int[]{99, 116, 132, 149, 166}, zones(signal));
        signal.setHeartRateZones(190, true);
        assertArrayEquals(new int[]{114, 133, 152, 171, 190}, zones(signal));
    }

    @Test
    public void theCacheFileKeepsEveryChunkAppendedBeforeAFlush() throws Exception {
        BioSignal signal = new BioSignal();
        File cache = File.createTempFile("signal", ".cache");
        cache.deleteOnExit();
        signal.setCacheFile(cache);
        float[] samples = new float[2500];
        for (int i = 0; i < samples.length; i++) samples[i] = i;
        signal.append(samples, samples.length);
        signal.flushChunk();
        // Two whole chunks of 1024 samples, as little-endian floats.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(cache.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2048 * 4, file.remaining());
        for (int i = 0; i < 2048; i++) assertEquals(i, file.getFloat(), 0);
    }

    private int[] zones(BioSignal signal) {
        return new int[]{signal.thresholdLow, signal.thresholdMid, signal.thresholdHigh, signal.thresholdUpper, signal.thresholdMax};
    }
}
