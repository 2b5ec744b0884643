/*
 * Records 5000 fed samples to a WAV file through ExtAudioRecorder and checks the peak amplitude,
 * the 44-byte PCM header and the samples.
 */
package pl.oblevia.angrytalkingmonkey.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ExtAudioRecorderTest {

    @Test
    public void recordsAWavFileWithItsSizesAndTheSamplesAndReportsThePeak() throws Exception {
        final AtomicInteger next = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read returns what is left of the 5000 samples, capped at the size asked
                // for. Once all are given the clamp at 0 makes every read return 0.
                final int count = Math.min(size, Math.max(0, 5000 - next.get()));
                for (int i = 0; i < count; i++)
                    data[offset + i] = (short) (next.getAndIncrement() - 2500);
                return count;
            }
        });
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sound.wav");
        final ExtAudioRecorder recorder = ExtAudioRecorder.getInstanse(false);
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        recorder.start();
        while (next.get() < 5000)
            Thread.sleep(5);
        // The extra 50 ms lets the recorder write the last buffer after the source has run dry.
        Thread.sleep(50);
        // the peak since the last call
        assertEquals(2500, recorder.getMaxAmplitude());
        assertEquals(0, recorder.getMaxAmplitude());
        recorder.stop();
        recorder.reset();

        final ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 16-bit mono takes 2 bytes a sample, so 5000 samples give 10000 data bytes after a
        // 44-byte header, 10044 in all.
        assertEquals(44 + 2 * 5000, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 10044-8 = 36+10000.
        assertEquals(36 + 2 * 5000, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        // Format 1 is PCM. The byte rate is 44100 samples × 1 channel × 2 bytes.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(2 * 44100, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(2 * 5000, wav.getInt(40));
        // The first and last data samples are the first (-2500) and last (2499) values the source
        // produced.
        assertEquals(-2500, wav.getShort(44));
        assertEquals(2499, wav.getShort(44 + 2 * 4999));
    }
}
