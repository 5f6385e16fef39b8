/*
 * Holds a triangle mesh in parallel arrays indexed by vertex and by face. init reads every model
 * file once into a static table, and getModel hands out copies whose positions and colours can
 * change without touching that table. The array constructor merges parts. prepareSkeleton must
 * then group vertices and faces by label before applyFrame or applyMixedAnimation, which do
 * nothing while vertexGroups is null. A frame's transforms run in its order and share originX,
 * originY and originZ. light recomputes faceShade from faceColors, and draw projects a per-call
 * copy of the vertices and fills faces back to front through Rasterizer.fillTriangle.
 */
import java.util.Arrays;

/*
 * A model: vertices and triangular faces, animated by the frames that Sound.load decodes, lit, and
 * drawn into PixelRaster.pixels through Rasterizer.
 *
 * In the full program model data comes from the game's server. Here each model is a file of the
 * cache's model archive, named by its id in decimal, in a plain format of Model's own (big-endian,
 * as ByteReader reads it):
 *   u16 vertex count, u16 face count;
 *   for each vertex: s16 x, s16 y (negative is up), s16 z, u8 label;
 *   for each face: u16 a, u16 b, u16 c (its vertices), u16 colour (5, 6 and 5 bits of red, green
 *   and blue), u8 label.
 */
public class Model extends Entity {

    /**
     * Filled by init and indexed by model id; an id whose file is absent stays null, which
     * isLoaded checks.
     */
    private static Model[] models;
    public static Model sharedModel = new Model();

    int vertexCount;
    int[] verticesX;
    int[] verticesY;
    int[] verticesZ;
    /**
     * Each vertex's label, 0 to 255 since it is read from one byte; group uses it directly as an
     * array index.
     */
    int[] vertexSkins;
    int faceCount;
    /**
     * faceA, faceB and faceC hold vertex indices, each below vertexCount; the merge constructor
     * shifts them when parts are joined.
     */
    int[] faceA;
    int[] faceB;
    int[] faceC;
    /**
     * The 16-bit 5-6-5 colour as stored; recolor matches on this value, and rgb and light derive
     * faceShade from it.
     */
    int[] faceColors;
    int[] faceSkins;
    /**
     * 0 draws the face opaque. Above 0, fillTriangle blends the face with weight 256 - alpha, and
     * transform type 5 keeps the value within 0 to 255. Loaded and merged models start at 0.
     */
    int[] faceAlpha;
    // each face's colour as drawn, in RGB
    int[] faceShade;
    /**
     * vertexGroups[label] lists the vertices that carry that label; it is null until
     * prepareSkeleton, and while null no frame is applied.
     */
    public int[][] vertexGroups;
    public int[][] faceGroups;
    public boolean lightingFixed;
    public boolean singleTile;
    /**
     * The pivot that transform types 2 and 3 use; type 0 sets it, and each frame starts it at 0.
     */
    private int originX;
    private int originY;
    private int originZ;

    private Model() {
    }

    private Model(ByteReader in) {
        // Java evaluates arguments left to right, so the vertex count is read before the face
        // count, as the file stores them.
        allocate(in.readUnsignedShort(), in.readUnsignedShort());
        for (int v = 0; v < vertexCount; v++) {
            verticesX[v] = in.readShort();
            verticesY[v] = in.readShort();
            verticesZ[v] = in.readShort();
            vertexSkins[v] = in.readUnsignedByte();
        }
        for (int f = 0; f < faceCount; f++) {
            faceA[f] = in.readUnsignedShort();
            faceB[f] = in.readUnsignedShort();
            faceC[f] = in.readUnsignedShort();
            faceColors[f] = in.readUnsignedShort();
            // Each face starts unlit, its shade the colour widened to 8 bits a channel; light
            // replaces it later.
            faceShade[f] = rgb(faceColors[f]);
            faceSkins[f] = in.readUnsignedByte();
        }
        updateBounds((byte) 0);
    }

