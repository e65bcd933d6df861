/*
 * Stand-in for the DeepSpeech speech-to-text engine, which is not served for this machine and whose
 * native engine is not rebuilt here. It has only the members MainActivity calls, and its stt answers
 * with a description of the samples it is given, not with recognized words.
 */
package org.mozilla.deepspeech.libdeepspeech;

import java.io.File;
import java.util.Locale;

public class DeepSpeechModel {
    private static final int SAMPLE_RATE = 16000;

    public DeepSpeechModel(String modelPath) {
        if (!new File(modelPath).isFile()) {
            throw new RuntimeException("Error: cannot load model " + modelPath);
        }
    }

    /** No beam search here: the width is accepted and has no effect. */
    public void setBeamWidth(int beamWidth) {
    }

    public int sampleRate() {
        // Fixed at 16000 here; the real library reads the rate from the loaded model.
        return SAMPLE_RATE;
    }

    public String stt(short[] buffer, int bufferSize) {
        int peak = 0;
        for (int i = 0; i < bufferSize; i++) {
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        return String.format(Locale.ROOT, "%d samples, %.2f s, peak %d",
                bufferSize, bufferSize / (double) SAMPLE_RATE, peak);
    }
}
