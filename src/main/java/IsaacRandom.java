/**
 * Produces pseudo-random 32-bit ints in the ISAAC style and hands them out in batches of 256. The
 * constructor copies the seed into results. initialize then mixes eight working words over that
 * seed and over memory itself to fill memory, and runs generate once. next serves results from
 * slot 255 down to 0 and calls generate again when a batch runs out. Because of this, memory,
 * accumulator, carry and counter carry state from one batch into the next.
 */
public final class IsaacRandom {
	
	private int magic;
	/**
	 * Counts down: next decrements it and reads results at the new value, so 256 means a whole
	 * batch is still unread.
	 */
	private int index;
	private int results[];
	private int memory[];
	private int accumulator;
	private int carry;
	private int counter;
	
	public final int next() {
	// The post-decrement tests the old value. At 0 the batch is spent, so a new one is generated
	// and reading restarts at slot 255. Right after initialize, index is 256, so the first call
	// reads slot 255 without regenerating.
	if(index-- == 0) {
		generate();
		index = 255;
	}
		return results[index];
	}
	
	private final void generate() {
		// counter advances once per batch and is added into carry before the first step.
		carry += ++counter;
		for(int k = 0; k < 256; k++) {
			int old = memory[k];
		// The shift on accumulator cycles by k mod 4 through left 13, unsigned right 6, left 2 and
		// unsigned right 16.
		if((k & 3) == 0)
				accumulator ^= accumulator << 13; else
		if((k & 3) == 1)
				accumulator ^= accumulator >>> 6; else
		if((k & 3) == 2)
				accumulator ^= accumulator << 2; else
		if((k & 3) == 3)
				accumulator ^= accumulator >>> 16;
		// Adds the entry half the table away, because + binds tighter than &. For example, k = 200
		// reads slot 72.
		accumulator += memory[k + 128 & 0xff];
			int mixed;
			// (old & 0x3fc) >> 2 takes bits 2 to 9 of old, so this lookup depends on the data but
			// always lands in 0..255.
			memory[k] = mixed = memory[(old & 0x3fc) >> 2] + accumulator + carry;
			// The output also becomes the new carry, which chains each step to the last. mixed >>
			// 8 & 0x3fc selects bits 10 to 17 of mixed for the second lookup.
			results[k] = carry = memory[(mixed >> 8 & 0x3fc) >> 2] + old;
		}
	}
	
	private final void initialize() {
		int a = -1640531527;
		int b = -1640531527;
		int c = -1640531527;
		int d = -1640531527;
		int e = -1640531527;
		int f = -1640531527;
		int g = -1640531527;
		int h = -1640531527;
		// Four warm-up rounds mix the eight equal starting words before any seed word is read.
		for(int i = 0; i < 4; i++) {
			a ^= b << 11;
			d += a;
			b += c;
			b ^= c >>> 2;
			e += b;
			c += d;
			c ^= d << 8;
			f += c;
			d += e;
			d ^= e >>> 16;
			g += d;
			e += f;
			e ^= f << 10;
			h += e;
			f += g;
			f ^= g >>> 4;
			a += f;
			g += h;
			g ^= h << 8;
			b += g;
			h += a;
			h ^= a >>> 9;
			c += h;
			a += b;
		}
		
		// The first pass folds the seed words from results into the running mix, eight at a time,
		// and stores each mixed group in memory.
		for(int i = 0; i < 256; i += 8) {
			a += results[i];
			b += results[i + 1];
			c += results[i + 2];
			d += results[i + 3];
			e += results[i + 4];
			f += results[i + 5];
			g += results[i + 6];
			h += results[i + 7];
			a ^= b << 11;
			d += a;
			b += c;
			b ^= c >>> 2;
			e += b;
			c += d;
			c ^= d << 8;
			f += c;
			d += e;
			d ^= e >>> 16;
			g += d;
			e += f;
			e ^= f << 10;
			h += e;
			f += g;
			f ^= g >>> 4;
			a += f;
			g += h;
			g ^= h << 8;
			b += g;
			h += a;
			h ^= a >>> 9;
			c += h;
			a += b;
			memory[i] = a;
			memory[i + 1] = b;
			memory[i + 2] = c;
			memory[i + 3] = d;
			memory[i + 4] = e;
			memory[i + 5] = f;
			memory[i + 6] = g;
			memory[i + 7] = h;
		}
		// The second pass mixes memory over itself. Since a to h already depend on the whole seed,
		// every slot now does too.
		for(int i = 0; i < 256; i += 8) {
			a += memory[i];
			b += memory[i + 1];
			c += memory[i + 2];
			d += memory[i + 3];
			e += memory[i + 4];
			f += memory[i + 5];
			g += memory[i + 6];
			h += memory[i + 7];
			a ^= b << 11;
			d += a;
			b += c;
			b ^= c >>> 2;
			e += b;
			c += d;
			c ^= d << 8;
			f += c;
			d += e;
			d ^= e >>> 16;
			g += d;
			e += f;
			e ^= f << 10;
			h += e;
			f += g;
			f ^= g >>> 4;
			a += f;
			g += h;
			g ^= h << 8;
			b += g;
			h += a;
			h ^= a >>> 9;
			c += h;
			a += b;
			memory[i] = a;
			memory[i + 1] = b;
			memory[i + 2] = c;
			memory[i + 3] = d;
			memory[i + 4] = e;
			memory[i + 5] = f;
			memory[i + 6] = g;
			memory[i + 7] = h;
		}
		// Fills results with the first batch. index 256 makes next serve it starting at slot 255.
		generate();
		index = 256;
	}
	public IsaacRandom(int guard, int seed[]) {
		memory = new int[256];
		results = new int[256];
		// A seed longer than 256 words throws here, while a shorter one leaves the remaining slots
		// zero.
		for(int k = 0; k < seed.length; k++)
			results[k] = seed[k];
		// never leaves the loop for a non-negative guard
		while(guard >= 0)
			magic = -405;
		initialize();
	}
}
