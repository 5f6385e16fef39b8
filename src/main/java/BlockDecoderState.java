/**
 * Holds the working state of a block decoder as fields only, with no methods, so the code that
 * uses it makes every update. Array sizes come from the constants above: mtfBuffer has 4096 bytes,
 * the two block buffers 18002 each, and lenTable, limitTable, baseTable and permTable each hold
 * six tables of 258 entries, with one minLens value per table. sharedTable is static, so a single
 * array is shared by every instance.
 */
class BlockDecoderState {

    final int bufferSize = 4096;
    final int groupSize = 16;
    final int maxAlphaSize = 258;
    final int maxCodeLength = 23;
    final int minCodeLength = 1;
    final int tableCount = 6;
    final int selectorLimit = 50;
    final int runLength = 4;
    final int blockCapacity = 18002;

    byte[] inputBuffer;
    int bitBuffer;
    int bitCount;
    int inputOffset;
    int outputOffset;
    byte[] outputBuffer;
    int blockIndex;
    int origPointer;
    int blockRandomised;
    int outputCount;
    byte currentByte;
    int tt;
    boolean randomised;
    int nblock;
    int nInUse;
    int currentChar;
    int runCount;
    int unzftabIndex;
    int lastChar;
    int counter;
    int[] byteCounts = new int[256];
    int cftabSize;
    int[] cftab = new int[257];
    int[] cftabStart = new int[257];
    public static int[] sharedTable;
    int selectorIndex;

    boolean[] inUse = new boolean[256];

    boolean[] inUseGroups = new boolean[16];
    byte[] seqToUnseq = new byte[256];
    byte[] mtfBuffer = new byte[bufferSize];
    int[] groupStarts = new int[16];
    byte[] blockBufferA = new byte[blockCapacity];
    byte[] blockBufferB = new byte[blockCapacity];
    byte[][] lenTable = new byte[tableCount][maxAlphaSize];
    int[][] limitTable = new int[tableCount][maxAlphaSize];
    int[][] baseTable = new int[tableCount][maxAlphaSize];
    int[][] permTable = new int[tableCount][maxAlphaSize];
    int[] minLens = new int[tableCount];
    int selectorCount;

}
