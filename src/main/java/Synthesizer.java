/**
 * Renders one sound effect into a shared integer sample buffer from settings decoded by
 * readSettings. initTables must run once first to build the static wave tables and the buffer, and
 * readSettings must run before synthesize because synthesize uses the envelopes, filter and noise
 * envelope it creates. synthesize sums up to five delayed oscillators shaped by pitch and volume
 * envelopes with optional vibrato and tremolo. It then applies an on/off gate, an echo and a
 * time-varying filter, and finally clamps the result to 16-bit range.
 */
public class Synthesizer {

    private int version = 0x3F3F;
    private boolean ready = false;
    private int phase = -677;
    private Envelope envelope1;
    private Envelope envelope2;
    private Envelope vibratoEnvelope;
    private Envelope vibratoAux;
    private Envelope tremoloEnvelope;
    private Envelope tremoloAux;
    private Envelope filterEnvelope;
    private Envelope filterAux;
    /**
     * Five oscillator slots; a zero level leaves a slot silent, and readSettings fills them from
     * the front.
     */
    private int[] levels = new int[5];
    private int[] detunes = new int[5];
    private int[] delays = new int[5];
    private int echoDelay;
    private int echoFeedback = 100;
    private SynthFilter filter;
    private Envelope noise;
    int duration = 500;
    int loopStart;
    /**
     * This buffer is static and shared by all instances. synthesize returns this same array, so
     * the next call overwrites it, and only its first sampleCount entries belong to the result.
     */
    private static int mixBuffer[];
    private static int squareTable[];
    private static int sineTable[];
    private static int phaseA[] = new int[5];
    private static int delayA[] = new int[5];
    private static int gainA[] = new int[5];
    private static int rateA[] = new int[5];
    private static int offsetA[] = new int[5];

    /**
     * Each table spans 32768 entries, one full cycle of the 15-bit phase used by waveSample.
     * squareTable holds random +1/-1 values, where an exact 0.5 draw gives -1. The buffer size
     * caps sampleCount at 220500.
     */
    public static final void initTables() {
        squareTable = new int[0x8000];
        for (int i = 0; i < 32768; i++) {
            double random = Math.random();
            int sign = random > 0.5 ? 1 : random == 0.5 ? 0 : -1;
            if (sign > 0)
                squareTable[i] = 1;
            else
                squareTable[i] = -1;
        }
        sineTable = new int[0x8000];
        for (int i = 0; i < 32768; i++)
            sineTable[i] = (int) (Math.sin(i / 5215.1903) * 16384.0);
        mixBuffer = new int[220500];
    }

