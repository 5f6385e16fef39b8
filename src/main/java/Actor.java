/**
 * Loads a table of actor records from one archive file into the shared static instances array.
 * loadAll reads the record count, allocates the array on first use, then has readEntry fill each
 * record from opcode-tagged fields that end at a zero byte. A record that sets enabled marks the
 * Catalog entry at its settingId as used. When bytes remain unread after the last record, a
 * message is printed instead of an exception being thrown.
 */
public class Actor {
   private static int version = 0;
   private static boolean strict = false;
   public String name;
   public int settingId;
   public int lowBit;
   public int highBit;
   public boolean enabled = false;
   public int targetId = -1;
   public int extra;
   public static Actor[] instances;
   public static int count;

   private static String[] names;

   public static void loadAll(int dummy, FileArchive archive) {
      // The reader wraps the archive file named by names[1] and carries the class-wide version.
      ByteReader reader = new ByteReader(archive.getFile(names[1], null), version);
      count = reader.readShort();
      int quotient = 78 / dummy;
      // The array is allocated only on the first load; later loads reuse it and its objects, so
      // fields absent from the new stream keep their old values.
      if (instances == null) {
         instances = new Actor[count];
      }

      for (int i = 0; i < count; i++) {
         if (instances[i] == null) {
            instances[i] = new Actor();
         }

         instances[i].readEntry(strict, reader, i);
         // An enabled record with no opcode 1 uses settingId 0, so Catalog.entries[0] gets marked.
         if (instances[i].enabled) {
            Catalog.entries[instances[i].settingId].used = true;
         }
      }

      // A complete parse ends exactly at the buffer length; any other position means the records
      // and the stream disagree.
      if (reader.position != reader.buffer.length) {
         System.out.println(names[2]);
      }
   }

   // Reads opcodes until a zero terminator.
   public void readEntry(boolean skip, ByteReader reader, int index) {
      if (skip) {
         return;
      }

      // Opcode 1 carries a short and two bytes, opcode 10 a string, and opcodes 3 and 4 one
      // unsigned short each; opcode 2 has no payload and only sets enabled.
      for (int opcode = reader.readByte(); opcode != 0; opcode = reader.readByte()) {
         if (opcode == 1) {
            this.settingId = reader.readShort();
            this.lowBit = reader.readByte();
            this.highBit = reader.readByte();
         } else if (opcode == 10) {
            this.name = reader.readString();
         } else if (opcode == 2) {
            this.enabled = true;
         } else if (opcode == 3) {
            this.targetId = reader.readUnsignedShort();
         } else if (opcode == 4) {
            this.extra = reader.readUnsignedShort();
         } else {
            // For an unknown opcode no payload is skipped, so the bytes that follow are read as
            // further opcodes.
            System.out.println(names[0] + opcode);
         }
      }
   }

   private static String decode(String text) {
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The key cycles by position modulo 5, so index 7 gives 7 % 5 = 2 and key 119; XOR undoes
         // itself, so decoding twice restores the input.
         switch (i % 5) {
            case 0:
               key = 18;
               break;
            case 1:
               key = 94;
               break;
            case 2:
               key = 119;
               break;
            case 3:
               key = 51;
               break;
            default:
               key = 2;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      // The names must be filled here, before loadAll and readEntry index into them.
      String[] decoded = new String[]{decode(""), decode(""), decode("")};
      names = decoded;
   }
}
