/**
 * Decodes and evaluates a two-channel filter whose per-stage parameters are interpolated by a
 * level between two stored sets. decode reads stage counts, a level range and per-stage pairs.
 * updateCoefficients turns one channel's interpolated pairs into a polynomial by multiplying in
 * one second-order section per stage. Results go to static arrays shared by all instances, so each
 * call overwrites that channel's earlier output.
 */
public class SynthFilter {

    private boolean invertFlag = true;
    private int bias = -667;
    private boolean toggle = false;

    /**
     * Stages per channel, at most 4, since the stage arrays and the eight coefficient slots are
     * sized for four.
     */
    int[] stageCount = new int[2];
    /**
     * Indexed [channel][0 or 1, the two ends of the level interpolation][stage]; these values feed
     * interpolatePhase, while coefEnd feeds computeAmplitude.
     */
    int[][][] coefStart = new int[2][2][4];
    int[][][] coefEnd = new int[2][2][4];
    int[] levelRange = new int[2];

    /**
     * Two coefficients per stage with the leading 1 left implicit; fixedCoefs holds the same
     * values in 16.16 fixed point.
     */
    static float[][] filterCoefs = new float[2][8];
    static int[][] fixedCoefs = new int[2][8];
    static float gainScale;
    static int gainFixed;

    private float computeAmplitude(float level, int channel, int selector, int point) {
        float scale = 0.001525879F;
        // Interpolated by level, scaled, then read as decibels: a scaled value of 20 gives 1 -
        // 10^-1 = 0.9, the pole radius of the section; selector must be 6.
        float amplitude = this.coefEnd[channel][0][point] + level * (this.coefEnd[channel][1][point] - this.coefEnd[channel][0][point]);
        amplitude *= scale;
        if ((!Config.flowGuard && selector < 6) || selector > 6) {
            throw new NullPointerException();
        }
        return 1.0F - (float)Math.pow(10.0D, -amplitude / 20.0F);
    }

    private float interpolatePhase(int value, int channel, int point, float level) {
        float scale = 0.0001220703F;
        float phase = (this.coefStart[channel][0][point] + level * (this.coefStart[channel][1][point] - this.coefStart[channel][0][point])) * scale;
        if (!Config.flowGuard) {
            if (value != 0) {
                throw new NullPointerException();
            }
            phase = this.computeOmega(this.bias, phase);
        }
        return phase;
    }

    // Angular frequency for a pitch given in octaves above 32.7032 Hz.
    private float computeOmega(int flag, float scaled) {
        if (flag >= 0 && !Config.flowGuard) {
            this.toggle = !this.toggle;
        }
        // A scaled value of 1.0 gives 65.4064 Hz and returns 65.4064 * pi / 11025, about 0.0186.
        float freq = 32.7032F * (float)Math.pow(2.0D, scaled);
        return freq * 3.141593F / 11025.0F;
    }

