package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger;

/**
 * Records the microphone as raw 16 kHz mono 16-bit PCM into the cache folder while a button is
 * held, then wraps the samples into Downloads/saffi.wav, the file the smart-control screen sends
 * to the host.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static AudioRecorder instance;

    private final File pcmFile;
    private final int bufferSize;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording;

    private AudioRecorder(Context context) {
        pcmFile = new File(context.getApplicationContext().getCacheDir(), "saffi.pcm");
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
    }

    public static synchronized AudioRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecorder(context);
        }
        return instance;
    }

    /**
     * Does nothing while a recording is running. Without the RECORD_AUDIO permission the
     * recorder fails to start, which is logged.
     */
    @SuppressLint("MissingPermission")
    public synchronized void startRecord() {
        if (recording) {
            return;
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            Logger.e("startRecord error: %s", e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return;
        }
        recording = true;
        recordThread = new Thread(this::writePcm, "AudioRecorder");
        recordThread.start();
    }

    private void writePcm() {
        byte[] buffer = new byte[bufferSize];
        try (OutputStream out = new FileOutputStream(pcmFile)) {
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            Logger.e("write pcm error: %s", e.getMessage());
        }
    }

    /**
     * Returns once the last samples are in the PCM file, so convertPcmToWav can follow at once.
     */
    public synchronized void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    /**
     * Writes the 44-byte RIFF header and the recorded samples to Downloads/saffi.wav, replacing
     * an earlier file.
     */
    public void convertPcmToWav() {
        File wavFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/saffi.wav");
        long dataLength = pcmFile.length();
        try (InputStream in = new FileInputStream(pcmFile);
             OutputStream out = new FileOutputStream(wavFile)) {
            out.write(wavHeader(dataLength));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.e("convertPcmToWav error: %s", e.getMessage());
        }
    }

    private static byte[] wavHeader(long dataLength) {
        int channels = 1;
        int bitsPerSample = 16;
        long byteRate = (long) SAMPLE_RATE * channels * bitsPerSample / 8;
        long riffLength = dataLength + 36;
        return new byte[]{
                'R', 'I', 'F', 'F',
                (byte) riffLength, (byte) (riffLength >> 8), (byte) (riffLength >> 16), (byte) (riffLength >> 24),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                1, 0,
                (byte) channels, 0,
                (byte) SAMPLE_RATE, (byte) (SAMPLE_RATE >> 8), (byte) (SAMPLE_RATE >> 16), (byte) (SAMPLE_RATE >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24),
                (byte) (channels * bitsPerSample / 8), 0,
                (byte) bitsPerSample, 0,
                'd', 'a', 't', 'a',
                (byte) dataLength, (byte) (dataLength >> 8), (byte) (dataLength >> 16), (byte) (dataLength >> 24)
        };
    }
}
