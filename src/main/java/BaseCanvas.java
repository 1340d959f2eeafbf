/*
 * Runs a game on its own thread at a fixed frame rate. The thread first calls init while paint
 * shows a progress bar, then in each frame ticks update, repaints and sleeps out the rest of 40
 * ms. tick and paint share frameLock, so a frame is never drawn in the middle of an update.
 * nextState and retryState move between states through setState, which resets the per-state
 * counters. Helpers map keys to flags and a bit mask, keep one-record stores, blend colours and
 * encode PNGs with stored deflate blocks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas that runs the game. Its thread first runs init with a progress display, then
 * updates and draws the current state once a frame. States: 0 title, 3 level intro, 1 race,
 * 4 well done, 2 game over.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    /**
     * Shared by all renderers; paint adds one to its frame count for each loaded frame.
     */
    public static final Drawer drawer = new Drawer();
    /**
     * Target frame length, about 25 frames a second.
     */
    private static final int FRAME_MILLIS = 40;
    /**
     * Built on the first crc32 call and reused after that.
     */
    private static int[] crcTable;

    public int screenWidth;
    public int screenHeight;
    /** ms of this frame, and since the loop started */
    public int frameTime;
    public int elapsedMillis;
    public int state;
    /** frames since the state was entered (0 on its first frame), and ms in it */
    public int stateFrame;
    public int stateTime;
    public InputState input = new InputState();
    /** held keys: bit 0 LEFT, 1 RIGHT, 2 UP, 3 DOWN, 4 FIRE */
    public int keyMask;
    public int score;
    public int level;
    public int retries;
    public boolean retrying;
    public boolean levelReady;
    public int menuIndex;

    protected Thread thread;
    protected boolean loaded;
    protected int progress;
    private boolean stateChanged;
    /**
     * Held by both tick and paint, so render never sees a half-applied update.
     */
    private final Object frameLock = new Object();

    public BaseCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /** Loads the game; runs once, on the loop's thread, before the first frame. */
    public abstract void init();

    protected abstract void update();

    protected abstract void render(Graphics g);

    /** Sets the game values for a new game. */
    public abstract void resetState();

    public synchronized void start() {
        // Only one loop thread is made; stop clears the field and the loop ends once it sees it is
        // no longer the current thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void stop() {
        thread = null;
    }

    public void run() {
        // Checking loaded keeps a restart after stop from running init again.
        if (!loaded) {
            init();
            setProgress(100);
            loaded = true;
        }
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            tick((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            // Sleeps only the rest of the frame. A 15 ms frame sleeps 25 ms; a frame over 40 ms
            // does not sleep, and the next dt is longer.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - now);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Runs one frame of dt ms: the state's update, then FIRE on the title starts a game. */
    protected void tick(int dt) {
        synchronized (frameLock) {
            frameTime = dt;
            elapsedMillis += dt;
            // Cleared so any setState call made during update can be detected.
            stateChanged = false;
            update();
            // FIRE on the title starts a game only if update has not already changed the state
            // this frame.
            if (state == 0 && input.fireHeld && !stateChanged) {
                nextState();
            }
            // A state entered this frame keeps its counters at 0, so its first update sees
            // stateFrame 0.
            if (!stateChanged) {
                stateFrame++;
                stateTime += dt;
            }
        }
    }

    public void paint(Graphics g) {
        synchronized (frameLock) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (!loaded) {
                drawBackground(g);
                g.setColor(0xffffff);
                g.drawRect(screenWidth / 4, screenHeight / 2, screenWidth / 2, 6);
                // Fill width is half the screen scaled by percent; a 240-pixel screen at 50 gives
                // 120 * 50 / 100 = 60.
                g.fillRect(screenWidth / 4, screenHeight / 2, screenWidth / 2 * progress / 100, 6);
            } else {
                drawer.frames++;
                render(g);
            }
        }
    }

    /** Shows the loading progress, 0..100. */
    public void setProgress(int percent) {
        progress = percent;
        repaint();
        // Paints at once, so init can show progress while it runs on the loop thread.
        serviceRepaints();
    }

    public void drawBackground(Graphics g) {
        g.setColor(0x000030);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void setState(int next) {
        state = next;
        stateFrame = 0;
        stateTime = 0;
        stateChanged = true;
    }

    /** title -> new game's intro -> race -> well done -> next level's intro; game over -> title */
    public void nextState() {
        switch (state) {
            case 0:
                // Only the score is cleared here; the other new-game values come from resetState.
                score = 0;
                resetState();
                retrying = false;
                setState(3);
                break;
            case 3:
                setState(1);
                break;
            case 1:
                setState(4);
                break;
            case 4:
                level++;
                retrying = false;
                setState(3);
                break;
            // Covers game over (2) and any unknown state.
            default:
                setState(0);
        }
    }

    /** A lost race: the same level again with one retry fewer, or game over when none is left. */
    public void retryState() {
        if (retries > 0) {
            retries--;
            retrying = true;
            setState(3);
        } else {
            setState(2);
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean held) {
        int bit;
        // Keys with no game action return early and leave both the flags and the mask unchanged.
        switch (getGameAction(keyCode)) {
            case LEFT:
                input.leftHeld = held;
                bit = 1;
                break;
            case RIGHT:
                input.rightHeld = held;
                bit = 2;
                break;
            case UP:
                input.upHeld = held;
                bit = 4;
                break;
            case DOWN:
                input.downHeld = held;
                bit = 8;
                break;
            case FIRE:
                input.fireHeld = held;
                bit = 16;
                break;
            default:
                return;
        }
        // With LEFT and FIRE held the mask is 1 | 16 = 17; releasing LEFT leaves 16.
        keyMask = held ? keyMask | bit : keyMask & ~bit;
    }

    public void resetKeys() {
        input.copyFrom(new InputState());
        keyMask = 0;
    }

    /** Reads the first record of the named store, or returns def when there is none. */
    public String loadRecord(String name, String def) {
        try {
            // With createIfNecessary false, a missing store throws and def is returned.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                if (rs.getNumRecords() > 0) {
                    // Record IDs start at 1. The bytes are decoded with the platform default
                    // encoding, which matches saveRecord.
                    return new String(rs.getRecord(1));
                }
            } finally {
                // The store is closed even when the method returns from inside the try.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return def;
    }

    /** Stores data as the first record of the named store. */
    public void saveRecord(String name, String data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.getBytes();
            // The first save adds record 1; later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Blends c1 toward c2 by t, 0..255, per channel. */
    public static int lerpColor(int c1, int c2, int t) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            // Each channel is (c1 * (255 - t) + c2 * t) / 255. With t 255 the result is c2;
            // blending 0 and 255 with t 128 gives 128. The top byte is left at 0.
            result |= ((c1 >> shift & 255) * (255 - t) + (c2 >> shift & 255) * t) / 255 << shift;
        }
        return result;
    }

    /**
     * PNG bytes of w x h ARGB4444 pixels, as 8-bit RGBA. The image data is zlib in stored deflate
     * blocks, so no compressor is needed.
     */
    public static byte[] encodeImage(short[] argb4444, int w, int h) {
        // Each row is a filter byte, left at 0 (no filter), followed by 4 bytes per pixel.
        int rowLength = 1 + w * 4;
        byte[] raw = new byte[rowLength * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = argb4444[y * w + x];
                int at = y * rowLength + 1 + x * 4;
                // Multiplying by 17 widens 4 bits to 8, so 15 becomes 255 and 8 becomes 136. Bytes
                // go out as R, G, B, A.
                raw[at] = (byte) ((pixel >> 8 & 15) * 17);
                raw[at + 1] = (byte) ((pixel >> 4 & 15) * 17);
                raw[at + 2] = (byte) ((pixel & 15) * 17);
                raw[at + 3] = (byte) ((pixel >> 12 & 15) * 17);
            }
        }
        try {
            ByteArrayOutputStream zlib = new ByteArrayOutputStream();
            DataOutputStream z = new DataOutputStream(zlib);
            // zlib header for deflate with a 32K window; 0x7801 is a multiple of 31, as the header
            // check requires.
            z.writeShort(0x7801);
            int offset = 0;
            // do-while writes at least one block, so an empty image still gets a final block.
            do {
                // A stored block holds at most 65535 bytes.
                int length = Math.min(65535, raw.length - offset);
                // Bit 0 marks the last block; the type bits are 0 for stored.
                z.writeByte(offset + length == raw.length ? 1 : 0);
                // LEN goes out little-endian, followed by NLEN, its one's complement.
                z.writeByte(length);
                z.writeByte(length >> 8);
                z.writeByte(~length);
                z.writeByte(~length >> 8);
                z.write(raw, offset, length);
                offset += length;
            } while (offset < raw.length);
            // Adler-32 of the uncompressed data, written big-endian after the blocks.
            int a = 1;
            int b = 0;
            for (int i = 0; i < raw.length; i++) {
                a = (a + (raw[i] & 255)) % 65521;
                b = (b + a) % 65521;
            }
            z.writeInt(b << 16 | a);

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(w);
            hd.writeInt(h);
            // Bit depth 8 and colour type 6 (RGBA), then compression, filter and interlace
            // methods, all 0.
            hd.writeByte(8);
            hd.writeByte(6);
            hd.writeByte(0);
            hd.writeByte(0);
            hd.writeByte(0);

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            // The eight-byte PNG signature.
            out.writeInt(0x89504e47);
            out.writeInt(0x0d0a1a0a);
            writeChunk(out, "IHDR", header.toByteArray());
            writeChunk(out, "IDAT", zlib.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes();
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        // The CRC covers the type and the data but not the length. It starts at -1 and is
        // complemented at the end.
        int crc = crc32(-1, typeBytes);
        out.writeInt(~crc32(crc, data));
    }

    private static int crc32(int crc, byte[] data) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // Table for the reflected CRC-32 polynomial 0xedb88320.
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        for (int i = 0; i < data.length; i++) {
            // Masking with 255 after the xor keeps only the low byte, so sign extension of data[i]
            // has no effect.
            crc = crcTable[(crc ^ data[i]) & 255] ^ (crc >>> 8);
        }
        return crc;
    }
}
