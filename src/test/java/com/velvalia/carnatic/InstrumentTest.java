/*
 * Checks Instrument's tones and MainService.getLength, reading each tone's pitch with
 * Host.semitone, which finds the strongest semitone in a PCM buffer.
 */
package com.velvalia.carnatic;

import static com.velvalia.carnatic.Host.semitone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstrumentTest {
    private final Instrument instrument = new Instrument(RuntimeEnvironment.getApplication());

    @Test
    public void getLengthGivesWholeStereoFramesOfOneCount() {
        // At 30 the count is one second: 44100 frames of 4 bytes, 176400. At 140, 88200 × (60000 /
        // 140 = 428) / 1000 gives 37749, which 37748 matches as a whole number of 4-byte frames.
        assertEquals(176400, MainService.getLength(30));
        assertEquals(37748, MainService.getLength(140));
        for (int tempo = 30; tempo <= 500; tempo++) {
            int length = MainService.getLength(tempo);
            assertEquals(0, length % 4);
            // The two-byte leeway allows the exact value to be rounded to a multiple of 4.
            assertTrue(Math.abs(length - 88200L * (60000 / tempo) / 1000) <= 2);
        }
    }

    @Test
    public void eachSwaraSoundsAtItsRagamsVariantInItsOctave() {
        // C#, Mayamalavagowla: S R1 G3 M1 P D1 N3
        int[] expected = {1, 2, 5, 6, 8, 9, 12};
        for (int i = 0; i < 7; i++) {
            // Pitch index 1 adds one semitone to each variant, e.g. G3 is 4 semitones, giving 5;
            // capitals add 12.
            assertEquals(expected[i], (int) semitone(instrument.getKeySound(1, 14, "srgmpdn".charAt(i), 0)));
            assertEquals(expected[i] + 12, (int) semitone(instrument.getKeySound(1, 14, "SRGMPDN".charAt(i), 0)));
        }
        // A, Rasikapriya: S R3 G3 M2 P D3 N3, an octave up or down
        assertEquals(9 + 3 + 12, (int) semitone(instrument.getKeySound(9, 71, 'r', 1)));
        assertEquals(9 + 6 - 12, (int) semitone(instrument.getKeySound(9, 71, 'm', -1)));
        // The capital raises an octave and -1 lowers one, so D3 stays at 9 + 10.
        assertEquals(9 + 10, (int) semitone(instrument.getKeySound(9, 71, 'D', -1)));
        // C, Kanakangi: S R1 G1 M1 P D1 N1
        assertEquals(2, (int) semitone(instrument.getKeySound(0, 0, 'g', 0)));
        assertEquals(9, (int) semitone(instrument.getKeySound(0, 0, 'n', 0)));
    }

    @Test
    public void anyOtherCharacterIsARestOfTheSameLength() {
        assertEquals(176400, instrument.getKeySound(1, 14, 's', 0).length);
        for (char c : ",x|*".toCharArray()) {
            // A rest is all zero bytes, as long as a sounding swara.
            assertArrayEquals(new byte[176400], instrument.getKeySound(1, 14, c, 0));
        }
    }
}
