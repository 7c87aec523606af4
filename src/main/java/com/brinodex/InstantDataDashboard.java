/*
 * Scores heart-rate variability from RR intervals in milliseconds passed to onRrInterval. Each
 * interval passes a heart-rate range check, the first ten valid ones per instance are skipped as
 * warm-up, and later ones enter a window of at most 60 values. After each insert both scores are
 * recomputed over the whole window, and any result other than -1 is copied to lastRmssd and
 * lastPnn50. The stable field is set from checkStable, which returns false.
 */
package com.brinodex;

import java.util.LinkedList;
import java.util.Queue;

public class InstantDataDashboard {
    /**
     * Holds -1 until a window of at least three intervals has been scored, and again after reset.
     */
    public int lastPnn50;
    public int lastRmssd;
    public boolean stable;
    int reserved;
    int pnn50Score;
    int rmssdScore;
    /**
     * Counts accepted intervals up to 10; reset leaves it unchanged, so warm-up happens once per
     * instance.
     */
    int warmupCount;
    private Queue<Integer> rrIntervals;


    public InstantDataDashboard() {
        rrIntervals = new LinkedList<>();
        lastPnn50 = -1;
        lastRmssd = -1;
        reserved = 0;
        warmupCount = 0;
    }

    private boolean checkStable() {
        return false;
    }

    private int computePnn50Index() {
        if (this.rrIntervals.size() < 3) {
            return -1;
        }
        // Compute PNN50
        Integer rrIntervalsVector[] = this.rrIntervals.toArray(new Integer[]{});
        int mNumExcedences = 0;
        double mNumIntervals = 0;
        for (int i = 1; i < rrIntervalsVector.length; i++) {
            int diff = Math.abs(rrIntervalsVector[i] - rrIntervalsVector[i - 1]);
            if (diff >= 50) {
                mNumExcedences++;
            }
            mNumIntervals++;
        }

        // Example: 5 intervals give 4 differences; if 1 is 50 ms or more, ceil(1 / 4 * 100) = 25.
        int pnn50 = (int) Math.ceil(mNumExcedences / mNumIntervals * 100);

        if (pnn50 > 100) {
            pnn50 = 100;
        }
        if (pnn50 < 0) {
            pnn50 = 0;
        }

        return pnn50;
    }

    private int computeRmssdIndex() {
        if (this.rrIntervals.size() < 3) {
            return -1;
        }

        // Compute RMSSD (Root mean square of successive intervals differences)

        Integer rrIntervalsVector[] = this.rrIntervals.toArray(new Integer[]{});
        double sumSqr = 0;
        double validCount = 0;
        for (int i = 1; i < rrIntervalsVector.length; i++) {
            int diff = rrIntervalsVector[i] - rrIntervalsVector[i - 1];
            if ((diff < -200) || (diff > 200)) {
                // Discard invalid value
                continue;
            }
            sumSqr += (diff * diff);
            validCount++;
        }
        double meanDiffSqr = sumSqr / validCount;
        // Scores the natural log of RMSSD scaled by 100/6.5: differences that are all 40 ms give
        // ln 40 ≈ 3.69, then 56.8, rounded up to 57. With no difference within ±200 ms the mean is
        // NaN and the cast yields 0. All-zero differences give log 0 = -infinity, which casts to
        // Integer.MIN_VALUE and is clamped to 0.
        int rmssd = (int) Math.ceil(Math.log(Math.sqrt(meanDiffSqr)) / 6.5 * 100);
        if (rmssd > 200) {
            rmssd = 200;
        }
        if (rmssd < 0) {
            rmssd = 0;
        }

        return rmssd;
    }

    public void onRrInterval(int rrInterval) {
        // 800 ms gives 75 bpm; intervals above 3000 ms or below 240 ms fall outside 20–250 and are
        // dropped, as are zero and negative values.
        int hr = (int) (60000.0 / rrInterval);
        if ((hr < 20) || (hr > 250)) {
            // Invalid HR discard current RR interval
            return;
        }

        try {
            if (this.warmupCount < 10) {
                this.warmupCount++;
                return;
            }

            //
            // Compute PNN50 and RMSSD over the same recent RR interval values
            //

            if (this.rrIntervals.size() == 60) {
                // Drops the oldest interval so the window never exceeds 60 values.
                this.rrIntervals.poll(); // Remove head element of the list
            }

            this.rrIntervals.offer(rrInterval);

            this.rmssdScore = computeRmssdIndex();
            if (this.rmssdScore != -1) {
                this.lastRmssd = this.rmssdScore;
            }
            this.pnn50Score = computePnn50Index();
            if (this.pnn50Score != -1) {
                this.lastPnn50 = this.pnn50Score;
            }

            this.stable = checkStable();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the window, so both scores return -1 until three new intervals arrive; warm-up is
     * not repeated.
     */
    public void reset() {
        this.rrIntervals.clear();
        this.lastPnn50 = -1;
        this.lastRmssd = -1;
    }

}
