/*
 * Checks the synthesizer's output against measured sample values, and the ISAAC generator against
 * known outputs. Each sound case calls tone, which writes one instrument's settings with
 * StubCache's big-endian writer. A fresh Synthesizer reads those settings and renders 100 ms, and
 * peak then gives the loudness over a range of samples. The lookup tables must exist before any
 * tone is made, so the BeforeAll hook builds them once.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoundTest {

    @BeforeAll
    static void tables() {
        Synthesizer.initTables();
    }

    /**
     * Envelope points come in pairs, which tone counts as length / 2; here the volume goes from 0
     * to 32767.
     */
    static final int[] RISING = { 0, 0, 32767, 32767 };
    static final byte[] UNFILTERED = { 0 };

    // A sine of the given pitch in Hz for 100 ms, its volume following the given envelope points,
    // with the echo and filter given.
    static int[] tone(int pitch, int[] volume, int echoDelay, byte[] filter) {
        StubCache.Out settings = StubCache.out();
        settings.b(2).s(pitch, pitch).b(2).s(0, 0, 32767, 0);
        settings.b(0).s(0, 0).b(volume.length / 2).s(volume);
        settings.b(0, 0, 0).b(100, 64, 0, 0).b(echoDelay, 50).s(100, 0).add(filter);
        Synthesizer synthesizer = new Synthesizer();
        synthesizer.readSettings(new ByteReader(settings.toByteArray(), 0), 0x3F3F);
        // 2205 samples in 100 ms means 22050 samples a second, so a 441 Hz tone repeats every 50
        // samples. The clone gives each call its own array, even if synthesize returns a shared
        // buffer.
        return synthesizer.synthesize(2205, synthesizer.duration).clone();
    }

    static int peak(int[] samples, int from, int to) {
        return Arrays.stream(samples, from, to).map(Math::abs).max().getAsInt();
    }

    @Test
    void synthesizesATone() {
        int[] samples = tone(441, RISING, 0, UNFILTERED);
        assertEquals(0, samples[0]);
        // Sample 12 sits near the first crest, a quarter of the 50-sample period, while the rising
        // volume is still small.
        assertTrue(samples[12] > 100 && samples[12] < 300, "first peak " + samples[12]);
        // From sample 1102 onward the volume is past half, so both a crest and a trough exceed
        // 16000 in size.
        assertTrue(peak(samples, 1102, 2100) > 16000);
        assertTrue(Arrays.stream(samples, 1102, 1200).min().getAsInt() < -16000);
        // envelope points past 32767: the volume rises to full at the middle and falls to the end
        samples = tone(441, new int[] { 0, 0, 32768, 65535, 65535, 0 }, 0, UNFILTERED);
        assertTrue(peak(samples, 0, 20) < 1000);
        assertTrue(peak(samples, 1050, 1150) > 32000);
        assertTrue(peak(samples, 2150, 2205) < 2000);
    }

    @Test
    void theEchoAddsTheDelayedSoundAndTheFilterReshapesIt() {
        int[] plain = tone(441, RISING, 0, UNFILTERED);
        int[] echoed = tone(441, RISING, 10, UNFILTERED);
        // A delay of 10 gives 220 samples, so sample 219 is unchanged. Sample 230 gains plain[10]
        // / 2: the 50 beside the delay adds half, rounded toward zero.
        assertEquals(plain[219], echoed[219]);
        assertEquals(plain[230] + plain[10] / 2, echoed[230]);
        // the filter's zeros near 131 Hz pass about 1.5% of the tone
        byte[] low = StubCache.out().b(0x10).s(0, 0).b(1).s(16384, 20000, 16384, 20000).b(2).s(0, 0, 32767, 0).toByteArray();
        int filtered = peak(tone(441, RISING, 0, low), 1102, 2100);
        assertTrue(filtered > 200 && filtered < 300, "filtered peak " + filtered);
        // a filter that does not change, with no envelope: zeros at 2000 Hz, a coefficient past
        // 32767, pass about 3% of a 2000 Hz tone and about 29% of a 441 Hz one
        byte[] notch = StubCache.out().b(0x10).s(0, 0).b(0).s(48615, 20000).toByteArray();
        // These are per-mille ratios, multiplied before dividing so that integer division does not
        // lose them.
        int passed2000 = peak(tone(2000, RISING, 0, notch), 1102, 2100) * 1000 / peak(tone(2000, RISING, 0, UNFILTERED), 1102, 2100);
        assertTrue(passed2000 > 20 && passed2000 < 40, "2000 Hz passed " + passed2000);
        int passed441 = peak(tone(441, RISING, 0, notch), 1102, 2100) * 1000 / peak(plain, 1102, 2100);
        assertTrue(passed441 > 270 && passed441 < 310, "441 Hz passed " + passed441);
    }

    @Test
    void isaacMatchesTheReferenceOutputForAZeroSeed() {
        IsaacRandom random = new IsaacRandom(-1, new int[256]);
        assertEquals(405143795, random.next());
        int value = 0;
        // Results come 256 to a round, so i = 257 is the first value of the second round and the
        // loop ends on the 512th value.
        for (int i = 2; i <= 512; i++) {
            value = random.next();
            if (i == 257) {
                assertEquals(2053665039, value);
            }
        }
        assertEquals(0xf650e4c8, value);
    }
}
