/**
 * Indexes an archive of named entries and extracts single entries by name. The header holds two
 * sizes. If they differ, the whole archive is decompressed into data; otherwise the source array
 * is used as it is. readIndex fills four parallel arrays with one slot per entry: name hash, two
 * sizes and body offset. getFile hashes a requested name, takes the first slot with that hash, and
 * either decompresses the entry or copies it out of data.
 */
public final class FileArchive {

   public byte[] data;
   public int count;
   public int[] nameHashes;
   public int[] uncompressedSizes;
   public int[] compressedSizes;
   public int[] offsets;
   private boolean isCompressed;
   /**
    * Byte position where the index header is read; the constructor sets it to 250 when
    * decompressedFlag is zero or negative.
    */
   private int groupId = 0;
   private boolean compressedFlag = false;
   private boolean nameFlag = true;

   public FileArchive(byte[] src, int decompressedFlag) {
      if (!Config.flowGuard) {
         if (decompressedFlag <= 0) {
            this.groupId = 250;
         }

         this.readIndex(src, 0);
      }
   }

   private void readIndex(byte[] src, int secondary) {
      ByteReader idx = new ByteReader(src, this.groupId);
      int unpacked = idx.readTriByte();
      int packed = idx.readTriByte();
      if (Config.flowGuard || packed == unpacked) {
         this.data = src;
         this.isCompressed = false;
      } else {
         byte[] unpackedArr = new byte[unpacked];
         // Source offset 6 lies just past the two size fields when they start at position 0. The
         // reader is then rebuilt over the decompressed bytes, so the entry count and table come
         // from them.
         ArrayUtil.decompress(unpackedArr, unpacked, src, packed, 6);
         this.data = unpackedArr;
         idx = new ByteReader(this.data, this.groupId);
         this.isCompressed = true;
      }

      this.count = idx.readShort();
      this.nameHashes = new int[this.count];
      this.uncompressedSizes = new int[this.count];
      this.compressedSizes = new int[this.count];
      this.offsets = new int[this.count];
      // The first body starts right after a table of 10-byte records (hash plus two sizes); e.g. 3
      // entries with the count ending at position 8 put it at 38, and each later offset adds the
      // previous compressedSizes value.
      int offset = this.count*10 + idx.position;
      if (Config.flowGuard || secondary == 0) {
         for (int i = 0; i < this.count; i++) {
            this.nameHashes[i] = idx.readInt();
            this.uncompressedSizes[i] = idx.readTriByte();
            this.compressedSizes[i] = idx.readTriByte();
            this.offsets[i] = offset;
            offset += this.compressedSizes[i];
            if (Config.flowGuard) {
               return;
            }
         }

      }
   }

   public byte[] getFile(String name, byte[] outputCache) {
      int hash = 0;
      String upper = name.toUpperCase();

      int i;
      for (i = 0; i < upper.length(); i++) {
         // Uppercasing makes lookup ignore case, and int overflow wraps silently; e.g. "AB" gives
         // (65-32)*61 + (66-32) = 2047.
         hash = hash * 61 + upper.charAt(i) - 32;
         if (Config.flowGuard) {
            break;
         }
      }

      for (i = 0; i < this.count; i++) {
         if (this.nameHashes[i] == hash) {
            // After a whole-archive decompression, entries sit in data uncompressed, so their
            // uncompressed size is what must fit; otherwise each entry is compressed by itself.
            int stored = this.isCompressed ? this.uncompressedSizes[i] : this.compressedSizes[i];
            if (this.offsets[i] < 0 || stored < 0 || this.uncompressedSizes[i] < 0
                  || this.offsets[i] > this.data.length - stored) {
               return null;
            }

            byte[] output = outputCache;
            if (!Config.flowGuard && outputCache == null) {
               output = new byte[this.uncompressedSizes[i]];
            }

            if (output.length < this.uncompressedSizes[i]) {
               return null;
            }

            if (!Config.flowGuard && !this.isCompressed) {
               ArrayUtil.decompress(output, this.uncompressedSizes[i], this.data, this.compressedSizes[i], this.offsets[i]);
               return output;
            }

            for (int j = 0; j < this.uncompressedSizes[i] && !Config.flowGuard; j++) {
               output[j] = this.data[this.offsets[i] + j];
            }

            return output;
         }

         if (Config.flowGuard) {
            return null;
         }
      }

      return null;
   }
}
