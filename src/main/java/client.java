/*
 * Runs the program. The constructor makes one Catalog entry per setting and gives Npc and ModelDef
 * this instance; start then reads each cache archive from the folder and builds the sprite, player
 * and object. main opens a 512 by 334 window and loops: each turn cycle draws into the pixel
 * raster, the PixelImageProducer paints it onto the canvas, and the thread sleeps 20 ms.
 * Rasterizer.calculateLineOffsets runs before the first cycle because every triangle fill indexes
 * lineOffsets.
 */
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

// Starts the program: loads the cache, opens the window, then draws and ticks.
public class client {
    /**
     * Counts ticks; cycle adds one on each call.
     */
    static int loopCycle;
    // bitMasks[n] keeps the n + 1 low bits.
    static int[] bitMasks = new int[32];
    static Entity currentEntity;
    int[] settings = new int[2000];
    private Sprite sprite;
    private Npc object;

    static {
        for (int n = 0; n < 32; n++) {
            // The shift binds after the addition, so this is 1L << (n + 1). The long keeps n = 31
            // from overflowing: (1L << 32) - 1 narrows to -1, all bits set, and n = 7 gives 0xff.
            bitMasks[n] = (int) ((1L << n + 1) - 1);
        }
    }

    client() {
        // The entries match settings one for one, 2000 of them.
        Catalog.entries = new Catalog[settings.length];
        for (int i = 0; i < settings.length; i++) {
            Catalog.entries[i] = new Catalog();
        }
        Npc.clientInstance = this;
        ModelDef.gameClient = this;
    }

    static FileArchive archive(String folder, String name) throws IOException {
        // Reads the whole file into memory; a missing file throws IOException out of start.
        return new FileArchive(Files.readAllBytes(Paths.get(folder, name)), 1);
    }

    // Loads each table of the cache in the folder, then makes what each tick draws.
    void start(String folder) throws IOException {
        Model.init(archive(folder, "models"));
        Sound.allocate(2000);
        // The frames are the frames archive's file with the empty name.
        Sound.load((byte) 9, archive(folder, "frames").getFile("", null));
        SequenceDefinition.loadAll(1, archive(folder, "sequences"));
        NpcDefinition.loadAll(1, archive(folder, "spotanims"));
        Actor.loadAll(1, archive(folder, "settings"));
        ModelDef.init(archive(folder, "npcs"));
        NpcDefinition2.init(archive(folder, "items"));
        FileArchive media = archive(folder, "media");
        // The media archive is also used for the sprite made below.
        ModelData.decodeModels(null, (byte) 2, media, archive(folder, "interfaces"));
        ObjectDefinition.loadAll(archive(folder, "objects"));
        sprite = new Sprite(media, "", 0);
        PlayerMover player = new PlayerMover();
        // The player shows definition 1 from the npcs archive.
        player.definition = ModelDef.lookup(1);
        currentEntity = player;
        object = new Npc(128, 0, false, 0, 0, 128, 0, (byte) 5, 0, 0);
    }

    // One tick: clears the raster and draws the sprite, each item's icon, the player and the object,
    // 800 units before a camera pitched down a sixteenth of a turn.
    void cycle() {
        loopCycle++;
        // Clearing first means each tick draws on a blank raster.
        PixelRaster.clearPixels(false);
        sprite.draw(1, 16, 16);
        // Ids start at 1; each icon is placed 40 pixels further along than the one before, and ids
        // without a sprite are skipped.
        for (int id = 1; id < NpcDefinition2.count; id++) {
            Sprite icon = NpcDefinition2.getSprite(1, 1, id, 0);
            if (icon != null) {
                icon.drawSprite(0, 16, 64 + 40 * id);
            }
        }
        int pitch = 128;
        // Pitch 128 is a sixteenth of 2048. Its sine 25079 and cosine 60547 split the 800 units
        // into y = 306 and z = 739.
        int y = Rasterizer.SINE[pitch] * 800 >> 16;
        int z = Rasterizer.COSINE[pitch] * 800 >> 16;
        // Yaw sine 0 and cosine 65536 mean no camera yaw; the player sits 150 left of centre and
        // the object 150 right, both at rotation 200.
        currentEntity.setTransform(200, Rasterizer.SINE[pitch], Rasterizer.COSINE[pitch], 0, 65536, -150, y, z, 0);
        object.setTransform(200, Rasterizer.SINE[pitch], Rasterizer.COSINE[pitch], 0, 65536, 150, y, z, 0);
    }

    public static void main(String[] args) throws Exception {
        client game = new client();
        // Without an argument the cache is read from stubs/cache.
        game.start(args.length > 0 ? args[0] : "stubs/cache");
        Frame frame = new Frame();
        Canvas canvas = new Canvas();
        canvas.setSize(512, 334);
        frame.add(canvas);
        frame.pack();
        frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        PixelImageProducer producer = new PixelImageProducer(334, 512, (byte) 22, canvas);
        Rasterizer.calculateLineOffsets((byte) 9);
        while (true) {
            game.cycle();
            producer.paintImage((byte) 9, 0, 0, canvas.getGraphics());
            // Each tick waits 20 ms on top of its drawing time, so there are at most about 50
            // ticks a second.
            Thread.sleep(20);
        }
    }
}