    // A copy: what later transforms change is copied, the rest shared.
    public Model(int unused, boolean a, boolean b, boolean c, Model model) {
        copyFrom(c, 0, model);
    }

    // The parts merged into one.
    public Model(byte unused, int count, Model[] parts) {
        // A first pass sums the sizes of the non-null parts, so each array is made once at its
        // final length. Null parts are skipped in both passes, and only the first count entries of
        // parts are read.
        int vertices = 0;
        int faces = 0;
        for (int i = 0; i < count; i++) {
            if (parts[i] != null) {
                vertices += parts[i].vertexCount;
                faces += parts[i].faceCount;
            }
        }
        allocate(vertices, faces);
        // The totals are reused as the running offsets where the next part is written.
        vertices = 0;
        faces = 0;
        for (int i = 0; i < count; i++) {
            Model part = parts[i];
            if (part == null) {
                continue;
            }
            join(verticesX, part.verticesX, vertices, part.vertexCount, 0);
            join(verticesY, part.verticesY, vertices, part.vertexCount, 0);
            join(verticesZ, part.verticesZ, vertices, part.vertexCount, 0);
            join(vertexSkins, part.vertexSkins, vertices, part.vertexCount, 0);
            // Face indices are shifted by the vertices already copied, so they still name this
            // part's vertices: after a 4-vertex first part, a face (0, 1, 2) of the second becomes
            // (4, 5, 6).
            join(faceA, part.faceA, faces, part.faceCount, vertices);
            join(faceB, part.faceB, faces, part.faceCount, vertices);
            join(faceC, part.faceC, faces, part.faceCount, vertices);
            join(faceColors, part.faceColors, faces, part.faceCount, 0);
            join(faceSkins, part.faceSkins, faces, part.faceCount, 0);
            join(faceAlpha, part.faceAlpha, faces, part.faceCount, 0);
            join(faceShade, part.faceShade, faces, part.faceCount, 0);
            vertices += part.vertexCount;
            faces += part.faceCount;
        }
        // Groups are not merged, so vertexGroups and faceGroups stay null until prepareSkeleton.
        updateBounds((byte) 0);
    }

    // Reads each model of the archive, ids 0 up to its file count.
    public static void init(FileArchive archive) {
        // Ids run from 0 to archive.count - 1, and each file is looked up by its id in decimal; a
        // null from getFile leaves that slot empty.
        models = new Model[archive.count];
        for (int id = 0; id < models.length; id++) {
            byte[] data = archive.getFile(Integer.toString(id), null);
            if (data != null) {
                models[id] = new Model(new ByteReader(data, 0));
            }
        }
    }

    public static boolean isLoaded(int id) {
        // Out-of-range ids, negative ones included, read as not loaded instead of throwing.
        return id >= 0 && id < models.length && models[id] != null;
    }

    // A new model each call, or null when that id is not loaded.
    public static Model getModel(int id, byte unused) {
        // Handing out a copy keeps the stored model unchanged by the caller's moves, turns,
        // recolours and lighting, since copyFrom clones the arrays those change.
        return isLoaded(id) ? new Model(-167, false, true, false, models[id]) : null;
    }

    private void allocate(int vertices, int faces) {
        vertexCount = vertices;
        faceCount = faces;
        verticesX = new int[vertices];
        verticesY = new int[vertices];
        verticesZ = new int[vertices];
        vertexSkins = new int[vertices];
        faceA = new int[faces];
        faceB = new int[faces];
        faceC = new int[faces];
        faceColors = new int[faces];
        faceSkins = new int[faces];
        faceAlpha = new int[faces];
        faceShade = new int[faces];
    }

    /**
     * Copies count values into into, starting at at, and adds add to each; add is 0 except for
     * face indices.
     */
    private static void join(int[] into, int[] from, int at, int count, int add) {
        for (int i = 0; i < count; i++) {
            into[at + i] = from[i] + add;
        }
    }

