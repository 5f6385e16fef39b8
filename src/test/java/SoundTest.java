import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoundTest {

    @BeforeAll
    static void tables() {
        Synthesizer.initTables();
    }

    // A 441 Hz sine for 100 ms, its volume rising over the first half, with the echo and filter
    // given.
    static int[] tone(int echoDelay, boolean filtered) {
        StubCache.Out settings = StubCache.out();
        settings.b(2).s(441, 441).b(2).s(0, 0, 32767, 0);
        settings.b(0).s(0, 0).b(2).s(0, 0, 32767, 32767);
        settings.b(0, 0, 0).b(100, 64, 0, 0).b(echoDelay, 50).s(100, 0);
        if (filtered) {
            settings.b(0x10).s(0, 0).b(1).s(16384, 20000, 16384, 20000).b(2).s(0, 0, 32767, 0);
        } else {
            settings.b(0);
        }
        Synthesizer synthesizer = new Synthesizer();
        synthesizer.readSettings(new ByteReader(settings.toByteArray(), 0), 0x3F3F);
        return synthesizer.synthesize(2205, synthesizer.duration).clone();
    }

    static int peak(int[] samples, int from) {
        return Arrays.stream(samples, from, 2100).map(Math::abs).max().getAsInt();
    }

    @Test
    void synthesizesATone() {
        int[] samples = tone(0, false);
        assertEquals(0, samples[0]);
        assertTrue(samples[12] > 100 && samples[12] < 300, "first peak " + samples[12]);
        assertTrue(peak(samples, 1102) > 16000);
        assertTrue(Arrays.stream(samples, 1102, 1200).min().getAsInt() < -16000);
    }

    @Test
    void theEchoAddsTheDelayedSoundAndTheFilterReshapesIt() {
        int[] plain = tone(0, false);
        int[] echoed = tone(10, false);
        assertEquals(plain[219], echoed[219]);
        assertEquals(plain[230] + plain[10] / 2, echoed[230]);
        // the filter's zeros near 131 Hz pass about 1.5% of the tone
        int filtered = peak(tone(0, true), 1102);
        assertTrue(filtered > 200 && filtered < 300, "filtered peak " + filtered);
    }

    @Test
    void isaacMatchesTheReferenceOutputForAZeroSeed() {
        IsaacRandom random = new IsaacRandom(-1, new int[256]);
        assertEquals(405143795, random.next());
        int value = 0;
        for (int i = 2; i <= 512; i++) {
            value = random.next();
            if (i == 257) {
                assertEquals(2053665039, value);
            }
        }
        assertEquals(0xf650e4c8, value);
    }
}