    public final int[] synthesize(int sampleCount, int sampleRate) {
        // Clear mix buffer
        for (int i = 0; i < sampleCount; i++) {
            // Only the first sampleCount entries are cleared, since later stages read and write
            // only those.
            mixBuffer[i] = 0;
        }
        if (sampleRate < 10) {
            // For a sampleRate below 10, the cleared buffer is returned silent.
            return mixBuffer;
        }
        // ratio turns per-unit settings into sample counts and per-sample steps; e.g. 22050
        // samples over 1000 gives 22.05.
        double ratio = (double) sampleCount / sampleRate;

        // Reset envelopes
        envelope1.reset(0);
        envelope2.reset(0);
        int vibratoStep = 0;
        int vibratoPhase = 0;
        int vibratoDepth = 0;
        int tremoloStep = 0;
        int tremoloPhase = 0;
        int tremoloDepth = 0;
        if (vibratoEnvelope != null) {
            vibratoEnvelope.reset(0);
            vibratoAux.reset(0);
            // The depth and base phase step come from the envelope's two endpoints, in the same
            // form as the oscillator rates below.
            vibratoDepth = (int) ((vibratoEnvelope.startB - vibratoEnvelope.startA) * 32.768 / ratio);
            vibratoStep = (int) ((double) vibratoEnvelope.startA * 32.768 / ratio);
        }
        if (tremoloEnvelope != null) {
            tremoloEnvelope.reset(0);
            tremoloAux.reset(0);
            tremoloDepth = (int) ((tremoloEnvelope.startB - tremoloEnvelope.startA) * 32.768 / ratio);
            tremoloStep = (int) ((double) tremoloEnvelope.startA * 32.768 / ratio);
        }
        for (int oscIdx = 0; oscIdx < 5; oscIdx++) {
            if (levels[oscIdx] != 0) {
                phaseA[oscIdx] = 0;
                // The delay is converted to samples: a delay of 100 at ratio 22.05 starts the
                // oscillator 2205 samples late.
                delayA[oscIdx] = (int) ((double) delays[oscIdx] * ratio);
                // The gain is fixed-point with 16384 as full scale: level 100 gives 16384 and
                // level 50 gives 8192.
                gainA[oscIdx] = (levels[oscIdx] << 14) / 100;
                // The per-sample phase step is offsetA + (oscData1 * rateA >> 16), so the pitch
                // envelope sweeps it between the two rates; detunes scales the rate exponentially.
                rateA[oscIdx] = (int) ((double) (envelope1.startB - envelope1.startA) * 32.768 * Math.pow(1.0057929410678534, detunes[oscIdx]) / ratio);
                offsetA[oscIdx] = (int) ((double) envelope1.startA * 32.768 / ratio);
            }
        }

        // Generate oscillator samples
        for (int sampleIdx = 0; sampleIdx < sampleCount; sampleIdx++) {
            int oscData1 = envelope1.nextValue(sampleCount, (byte) -106);
            int oscData2 = envelope2.nextValue(sampleCount, (byte) -106);
            if (vibratoEnvelope != null) {
                int vibratoValue = vibratoEnvelope.nextValue(sampleCount, (byte) -106);
                int vibratoAuxValue = vibratoAux.nextValue(sampleCount, (byte) -106);
                // Vibrato adds half of its waveform to the pitch value before the oscillators read
                // it.
                oscData1 += (waveSample(vibratoEnvelope.mode, -677, vibratoPhase, vibratoAuxValue) >> 1);
                vibratoPhase += (vibratoValue * vibratoDepth >> 16) + vibratoStep;
            }
            if (tremoloEnvelope != null) {
                int tremoloValue = tremoloEnvelope.nextValue(sampleCount, (byte) -106);
                int tremoloAuxValue = tremoloAux.nextValue(sampleCount, (byte) -106);
                // Tremolo scales the volume by (32768 + w/2) / 32768; a wave value of 16384 gives
                // a factor of 1.25.
                oscData2 = oscData2 * (32768 + (waveSample(tremoloEnvelope.mode, -677, tremoloPhase, tremoloAuxValue) >> 1)) >> 15;
                tremoloPhase += (tremoloValue * tremoloDepth >> 16) + tremoloStep;
            }
            for (int oscIdx = 0; oscIdx < 5; oscIdx++) {
                if (levels[oscIdx] != 0) {
                    // Output pushed past the end by the delay is dropped, but the phase still
                    // advances.
                    int target = sampleIdx + delayA[oscIdx];
                    if (target < sampleCount)
                        mixBuffer[target] += waveSample(envelope1.mode, -677, phaseA[oscIdx], oscData2 * gainA[oscIdx] >> 15);
                    phaseA[oscIdx] += (oscData1 * rateA[oscIdx] >> 16) + offsetA[oscIdx];
                }
            }
        }

        // Apply filter envelope
        if (filterEnvelope != null) {
            filterEnvelope.reset(0);
            filterAux.reset(0);
            int timer = 0;
            // The gate starts closed, so samples are silenced until the timer first reaches the
            // threshold.
            int gateState = 1;
            for (int sampleIdx = 0; sampleIdx < sampleCount; sampleIdx++) {
                int filtVal = filterEnvelope.nextValue(sampleCount, (byte) -106);
                int filtAux = filterAux.nextValue(sampleCount, (byte) -106);
                int gateThreshold = 0;
                if (gateState != 0)
                    gateThreshold = filterEnvelope.startA + ((filterEnvelope.startB - filterEnvelope.startA) * filtVal >> 8);
                else
                    gateThreshold = filterEnvelope.startA + ((filterEnvelope.startB - filterEnvelope.startA) * filtAux >> 8);
                timer += 256;
                if (timer >= gateThreshold) {
                    timer = 0;
                    gateState = gateState == 0 ? 1 : 0;
                }
                if (gateState != 0)
                    mixBuffer[sampleIdx] = 0;
            }
        }

        // Echo
        if (echoDelay > 0 && echoFeedback > 0) {
            // The echo is added in place in ascending order, so echoed samples echo again. For
            // example, delay 50 at ratio 22.05 gives 1102 samples, and feedback 50 adds half the
            // earlier sample.
            int echoSamples = (int) ((double) echoDelay * ratio);
            for (int sampleIdx = echoSamples; sampleIdx < sampleCount; sampleIdx++)
                mixBuffer[sampleIdx] += mixBuffer[sampleIdx - echoSamples] * echoFeedback / 100;
        }

        // Noise filter
        if (filter.stageCount[0] > 0 || filter.stageCount[1] > 0) {
            // The noise envelope's value divided by 65536 drives the coefficients that
            // updateCoefficients computes for the feedforward stage (0) and the feedback stage
            // (1); the returned values serve as tap counts.
            noise.reset(0);
            int noiseValue = noise.nextValue(sampleCount + 1, (byte) -106);
            float fNoise = (float) noiseValue / 65536.0F;
            int delayOrderA = filter.updateCoefficients(fNoise, 0, -227);
            int delayOrderB = filter.updateCoefficients(fNoise, 1, -227);
            // A buffer shorter than both orders together skips filtering entirely.
            if (sampleCount >= delayOrderA + delayOrderB) {
                int pos = 0;
                int limit = delayOrderB;
                if (limit > sampleCount - delayOrderA)
                    limit = sampleCount - delayOrderA;
                // Start-up: fewer past outputs than the feedback order
                for (; pos < limit; pos++) {
                    // Filtering runs in place. Output at pos reads input at pos + delayOrderA and
                    // the inputs just before it, which are all at or after pos and not yet
                    // overwritten. Past outputs come from indexes before pos.
                    int sum = (int) ((long) mixBuffer[pos + delayOrderA] * SynthFilter.gainFixed >> 16);
                    for (int tap = 0; tap < delayOrderA; tap++)
                        sum += (int) ((long) mixBuffer[pos + delayOrderA - 1 - tap] * SynthFilter.fixedCoefs[0][tap] >> 16);
                    // Feedback taps are limited to pos because fewer earlier outputs exist yet.
                    for (int tap = 0; tap < pos; tap++)
                        sum -= (int) ((long) mixBuffer[pos - 1 - tap] * SynthFilter.fixedCoefs[1][tap] >> 16);
                    mixBuffer[pos] = sum;
                    noiseValue = noise.nextValue(sampleCount + 1, (byte) -106);
                }
                // Coefficients are recomputed every 128 samples
                int chunkEnd = 128;
                while (true) {
                    if (chunkEnd > sampleCount - delayOrderA)
                        chunkEnd = sampleCount - delayOrderA;
                    for (; pos < chunkEnd; pos++) {
                        int sum = (int) ((long) mixBuffer[pos + delayOrderA] * SynthFilter.gainFixed >> 16);
                        for (int tap = 0; tap < delayOrderA; tap++)
                            sum += (int) ((long) mixBuffer[pos + delayOrderA - 1 - tap] * SynthFilter.fixedCoefs[0][tap] >> 16);
                        for (int tap = 0; tap < delayOrderB; tap++)
                            sum -= (int) ((long) mixBuffer[pos - 1 - tap] * SynthFilter.fixedCoefs[1][tap] >> 16);
                        mixBuffer[pos] = sum;
                        noiseValue = noise.nextValue(sampleCount + 1, (byte) -106);
                    }
                    // The chunk loop stops once forward reads would pass the buffer end; otherwise
                    // the coefficients are refreshed from the latest noise value.
                    if (pos >= sampleCount - delayOrderA)
                        break;
                    fNoise = (float) noiseValue / 65536.0F;
                    delayOrderA = filter.updateCoefficients(fNoise, 0, -227);
                    delayOrderB = filter.updateCoefficients(fNoise, 1, -227);
                    chunkEnd += 128;
                }
                // Tail: forward taps that would run past the buffer end are skipped
                for (; pos < sampleCount; pos++) {
                    int sum = 0;
                    // Taps starting at pos + delayOrderA - sampleCount keep every read index at or
                    // below sampleCount - 1, and the gain term is dropped.
                    for (int tap = pos + delayOrderA - sampleCount; tap < delayOrderA; tap++)
                        sum += (int) ((long) mixBuffer[pos + delayOrderA - 1 - tap] * SynthFilter.fixedCoefs[0][tap] >> 16);
                    for (int tap = 0; tap < delayOrderB; tap++)
                        sum -= (int) ((long) mixBuffer[pos - 1 - tap] * SynthFilter.fixedCoefs[1][tap] >> 16);
                    mixBuffer[pos] = sum;
                    // The value is discarded; the call only keeps the noise envelope stepping.
                    noise.nextValue(sampleCount + 1, (byte) -106);
                }
            }
        }

        // Clamp to -32768..32767
        for (int sampleIdx = 0; sampleIdx < sampleCount; sampleIdx++) {
            if (mixBuffer[sampleIdx] < -32768)
                mixBuffer[sampleIdx] = -32768;
            else if (mixBuffer[sampleIdx] > 32767)
                mixBuffer[sampleIdx] = 32767;
        }
        return mixBuffer;
    }