    /**
     * Clones every array that recolor, scale, translate, the rotations, transform and light write,
     * and shares the face indices, labels and groups, which those methods never write into.
     * prepareSkeleton replaces the group arrays instead of filling the shared ones.
     */
    public void copyFrom(boolean unused, int unused2, Model model) {
        vertexCount = model.vertexCount;
        faceCount = model.faceCount;
        verticesX = model.verticesX.clone();
        verticesY = model.verticesY.clone();
        verticesZ = model.verticesZ.clone();
        vertexSkins = model.vertexSkins;
        faceA = model.faceA;
        faceB = model.faceB;
        faceC = model.faceC;
        faceSkins = model.faceSkins;
        faceColors = model.faceColors.clone();
        faceAlpha = model.faceAlpha.clone();
        faceShade = model.faceShade.clone();
        vertexGroups = model.vertexGroups;
        faceGroups = model.faceGroups;
        maxHeight = model.maxHeight;
        singleTile = model.singleTile;
        lightingFixed = model.lightingFixed;
    }

    public void recolor(int from, int to) {
        for (int f = 0; f < faceCount; f++) {
            if (faceColors[f] == from) {
                faceColors[f] = to;
                // The shade goes back to the unlit colour, so a lit model needs light again after
                // recolouring.
                faceShade[f] = rgb(to);
            }
        }
    }

    // 128 leaves an axis as it is.
    public void scale(int y, int unused, int z, int x) {
        for (int v = 0; v < vertexCount; v++) {
            // The parameters arrive as y, unused, z, x. Integer division truncates toward zero, so
            // x 5 at a scale of 64 becomes 320 / 128 = 2.
            verticesX[v] = verticesX[v] * x / 128;
            verticesY[v] = verticesY[v] * y / 128;
            verticesZ[v] = verticesZ[v] * z / 128;
        }
    }

    public void translate(int y, int unused, int x, int z) {
        for (int v = 0; v < vertexCount; v++) {
            // The parameters arrive as y, unused, x, z, an order callers must keep.
            translateVertex(v, x, y, z);
        }
    }

    // Turns the model about the x axis; angles are in 2048ths of a turn.
    public void rotate(boolean unused, int pitch) {
        for (int v = 0; v < vertexCount; v++) {
            // pitch & 2047 wraps any angle onto the table, negative ones too: -1 becomes 2047 and
            // 2048 becomes 0.
            turn(verticesY, verticesZ, v, Rasterizer.SINE[pitch & 2047], Rasterizer.COSINE[pitch & 2047]);
        }
    }

    // Turns the model about the y axis.
    public void rotateY(int yaw) {
        for (int v = 0; v < vertexCount; v++) {
            turn(verticesZ, verticesX, v, Rasterizer.SINE[yaw & 2047], Rasterizer.COSINE[yaw & 2047]);
        }
    }

    /**
     * Rotates the point (a[v], b[v]) by the angle whose table values are given, and >> 16 removes
     * the 65536 scale. The old a is still needed for b, hence turned. With a = 100, b = 0 and
     * angle 512, a quarter turn (sine 65536, cosine 0), the point becomes a = 0, b = 100.
     */
    private static void turn(int[] a, int[] b, int v, int sine, int cosine) {
        int turned = a[v] * cosine - b[v] * sine >> 16;
        b[v] = a[v] * sine + b[v] * cosine >> 16;
        a[v] = turned;
    }

    public void updateBounds(byte unused) {
        maxHeight = 0;
        for (int v = 0; v < vertexCount; v++) {
            // Negative y is up, so maxHeight is the highest point's height above 0, and 0 when no
            // vertex is above it.
            maxHeight = Math.max(maxHeight, -verticesY[v]);
        }
    }

    // Groups the vertices, and the faces, by their labels.
    public void prepareSkeleton(boolean unused) {
        vertexGroups = group(vertexSkins, vertexCount);
        faceGroups = group(faceSkins, faceCount);
    }

