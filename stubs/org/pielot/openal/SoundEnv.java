/*
 * Replacement for the OpenAL sound environment the app used (not served by any registry):
 * buffers are WAV files from the app's files, sources play them through Android's AudioTrack.
 */
package org.pielot.openal;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class SoundEnv {

    private final Context context;

    private SoundEnv(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The environment keeps no state of its own, so each call may hand out a new one.
     */
    public static SoundEnv getInstance(Context context) {
        return new SoundEnv(context);
    }

    /**
     * Reads name.wav from the app's files into memory.
     */
    public Buffer addBuffer(String name) throws IOException {
        return Buffer.read(new File(context.getFilesDir(), name + ".wav"));
    }

    public Source addSource(Buffer buffer) {
        return new Source(buffer);
    }
}
