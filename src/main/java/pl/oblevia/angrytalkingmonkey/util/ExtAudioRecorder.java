/*
 * Captures 44.1 kHz 16-bit mono samples from the microphone on its own read thread and appends
 * them, low byte first, after a 44-byte WAV header. The read thread also keeps the loudest sample
 * in an atomic that getMaxAmplitude drains. prepare writes the header with the current sizes; stop
 * joins the thread, then rewrites the header with the final data size.
 */
package pl.oblevia.angrytalkingmonkey.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records 16-bit mono PCM from the microphone into a WAV file. Usage: getInstanse, setOutputFile,
 * prepare, start, then getMaxAmplitude while recording, stop and reset.
 */
public class ExtAudioRecorder {

    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SIZE = 44;

    private final AudioRecord audioRecord;
    private final short[] buffer;
    private String filePath;
    private RandomAccessFile file;
    private Thread readThread;
    private volatile boolean recording;
    private final AtomicInteger maxAmplitude = new AtomicInteger();
    private int dataSize;

    /**
     * Only the uncompressed recorder (WAV) is available.
     */
    public static ExtAudioRecorder getInstanse(boolean compressed) {
        // A compressed request fails at once.
        if (compressed)
            throw new UnsupportedOperationException("only uncompressed recording");
        return new ExtAudioRecorder();
    }

    private ExtAudioRecorder() {
        // Bytes: at least SAMPLE_RATE / 5 = 8820, 100 ms of 16-bit mono audio, or the device
        // minimum if larger.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A quarter of the byte size, in shorts: with 8820 bytes each read takes at most 2205
        // samples, 50 ms.
        buffer = new short[bufferSize / 4];
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    /**
     * Opens the output file and writes a header whose sizes stop() completes.
     */
    public void prepare() {
        try {
            file = new RandomAccessFile(filePath, "rw");
            file.setLength(0);
            writeHeader();
            dataSize = 0;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        recording = true;
        audioRecord.startRecording();
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked only between reads, so one read may finish after stop clears
                // it; stop's join waits for it.
                while (recording) {
                    final int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0)
                        write(read);
                }
            }
        }, "ExtAudioRecorder");
        readThread.start();
    }

    private void write(int samples) {
        final byte[] bytes = new byte[samples * 2];
        int peak = 0;
        for (int i = 0; i < samples; i++) {
            bytes[2 * i] = (byte) buffer[i];
            bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        // The atomic max merges this read's peak with any the caller has not drained yet, so no
        // peak is lost between calls.
        maxAmplitude.accumulateAndGet(peak, Math::max);
        try {
            file.write(bytes);
            dataSize += bytes.length;
        } catch (IOException e) {
            // A failed write ends the read loop; stop still joins and rewrites the header.
            recording = false;
        }
    }

    /**
     * The largest absolute sample recorded since the last call, 0 when nothing was recorded.
     */
    public int getMaxAmplitude() {
        return maxAmplitude.getAndSet(0);
    }

    public void stop() {
        recording = false;
        try {
            // After the join, the last write and its dataSize are complete before the header is
            // rewritten.
            readThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        readThread = null;
        audioRecord.stop();
        try {
            writeHeader();
            file.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        file = null;
    }

    public void reset() {
        // Releases the microphone; this instance can no longer record.
        audioRecord.release();
    }

    private void writeHeader() throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so every number is byte-reversed for WAV's
        // little-endian fields; 36 + dataSize is the file length less the 8 bytes before this
        // field's end.
        file.writeInt(Integer.reverseBytes(36 + dataSize));
        file.writeBytes("WAVEfmt ");
        // Format chunk: 16 bytes, PCM (1), one channel, byte rate SAMPLE_RATE * 2 = 88200, block
        // align 2, 16 bits.
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataSize));
        // Leaves the pointer after the data, so later writes append.
        file.seek(HEADER_SIZE + dataSize);
    }
}
