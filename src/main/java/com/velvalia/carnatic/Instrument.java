package com.velvalia.carnatic;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Makes the harmonium-like sound of each swara that MainService writes to its AudioTrack:
 * 16-bit little-endian stereo PCM at 44100 Hz, one second long, which is one count at the
 * slowest tempo (MainService.getLength(30) bytes).
 */
class Instrument {
    private static final int SAMPLE_RATE = 44100;
    private static final double C4 = 261.63;
    // s r g m p d n: the swaras of the middle octave; their capitals are one octave higher
    private static final String SWARAMS = "srgmpdn";
    // each variant that R.array.ragaSwaram names, and its semitones above Sa
    private static final List<String> VARIANTS = Arrays.asList(
            "S", "R1", "R2", "R3", "G1", "G2", "G3", "M1", "M2", "P", "D1", "D2", "D3", "N1", "N2", "N3");
    private static final int[] SEMITONES = {0, 1, 2, 3, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9, 10, 11};
    // harmonics of the tone, their sum leaving room for the volume setting
    private static final double[] HARMONICS = {0.3, 0.15, 0.075, 0.04};

    private final String[] ragaSwaramArray;

    Instrument(Context context) {
        ragaSwaramArray = context.getResources().getStringArray(R.array.ragaSwaram);
    }

    /**
     * @param iPitch index in R.array.pitches: Sa is that many semitones above C4
     * @param iRagam index in R.array.ragaSwaram, which names the variant of each swara
     * @param c      the swara; any other character is a rest
     * @param iS     1 takes the swara an octave up, -1 an octave down
     */
    byte[] getKeySound(int iPitch, int iRagam, char c, int iS) {
        byte[] sound = new byte[SAMPLE_RATE * 4];
        int swaram = SWARAMS.indexOf(Character.toLowerCase(c));
        if (swaram < 0) {
            return sound;
        }
        String variant = ragaSwaramArray[iRagam].split(" ")[swaram];
        int octave = (Character.isUpperCase(c) ? 1 : 0) + iS;
        double hz = C4 * Math.pow(2, (iPitch + SEMITONES[VARIANTS.indexOf(variant)] + 12 * octave) / 12.0);
        int fade = SAMPLE_RATE / 100;
        for (int i = 0; i < SAMPLE_RATE; i++) {
            double value = 0;
            for (int h = 0; h < HARMONICS.length; h++) {
                value += HARMONICS[h] * Math.sin(2 * Math.PI * hz * (h + 1) * i / SAMPLE_RATE);
            }
            value *= Math.min(1.0, (double) Math.min(i, SAMPLE_RATE - 1 - i) / fade);
            short sample = (short) (value * Short.MAX_VALUE);
            for (int channel = 0; channel < 2; channel++) {
                sound[4 * i + 2 * channel] = (byte) sample;
                sound[4 * i + 2 * channel + 1] = (byte) (sample >> 8);
            }
        }
        return sound;
    }
}