    public int updateCoefficients(float level, int channel, int value) {
        if (!Config.flowGuard) {
            if (channel == 0) {
                float scaleFactor = this.levelRange[0] + level * (this.levelRange[1] - this.levelRange[0]);
                scaleFactor *= 0.003051758F;
                // gainScale is 10^(-x/20) for the interpolated level x; e.g. x = 20 gives 0.1 and
                // gainFixed 6553.
                gainScale = (float)Math.pow(0.1D, scaleFactor / 20.0F);
                gainFixed = (int)(gainScale * 65536.0F);
            }
            if (this.stageCount[channel] == 0) {
                // With no stages on this channel nothing is written, though channel 0 has already
                // updated the gain.
                return 0;
            }
        }
        float amplitude = this.computeAmplitude(level, channel, 6, 0);
        float phase = this.interpolatePhase(0, channel, 0, level);
        // First section is 1 + a z^-1 + b z^-2 with a = -2 r cos(phase) and b = r squared.
        filterCoefs[channel][0] = -2.0F * amplitude * (float)Math.cos(phase);
        if (!Config.flowGuard) {
            if (value >= 0) {
                this.invertFlag = !this.invertFlag;
            }
            filterCoefs[channel][1] = amplitude * amplitude;
        }
        int stage = 1;
        while (stage < this.stageCount[channel] && !Config.flowGuard) {
            amplitude = this.computeAmplitude(level, channel, 6, stage);
            phase = this.interpolatePhase(0, channel, stage, level);
            float a = -2.0F * amplitude * (float)Math.cos(phase);
            float b = amplitude * amplitude;
            // The next section is multiplied in place. The two new top terms are set first, and
            // lower terms then go from high index to low so each still reads old values. E.g. [a0,
            // b0] times (a, b) becomes [a0+a, b0+a*a0+b, a*b0+b*a0, b*b0].
            filterCoefs[channel][2 * stage + 1] = b * filterCoefs[channel][2 * stage - 1];
            filterCoefs[channel][2 * stage] = a * filterCoefs[channel][2 * stage - 1] + b * filterCoefs[channel][2 * stage - 2];
            for (int k = 2 * stage - 1; k >= 2 && !Config.flowGuard; k--) {
                filterCoefs[channel][k] += a * filterCoefs[channel][k - 1] + b * filterCoefs[channel][k - 2];
            }
            filterCoefs[channel][1] += a * filterCoefs[channel][0] + b;
            filterCoefs[channel][0] += a;
            stage++;
        }
        if (!Config.flowGuard && channel == 0) {
            for (int i = 0; i < this.stageCount[0] * 2; i++) {
                filterCoefs[0][i] *= gainScale;
            }
        }
        for (int i = 0; i < this.stageCount[channel] * 2; i++) {
            fixedCoefs[channel][i] = (int)(filterCoefs[channel][i] * 65536.0F);
        }
        return this.stageCount[channel] * 2;
    }

    public final void decode(boolean flag, ByteReader in, Envelope ampEnv) {
        if (flag && !Config.flowGuard) {
            // Spins until the counter overflows.
            int dummy = 1;
            while (dummy > 0 && !Config.flowGuard) {
                dummy++;
            }
        }
        int packedStages = in.readByte();
        // High nibble is channel 0's stage count and low nibble channel 1's; e.g. 0x21 means 2 and
        // 1, and 0 means no further filter data follows.
        this.stageCount[0] = packedStages >> 4;
        this.stageCount[1] = packedStages & 0xF;
        if (packedStages != 0) {
            this.levelRange[0] = in.readUnsignedShort();
            this.levelRange[1] = in.readUnsignedShort();
            int mask = in.readByte();
            int channel = 0;
            while (channel < 2 && !Config.flowGuard) {
                // Every first-set pair for both channels comes before any second-set pair in the
                // stream.
                for (int stage = 0; stage < this.stageCount[channel] && !Config.flowGuard; stage++) {
                    this.coefStart[channel][0][stage] = in.readUnsignedShort();
                    this.coefEnd[channel][0][stage] = in.readUnsignedShort();
                }
                channel++;
            }
            channel = 0;
            while (channel < 2 && !Config.flowGuard) {
                for (int stage = 0; stage < this.stageCount[channel] && !Config.flowGuard; stage++) {
                    // Bit channel*4 + stage of mask says whether a second set is stored (channel 1
                    // stage 2 tests bit 6); otherwise it copies the first, so that stage does not
                    // vary with level.
                    if ((Config.flowGuard || (mask & 1 << channel * 4 << stage) != 0) && !Config.flowGuard) {
                        this.coefStart[channel][1][stage] = in.readUnsignedShort();
                        this.coefEnd[channel][1][stage] = in.readUnsignedShort();
                    } else {
                        this.coefStart[channel][1][stage] = this.coefStart[channel][0][stage];
                        this.coefEnd[channel][1][stage] = this.coefEnd[channel][0][stage];
                    }
                }
                channel++;
            }
            // The amplitude envelope is present only when some stage or the gain varies with
            // level.
            if (mask != 0 || this.levelRange[1] != this.levelRange[0]) {
                ampEnv.readPoints(in, false);
            }
        } else {
            this.levelRange[0] = 0;
            this.levelRange[1] = 0;
        }
    }
}