    /**
     * A counting sort by label. The first pass counts each label; the second makes arrays of
     * exactly those sizes and zeroes the counts so they can serve as fill cursors; the third
     * places each index, so every group lists its members in ascending order. Labels [2, 0, 2]
     * give group 0 = {1} and group 2 = {0, 2}, and every other group is empty.
     */
    private static int[][] group(int[] labels, int count) {
        int[] sizes = new int[256];
        for (int i = 0; i < count; i++) {
            sizes[labels[i]]++;
        }
        int[][] groups = new int[256][];
        for (int g = 0; g < 256; g++) {
            groups[g] = new int[sizes[g]];
            sizes[g] = 0;
        }
        for (int i = 0; i < count; i++) {
            groups[labels[i]][sizes[labels[i]]++] = i;
        }
        return groups;
    }

    public void applyFrame(int frameId, int unused) {
        // -1 stands for no frame, and without the groups from prepareSkeleton there is nothing to
        // move.
        if (vertexGroups == null || frameId == -1) {
            return;
        }
        Sound frame = Sound.get(frameId, (byte) 71);
        if (frame != null) {
            // The pivot starts at 0 for each frame, so a rotate or scale before the frame's first
            // type 0 transform turns about the model's origin.
            originX = originY = originZ = 0;
            apply(frame, null, false);
        }
    }

    // Frame k on the transforms whose base slots are in the list (it ends at 9999999), frame j on
    // the others; without a list, frame k alone.
    public void applyMixedAnimation(int k, int[] labels, int j, boolean unused) {
        Sound primary = Sound.get(k, (byte) 71);
        Sound secondary = Sound.get(j, (byte) 71);
        // If either frame, the groups or the list is missing, frame k is applied alone.
        if (vertexGroups == null || labels == null || primary == null || secondary == null) {
            applyFrame(k, 0);
            return;
        }
        originX = originY = originZ = 0;
        // The first pass runs frame k's listed transforms and the second runs frame j's unlisted
        // ones; type 0 runs in both, so each pass sets its own pivot.
        apply(primary, labels, true);
        originX = originY = originZ = 0;
        apply(secondary, labels, false);
    }

    /**
     * Walks the frame's transforms in order. positions[k] picks a base slot, whose type and label
     * groups come from frame.group, and attacks, decays and releases give the transform's three
     * values. With a list, a transform runs when its slot's membership matches listed; type 0
     * always runs.
     */
    private void apply(Sound frame, int[] labels, boolean listed) {
        for (int k = 0; k < frame.segmentCount; k++) {
            int slot = frame.positions[k];
            int type = frame.group.values[slot];
            if (labels == null || type == 0 || listed(labels, slot) == listed) {
                transform(type, frame.group.nestedValues[slot], frame.attacks[k], frame.decays[k], frame.releases[k]);
            }
        }
    }

    private static boolean listed(int[] labels, int slot) {
        // The list must end with 9999999; the scan stops there, and without it the scan runs past
        // the array's end.
        for (int i = 0; labels[i] != 9999999; i++) {
            if (labels[i] == slot) {
                return true;
            }
        }
        return false;
    }

