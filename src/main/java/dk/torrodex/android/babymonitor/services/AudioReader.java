package dk.torrodex.android.babymonitor.services;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Reads 16-bit mono PCM from the microphone on a thread of its own and hands each block of
 * samples to a listener. Start it with startReader and end it with stopReader, which waits for
 * the thread to finish and releases the recorder.
 */
public class AudioReader {

    /** The AudioRecord could not be created or initialised (no microphone or no permission). */
    public static final int ERROR_INIT_FAILED = 1;
    /** The AudioRecord did not start recording. */
    public static final int ERROR_START_FAILED = 2;
    /** AudioRecord.read returned an error code. */
    public static final int ERROR_READ_FAILED = 3;

    private static final String TAG = AudioReader.class.getSimpleName();

    /** How long stopReader waits for the reader thread to end. */
    private static final long STOP_TIMEOUT_MS = 2000;

    /**
     * Receives the blocks read from the microphone. Both methods are called on the reader thread.
     */
    public interface Listener {
        /**
         * A block of blockSize samples has been read. Each call gets a new array, so the receiver
         * may keep it.
         */
        void onReadComplete(short[] buffer);

        /**
         * Reading failed with one of the ERROR_ codes; the reader thread ends after this call.
         */
        void onReadError(int error);
    }

    private final Object mLock = new Object();
    private ReaderRun mReaderRun;
    private Thread mReaderThread;

    /**
     * Starts reading the microphone at the given sample rate, delivering blocks of blockSize
     * samples to the listener until stopReader is called. A reader that is already running is
     * stopped first.
     */
    public void startReader(int rate, int blockSize, Listener listener) {
        synchronized (mLock) {
            // The lock is reentrant, so this nested call is fine. The old thread is joined before
            // the new one starts, so normally only one AudioRecord is open.
            stopReader();

            mReaderRun = new ReaderRun(rate, blockSize, listener);
            mReaderThread = new Thread(mReaderRun, "AudioReader");
            mReaderThread.start();
        }
    }

    /**
     * Stops reading and waits for the reader thread to release the recorder. Blocks already
     * delivered stay valid. Calling it when the reader is not running does nothing.
     */
    public void stopReader() {
        Thread readerThread;
        synchronized (mLock) {
            if (mReaderRun != null) {
                // The reader thread sees this on its next loop check; a read already in progress
                // finishes first.
                mReaderRun.running = false;
            }
            readerThread = mReaderThread;
            mReaderRun = null;
            mReaderThread = null;
        }

        // The listener may call stopReader from the reader thread itself; it then just ends.
        if (readerThread != null && readerThread != Thread.currentThread()) {
            try {
                // A thread joining itself would only wait out the full timeout. If the old thread
                // has not ended after 2 s, this returns while it may still hold the recorder.
                readerThread.join(STOP_TIMEOUT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One reading session: owns its AudioRecord from creation to release.
     */
    private static class ReaderRun implements Runnable {
        private final int mRate;
        private final int mBlockSize;
        private final Listener mListener;
        /**
         * Volatile because stopReader writes it from another thread.
         */
        volatile boolean running = true;

        ReaderRun(int rate, int blockSize, Listener listener) {
            mRate = rate;
            mBlockSize = blockSize;
            mListener = listener;
        }

        @Override
        public void run() {
            AudioRecord audioRecord = null;
            try {
                if (mBlockSize <= 0) {
                    Log.e(TAG, "Invalid block size " + mBlockSize);
                    // Every error is reported on the reader thread, and the finally block still
                    // runs.
                    mListener.onReadError(ERROR_INIT_FAILED);
                    return;
                }
                int minBufferSize = AudioRecord.getMinBufferSize(mRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minBufferSize <= 0) {
                    Log.e(TAG, "Unsupported recording parameters, min buffer size " + minBufferSize);
                    mListener.onReadError(ERROR_INIT_FAILED);
                    return;
                }
                // Room for several blocks (two bytes a sample), and never below the minimum.
                int bufferSize = Math.max(minBufferSize, mBlockSize * 2 * 4);

                try {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                } catch (IllegalArgumentException | SecurityException e) {
                    Log.e(TAG, "Could not create AudioRecord", e);
                    mListener.onReadError(ERROR_INIT_FAILED);
                    return;
                }

                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord not initialised");
                    mListener.onReadError(ERROR_INIT_FAILED);
                    return;
                }

                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException | SecurityException e) {
                    Log.e(TAG, "Could not start recording", e);
                    mListener.onReadError(ERROR_START_FAILED);
                    return;
                }
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    Log.e(TAG, "AudioRecord is not recording");
                    mListener.onReadError(ERROR_START_FAILED);
                    return;
                }

                readBlocks(audioRecord);
            } finally {
                // Every exit path ends here, so the recorder is always stopped and released on the
                // reader thread.
                running = false;
                if (audioRecord != null) {
                    try {
                        // stop is only called while recording, since stopping a recorder that
                        // never started throws IllegalStateException.
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Could not stop AudioRecord", e);
                    }
                    audioRecord.release();
                }
            }
        }

        private void readBlocks(AudioRecord audioRecord) {
            // A block lasts blockSize / rate seconds. AudioRecord.read normally blocks until the
            // samples are there; where it returns at once, the loop waits, so blocks never come
            // faster than real time.
            long blockDurationNs = (mBlockSize * 1000000000L) / Math.max(1, mRate);
            long nextBlockTime = System.nanoTime();

            while (running) {
                // A new array for every block, as the listener may keep the one it gets.
                short[] buffer = new short[mBlockSize];
                int filled = 0;
                while (running && filled < mBlockSize) {
                    int read = audioRecord.read(buffer, filled, mBlockSize - filled);
                    if (read < 0) {
                        Log.e(TAG, "AudioRecord.read failed: " + read);
                        mListener.onReadError(ERROR_READ_FAILED);
                        return;
                    }
                    // An empty read waits 5 ms instead of spinning; an interrupt ends reading.
                    if (read == 0 && !pause(5000000L)) {
                        return;
                    }
                    filled += read;
                }

                // A block cut short by a stop is dropped, so listeners only ever get full blocks.
                if (!running) {
                    return;
                }

                mListener.onReadComplete(buffer);

                nextBlockTime += blockDurationNs;
                long wait = nextBlockTime - System.nanoTime();
                if (wait > 0) {
                    if (!pause(wait)) {
                        return;
                    }
                } else {
                    // Behind the clock, as with a blocking read: follow the recorder's pace.
                    nextBlockTime = System.nanoTime();
                }
            }
        }

        /**
         * Sleeps on the real clock; false if the thread was interrupted, which ends reading.
         */
        private boolean pause(long nanos) {
            try {
                // Splits into whole milliseconds and a nanosecond rest of 0 to 999999. Example:
                // 23219954 ns sleeps 23 ms and 219954 ns.
                Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
                return true;
            } catch (InterruptedException e) {
                running = false;
                return false;
            }
        }
    }
}
