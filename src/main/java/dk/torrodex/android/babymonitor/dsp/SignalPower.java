package dk.torrodex.android.babymonitor.dsp;

/**
 * Measures the power of a block of 16-bit PCM samples in decibels relative to full scale
 * (0 dB is a full-scale square wave, a full-scale sine is about -3 dB). The DC offset of the
 * block is removed first, so a microphone bias does not count as sound.
 */
public final class SignalPower {

    /**
     * Lowest value returned. A block of digital silence has no power at all (minus infinity dB),
     * so it is reported as this floor instead. Callers turn the power into a 0..100 level as
     * 100 + dB, so the floor lands well below 0 and is clamped there.
     */
    private static final double MIN_POWER_DB = -120.0;

    /** Full scale of a 16-bit sample. */
    private static final double FULL_SCALE = 32768.0;

    private SignalPower() {
    }

    /**
     * Calculates the power of sdata[off .. off + samples - 1] in dB relative to full scale.
     *
     * @param sdata   the samples
     * @param off     index of the first sample
     * @param samples number of samples to measure
     * @return the power in dB, between MIN_POWER_DB (-120) and 0
     */
    public static double calculatePowerDb(short[] sdata, int off, int samples) {
        // A missing or empty block is reported as the floor, and the division by samples below is
        // never reached with zero.
        if (sdata == null || samples <= 0) {
            return MIN_POWER_DB;
        }

        double sum = 0;
        double sumOfSquares = 0;
        // off + samples must not run past the end of sdata. The sums are doubles, so two
        // full-scale squares of about 1.07e9 each cannot overflow as an int sum would.
        for (int i = off; i < off + samples; i++) {
            double v = sdata[i];
            sum += v;
            sumOfSquares += v * v;
        }

        // Mean square around the mean (the variance), which is the AC power of the block.
        double mean = sum / samples;
        // A constant block (all samples 1000) has mean 1000 and variance 0, so a DC offset alone
        // reads as silence. Rounding can leave a tiny negative value, which is treated the same
        // way.
        double power = sumOfSquares / samples - mean * mean;
        if (power <= 0) {
            return MIN_POWER_DB;
        }

        // A sine of amplitude 32768 has variance 32768²/2, giving 10·log10(0.5) ≈ -3 dB.
        double powerDb = 10.0 * Math.log10(power / (FULL_SCALE * FULL_SCALE));
        if (powerDb < MIN_POWER_DB) {
            return MIN_POWER_DB;
        }
        // Keeps the result within the documented range of -120..0.
        return Math.min(powerDb, 0.0);
    }
}