    // By the base's type: 0 sets the origin (the groups' centre moved by the values), 1 moves,
    // 2 rotates about the origin (x, y and z angles in 2048ths of a turn), 3 scales about the
    // origin with 128 as unchanged, 5 adds to the faces' transparency.
    private void transform(int type, int[] groups, int dx, int dy, int dz) {
        int count = 0;
        int sumX = 0;
        int sumY = 0;
        int sumZ = 0;
        // A vertex that belongs to more than one of the groups is transformed once for each; types
        // other than 0 to 3 and 5 change nothing.
        for (int group : groups) {
            if (type == 5) {
                // Type 5 reads faceGroups, which prepareSkeleton builds along with vertexGroups;
                // alpha 200 with dx 100 clamps to 255.
                for (int f : faceGroups[group]) {
                    faceAlpha[f] = Math.max(0, Math.min(255, faceAlpha[f] + dx));
                }
                continue;
            }
            for (int v : vertexGroups[group]) {
                if (type == 0) {
                    // Type 0 sums the vertices of all its groups, and the pivot is set from their
                    // mean after the loop.
                    sumX += verticesX[v];
                    sumY += verticesY[v];
                    sumZ += verticesZ[v];
                    count++;
                } else if (type == 1) {
                    translateVertex(v, dx, dy, dz);
                } else if (type == 2) {
                    // The vertex is moved so the pivot sits at 0, turned in the xy plane by dz,
                    // then the yz plane by dx, then the zx plane by dy, and moved back; the order
                    // matters because turns about different axes do not commute.
                    translateVertex(v, -originX, -originY, -originZ);
                    turn(verticesX, verticesY, v, Rasterizer.SINE[dz & 2047], Rasterizer.COSINE[dz & 2047]);
                    turn(verticesY, verticesZ, v, Rasterizer.SINE[dx & 2047], Rasterizer.COSINE[dx & 2047]);
                    turn(verticesZ, verticesX, v, Rasterizer.SINE[dy & 2047], Rasterizer.COSINE[dy & 2047]);
                    translateVertex(v, originX, originY, originZ);
                } else if (type == 3) {
                    // Scaling is about the pivot: x 40 with pivot 20 and dx 64 gives (20 * 64 /
                    // 128) + 20 = 30.
                    verticesX[v] = (verticesX[v] - originX) * dx / 128 + originX;
                    verticesY[v] = (verticesY[v] - originY) * dy / 128 + originY;
                    verticesZ[v] = (verticesZ[v] - originZ) * dz / 128 + originZ;
                }
            }
        }
        if (type == 0) {
            // The mean truncates toward zero, so x values 10 and 20 with dx 5 give an originX of
            // 20; with no vertices the pivot is the three values alone.
            originX = dx + (count > 0 ? sumX / count : 0);
            originY = dy + (count > 0 ? sumY / count : 0);
            originZ = dz + (count > 0 ? sumZ / count : 0);
        }
    }

    private void translateVertex(int v, int x, int y, int z) {
        verticesX[v] += x;
        verticesY[v] += y;
        verticesZ[v] += z;
    }

