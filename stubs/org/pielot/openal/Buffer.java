/*
 * Replacement for the OpenAL buffer the app used (not served by any registry): the 16-bit PCM
 * samples of a WAV file, with its sample rate and channel count.
 */
package org.pielot.openal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Buffer {

    final byte[] pcm;
    final int sampleRate;
    final int channels;

    private Buffer(byte[] pcm, int sampleRate, int channels) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    static Buffer read(File wav) throws IOException {
        final DataInputStream in = new DataInputStream(new FileInputStream(wav));
        try {
            final String riff = tag(in);
            in.readInt();
            if (!riff.equals("RIFF") || !tag(in).equals("WAVE"))
                throw new IOException(wav + " is not a WAV file");
            int sampleRate = 0, channels = 0;
            while (true) {
                final String chunk = tag(in);
                final int size = Integer.reverseBytes(in.readInt());
                if (chunk.equals("fmt ")) {
                    final byte[] fmt = new byte[size];
                    in.readFully(fmt);
                    channels = (fmt[2] & 0xff) | (fmt[3] & 0xff) << 8;
                    sampleRate = (fmt[4] & 0xff) | (fmt[5] & 0xff) << 8 | (fmt[6] & 0xff) << 16 | (fmt[7] & 0xff) << 24;
                    if (fmt[0] != 1 || fmt[14] != 16)
                        throw new IOException(wav + " is not 16-bit PCM");
                } else if (chunk.equals("data")) {
                    if (sampleRate == 0)
                        throw new IOException(wav + " has no format chunk");
                    final byte[] pcm = new byte[size];
                    in.readFully(pcm);
                    return new Buffer(pcm, sampleRate, channels);
                } else {
                    in.skipBytes(size);
                }
            }
        } finally {
            in.close();
        }
    }

    private static String tag(DataInputStream in) throws IOException {
        final byte[] tag = new byte[4];
        in.readFully(tag);
        return new String(tag, "US-ASCII");
    }
}
