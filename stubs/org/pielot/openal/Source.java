/*
 * Replacement for the OpenAL source the app used (not served by any registry): plays a buffer
 * through Android's AudioTrack, the pitch as a factor of the playback rate and the gain as a
 * factor of the samples' volume.
 */
package org.pielot.openal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class Source {

    private final Buffer buffer;
    private float pitch = 1f;
    private float gain = 1f;

    Source(Buffer buffer) {
        this.buffer = buffer;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void play(boolean loop) {
        final byte[] pcm = new byte[buffer.pcm.length];
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            final int sample = (short) ((buffer.pcm[i] & 0xff) | buffer.pcm[i + 1] << 8);
            final int scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * gain)));
            pcm[i] = (byte) scaled;
            pcm[i + 1] = (byte) (scaled >> 8);
        }
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, Math.round(buffer.sampleRate * pitch),
                buffer.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(pcm.length, 2), AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        if (loop)
            track.setLoopPoints(0, pcm.length / 2 / buffer.channels, -1);
        track.play();
    }
}