    /**
     * Maps a 15-bit phase to a sample scaled by amp. Type 1 is square, 2 is sine, 3 is sawtooth
     * from -amp up towards +amp, 4 is random noise held over stretches of phase, and any other
     * type is silent.
     */
    private final int waveSample(int waveType, int guard, int cyclePermille, int amp) {
        if (guard >= 0)
            this.phase = 19;
        if (waveType == 1) {
            int idx = cyclePermille & 0x7FFF;
            // The first half of the 32768 cycle gives +amp and the second half gives -amp.
            if (idx < 16384)
                return amp;
            return -amp;
        } else if (waveType == 2) {
            return sineTable[cyclePermille & 0x7fff] * amp >> 14;
        } else if (waveType == 3) {
            return ((cyclePermille & 0x7fff) * amp >> 14) - amp;
        } else if (waveType == 4) {
            return squareTable[(cyclePermille / 2607) & 0x7fff] * amp;
        } else {
            return 0;
        }
    }

    /**
     * Reads the settings in a fixed order: the two main envelopes, three optional envelope pairs,
     * the oscillators, echo, duration, loop start and finally filter data.
     */
    public final void readSettings(ByteReader stream, int check) {
        envelope1 = new Envelope();
        envelope1.readHeader(stream, 16191);
        envelope2 = new Envelope();
        envelope2.readHeader(stream, 16191);
        if (check != version)
            this.phase = -331;
        int enableVibrato = stream.readUnsignedByte();
        if (enableVibrato != 0) {
            // A nonzero byte is rewound so the envelope header reads it again; a zero byte is
            // consumed as the marker that the pair is absent.
            stream.position--;
            vibratoEnvelope = new Envelope();
            vibratoEnvelope.readHeader(stream, 16191);
            vibratoAux = new Envelope();
            vibratoAux.readHeader(stream, 16191);
        }
        int enableTremolo = stream.readUnsignedByte();
        if (enableTremolo != 0) {
            stream.position--;
            tremoloEnvelope = new Envelope();
            tremoloEnvelope.readHeader(stream, 16191);
            tremoloAux = new Envelope();
            tremoloAux.readHeader(stream, 16191);
        }
        int enableFilter = stream.readUnsignedByte();
        if (enableFilter != 0) {
            stream.position--;
            filterEnvelope = new Envelope();
            filterEnvelope.readHeader(stream, 16191);
            filterAux = new Envelope();
            filterAux.readHeader(stream, 16191);
        }
        for (int osc = 0; osc < levels.length; osc++) {
            int level = stream.readUnsignedValue();
            // A zero level ends the list; when all five slots are used, no terminator is read.
            if (level == 0)
                break;
            levels[osc] = level;
            detunes[osc] = stream.readSignedValue();
            delays[osc] = stream.readUnsignedValue();
        }
        echoDelay = stream.readUnsignedValue();
        echoFeedback = stream.readUnsignedValue();
        duration = stream.readUnsignedShort();
        loopStart = stream.readUnsignedShort();
        filter = new SynthFilter();
        noise = new Envelope();
        // The filter decoder receives the fresh noise envelope that synthesize later uses to steer
        // the filter coefficients.
        filter.decode(ready, stream, noise);
    }
}