    // Shades each face by how squarely it faces the light (lx, ly, lz): contrast / 4 at most above
    // the ambient level, 256 being the colour itself.
    public void light(int ambient, int contrast, int lx, int ly, int lz, boolean unused) {
        // With a zero light vector every face gets only the ambient level.
        double lightLength = Math.sqrt(lx * lx + ly * ly + lz * lz);
        for (int f = 0; f < faceCount; f++) {
            int a = faceA[f];
            int b = faceB[f];
            int c = faceC[f];
            double ux = verticesX[b] - verticesX[a];
            double uy = verticesY[b] - verticesY[a];
            double uz = verticesZ[b] - verticesZ[a];
            double vx = verticesX[c] - verticesX[a];
            double vy = verticesY[c] - verticesY[a];
            double vz = verticesZ[c] - verticesZ[a];
            // The normal is the cross product of the edges a to b and a to c, so which side counts
            // as the front follows the order of a, b and c.
            double nx = uy * vz - uz * vy;
            double ny = uz * vx - ux * vz;
            double nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz) * lightLength;
            // faces turned away from the light keep the ambient light
            double facing = length == 0 ? 0 : Math.max(0, (nx * lx + ny * ly + nz * lz) / length);
            // Clamped to 0 to 256: with ambient 64 and contrast 768, a face turned squarely to the
            // light gets 256, the full colour, and a face at half facing gets 160.
            int level = Math.max(0, Math.min(256, ambient + (int) (contrast * facing) / 4));
            // Shading starts from faceColors on every call, so calling light again does not darken
            // twice.
            int rgb = rgb(faceColors[f]);
            // Each channel is scaled by level / 256: red 255 at level 160 gives 255 * 160 >> 8 =
            // 159.
            faceShade[f] = ((rgb >> 16 & 0xff) * level >> 8) << 16 | ((rgb >> 8 & 0xff) * level >> 8) << 8 | (rgb & 0xff) * level >> 8;
        }
    }

    private static int rgb(int colour) {
        // Each field is widened to 8 bits by value * 255 / max: 5-bit red 31 becomes 255 and 16
        // becomes 131, and 6-bit green 63 becomes 255.
        return (colour >> 11 & 31) * 255 / 31 << 16 | (colour >> 5 & 63) * 255 / 63 << 8 | (colour & 31) * 255 / 31;
    }

    // Draws the model turned by yaw, roll and pitch and placed at (x, y, z) before the camera.
    public void render(int unused, int yaw, int roll, int pitch, int x, int y, int z) {
        // Yaw sine 0 and cosine 65536 leave the camera unturned sideways.
        draw(yaw, roll, x, y, z, 0, 65536, Rasterizer.SINE[pitch & 2047], Rasterizer.COSINE[pitch & 2047]);
    }

    // Draws the model turned by its rotation, at (x, y, z) from the camera, seen through the
    // camera's pitch and yaw.
    @Override
    public void setTransform(int rotation, int pitchSine, int pitchCosine, int yawSine, int yawCosine, int x, int y, int z, int key) {
        // The model's rotation is used as its yaw, with no roll, and key is not read.
        draw(rotation, 0, x, y, z, yawSine, yawCosine, pitchSine, pitchCosine);
    }

    // Turns the model by yaw and roll, moves it by (x, y, z), turns that by the camera's yaw and
    // pitch, and fills its faces, far ones first, projected about Rasterizer's centre.
    private void draw(int yaw, int roll, int x, int y, int z, int yawSine, int yawCosine, int pitchSine, int pitchCosine) {
        // The turned and projected positions go into fresh arrays, so drawing never changes the
        // model.
        int[] px = new int[vertexCount];
        int[] py = new int[vertexCount];
        int[] pz = new int[vertexCount];
        for (int v = 0; v < vertexCount; v++) {
            px[v] = verticesX[v];
            py[v] = verticesY[v];
            pz[v] = verticesZ[v];
            // Yaw turns in the zx plane and roll in the xy plane; after the move, the camera's yaw
            // and pitch turn the point again.
            turn(pz, px, v, Rasterizer.SINE[yaw & 2047], Rasterizer.COSINE[yaw & 2047]);
            turn(px, py, v, Rasterizer.SINE[roll & 2047], Rasterizer.COSINE[roll & 2047]);
            px[v] += x;
            py[v] += y;
            pz[v] += z;
            turn(pz, px, v, yawSine, yawCosine);
            turn(py, pz, v, pitchSine, pitchCosine);
            // Points at depth 50 or more are projected with a scale of 512, so x 100 at depth 800
            // lands 64 right of centerX. Nearer points stay unprojected, and any face using one is
            // skipped below.
            if (pz[v] >= 50) {
                px[v] = Rasterizer.centerX + (px[v] << 9) / pz[v];
                py[v] = Rasterizer.centerY + (py[v] << 9) / pz[v];
            }
        }
        long[] order = new long[faceCount];
        for (int f = 0; f < faceCount; f++) {
            // Packs the summed depth into the high 32 bits and the face index into the low ones,
            // so sorting the longs orders faces by depth, ties by index, and casting to int reads
            // the index back.
            order[f] = (long) (pz[faceA[f]] + pz[faceB[f]] + pz[faceC[f]]) << 32 | f;
        }
        Arrays.sort(order);
        // Walking from the end draws the deepest face first, so nearer faces paint over it.
        for (int i = faceCount - 1; i >= 0; i--) {
            int f = (int) order[i];
            int a = faceA[f];
            int b = faceB[f];
            int c = faceC[f];
            if (pz[a] >= 50 && pz[b] >= 50 && pz[c] >= 50) {
                Rasterizer.fillTriangle(px[a], py[a], px[b], py[b], px[c], py[c], faceShade[f], faceAlpha[f]);
            }
        }
    }
}
