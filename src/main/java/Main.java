import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends BaseCanvas {
    // --- Randomness ---
    public static int seed = (int) System.currentTimeMillis();

    public static int nextRandom() {
        seed = (seed * 171) % 30269 + 1;
        return (seed & 0x7fff_ffff);
    }

    // --- Global score ---
    public static void addScore(int points) {
        if (instance != null)
            instance.score += points;
    }

    // --- State ---
    public static Main instance;
    // Resources
    private Image logoImage;
    private String bestText;
    private int bestScore;
    public boolean newBest;

    // Track + entities
    public RoadView track;
    private Vehicle player;
    private Vehicle[] cars;
    private int carCount;

    // Level
    protected int currentLevel;

    // Race phase
    private int phase; // 0=countdown, 1=racing, 2=finished
    private int phaseTime; // ms since phase start
    protected int raceTime; // race time (stops at finish)
    private int nextCheckpoint; // next lap threshold in segments
    private int lapFlag; // 0=none, 1..N = showing lap N
    private int lastRaceTime; // raceTime at last lap crossing
    private int lapTime; // duration of last lap (ms)
    private int lapStart; // phaseTime when lap flag shown
    private int place; // player's place for this lap
    private String lapTimeText; // lap bonus text

    // HUD layout
    private int topY, bottomY, leftX, rightX; // layout anchors
    private int hudY; // position-bar y
    private boolean wideScreen; // screenHeight >= 72
    private int cellSize; // scaled tile size
    private int barWidth; // screenWidth - 2*cellSize
    private Image numberSheet;
    private int numberSheetWidth;
    private Image letterSheet;
    private int letterSheetWidth;
    private int displayScore;
    private int bonusTimer;

    // Texture palette
    public short[] palette;

    // AI car base target speeds
    private int[] carBaseSpeeds = new int[6];

    // Messages
    public String message;
    public int messageTimer;

    // --- Level data constants ---

    private static final int[] levelPickups = { 11, 15
    };

    private static final int[][] trackColors = {
            { 0x30a030, 0x707070, 0x30a030, 0x289028, 0x686868, 0x289028 },
            { 0xd8b060, 0x808080, 0xd8b060, 0xc8a050, 0x787878, 0xc8a050 },
            { 0xf0f0f8, 0x606068, 0xf0f0f8, 0xe0e0f0, 0x585860, 0xe0e0f0 },
            { 0x209050, 0x505050, 0x209050, 0x188040, 0x5a5a5a, 0x188040 },
            { 0xa05030, 0x404040, 0xa05030, 0x904828, 0x484848, 0x904828 } };
    private static final int[] backgroundIndex = { 1, 0, 2, 1, 0 };

    private static final String[] backgroundPaths = { "/bg1.png",
            "/bg2.png",
            "/bg3.png" };

    private static final int[] skyColors = { -15944745,
            -15812390,
            -15944488,
    };

    private static final int[] groundColors = { -2848508,
            -11696124,
            -196868,
    };

    private static final int[] lapLengths = { 90 << 15, 100 << 15, 110 << 15, 96 << 15, 120 << 15 };

    private static final int[] lapCounts = { 3, 3, 4, 3, 4 };

    private static final String[] curveKeys =  new String[] {"\u0000\n\u0016\u0024\u0032\u0040\u004e\u005a", "\u0000\u0000\u000f\u000f\u00f6\u00f6\u0000\u0000", "\u0000\u002d\u005a", "\u000c\n\u000c", "\u0000\n\u0019\u0028\u003c\u004b\u005a", "\u0000\u0000\u0008\u0000\u000c\u0000\u0000",
        "\u0000\u0008\u0014\u001e\u002a\u0037\u0041\u004e\u005a\u0064", "\u0000\u0000\u00ec\u00ec\n\n\u00f1\u0005\u0000\u0000", "\u0000\u001e\u003c\u0064", "\u000b\u0009\u000b\u000b", "\u0000\u000f\u001e\u002d\u003c\u004b\u0064", "\u0000\u0005\u00fb\n\u0014\u0000\u0000",
        "\u0000\n\u0016\u0026\u0037\u0042\u0052\u0062\u006e", "\u0000\u0000\u0019\u0019\u00e7\u00e7\n\u0000\u0000", "\u0000", "\n", "\u0000\u0014\u0026\u0037\u004b\u005b\u006e", "\u0000\u0014\u0014\u00f6\u000f\u0000\u0000",
        "\u0000\n\u0012\u001a\u0023\u0030\u003c\u0048\u0056\u0060", "\u0000\u0000\u0012\u00f4\u000f\u00ec\u00ec\u000c\u0000\u0000", "\u0000\u0028\u0046\u0060", "\n\u0008\u000c\n", "\u0000\u000c\u0018\u0024\u0030\u003c\u0048\u0054\u0060", "\u0000\u000f\u0000\u000f\u0000\u000f\u0000\n\u0000",
        "\u0000\u0008\u0012\u001c\u0026\u0030\u003e\u004c\u005a\u006a\u0078", "\u0000\u0000\u0014\u00f6\u0014\u00f6\u00e2\u00e2\u000f\u0000\u0000", "\u0000\u001e\u003c\u005a\u0078", "\u000c\u0009\u000c\u0009\u000c", "\u0000\u000c\u001c\u002d\u003e\u0050\u0064\u0078", "\u0000\u00f6\u0014\u0023\n\u001e\u0000\u0000"};


    public Main() {
        instance = this;
        ModelRenderer.precisionShift = screenWidth > 300 ? 7 : screenWidth > 130 ? 6 : 5;
    }

    public void init() {
        loadLevel();
        try {
            logoImage = ImageLoader.load("/t1.png");
            if (logoImage.getWidth() > screenWidth + 8)
                throw new RuntimeException();
        } catch (Throwable _e) {
            logoImage = ImageLoader.load("/t2.png");
        }

        instance.setProgress(90);

        // Load best score
        bestScore = 0;
        String s = loadRecord("", null);
        if (s != null) {
            try {
                bestScore = Integer.parseInt(s);
            } catch (Exception _e) {
            }
        }
        bestText = new StringBuffer("Best: ").append(bestScore).toString();
    }

    private void saveBest() {
        String data = String.valueOf(bestScore);
        saveRecord("", data);
    }



    // --- State machine ---
    protected void update() {
        if (stateFrame == 0) {
            switch (state) {
                case 0:
                    enterTitle();
                    break;
                case 1:
                    enterRace();
                    break;
                case 2:
                    handleNewBest();
                    break;
                case 3:
                    enterLevelIntro();
                    break;
                case 4:
                    enterWellDone();
                    break;
            }
        }

        switch (state) {
            case 0:
                updateTitle();
                break;
            case 1:
                updateRace();
                break;
            case 2:
                updateFinished();
                break;
            case 3:
                updateLevelIntro();
                break;
            case 4:
                updateWellDone();
                break;
        }
    }

    protected void render(Graphics g) {
        switch (state) {
            case 0:
                drawTitle(g);
                break;
            case 1:
                drawRace(g);
                break;
            case 2:
                drawGameOver(g);
                break;
            case 3:
                drawLevelIntro(g);
                break;
            case 4:
                drawWellDone(g);
                break;
        }
    }

    // --- Title ---
    public void enterTitle() {
        menuIndex = 0;
    }

    public void updateTitle() {
    }

    public void drawTitle(Graphics g) {
        drawBackground(g);
        g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);

        int w = g.getFont().stringWidth(bestText);
        int x = (screenWidth - w) / 2;
        int y = screenHeight - g.getFont().getHeight() * 3 / 2;

        g.setColor(0x000000);
        g.drawString(bestText, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(bestText, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(bestText, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(bestText, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(bestText, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        super.drawBackground(g);
    }

    public void resetState() {
        retries = 3;
        level = 0;
    }

    public void enterLevelIntro() {
        resetKeys();
        levelReady = false;
    }

    // --- Level Intro ---
    public void updateLevelIntro() {
        if (stateFrame == 2) {
            setLevel(level);
            levelReady = true;
        } else if (stateFrame > 2 && stateTime > 3000) {
            nextState();
        }
    }

    public void drawLevelIntro(Graphics g) {
        drawBackground(g);
        g.setColor(0xffffff);
        g.drawString("Atomic Racing", screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(new StringBuffer("Level ").append(level + 1).toString(), screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(retrying ? "Try again." : "Get Ready!", screenWidth / 2, screenHeight / 2 + g.getFont().getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);

        g.drawString(new StringBuffer("Retries left: ").append(retries).toString(), 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void enterRace() {
    }

    public void updateRace() {
        advance(frameTime, input);
        if (isGoldFinish()) {
            nextState();
        } else if (isRetry()) {
            retryState();
        }
    }

    public void drawRace(Graphics g) {
        drawHud(g);
    }

    public void enterWellDone() {
        resetKeys();
    }

    public void updateWellDone() {
        if (stateTime > 3000)
            nextState();
    }

    public void drawWellDone(Graphics g) {
        drawBackground(g);
        g.setColor(0x80ff80);
        g.drawString("WELL DONE!", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Check for new best score and save
    public void handleNewBest() {
        newBest = score > bestScore;
        if (newBest) {
            bestScore = score;
            bestText = new StringBuffer("Best: ").append(bestScore).toString();
            saveBest();
        }
    }

    // --- Finished ---
    public void updateFinished() {
        if (stateTime > 3000)
            nextState();
    }

    public void drawGameOver(Graphics g) {
        drawBackground(g);
        g.setColor(0xffffff);
        g.drawString("GAME OVER", screenWidth / 2, newBest ? 2 : screenHeight / 2,
                Graphics.TOP | Graphics.HCENTER);
        if (newBest) {
            g.drawString("Congratulations!", screenWidth / 2, screenHeight / 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(new StringBuffer("New hi-score: ").append(score).toString(), screenWidth / 2, screenHeight / 2 + 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void loadLevel() {
        Frame[] playerFrames = null;
        Frame[] aiFrames = null;
        Frame[] missileFrames = null;

        cars = new Vehicle[6];
        currentLevel = -1;

        numberSheet = ImageLoader.load("/n.png");
        letterSheet = ImageLoader.load("/l.png");
        numberSheetWidth = numberSheet.getWidth();
        letterSheetWidth = letterSheet.getWidth();

        // Build player + AI car frames with a shared renderer
        ModelRenderer mr = new ModelRenderer(new CarModel(), 6 * 1024);
        palette = loadPalette("", false, "");
        try {
            // Player car: 7 rotation frames
            playerFrames = new Frame[7];
            mr.centerX = 0;
            mr.centerY = 1 << 12;
            mr.cameraDist = -(3 * 4 << 10);
            int ri;
            for (ri = 0; ri < 7; ri++) {
                setProgress(50 * ri / 7);
                int a = 6 * FixedMath.asin((ri << 13) / 6 - 0x1000) + 0x800 & 0xfffff800;
                mr.resetTransform();
                a = (180 + (a >> 12)) * 12868 / 180;
                mr.setRotation(a);
                if (mr.model.texU != null)
                    playerFrames[ri] = mr.renderTextured(palette);
                else
                    playerFrames[ri] = mr.renderImage();
            }
            // Swap the red and green channels of the palette
            for (ri = palette.length - 1; ri >= 0; ri--) {
                int bt = palette[ri];
                palette[ri] = (short) ((bt & 0xf00f) | ((bt & 0x0f0) << 4) | ((bt & 0xf00) >> 4));
            }
            // AI car: 10 rotation frames
            aiFrames = new Frame[10];
            mr.centerX = 0;
            mr.centerY = 1 << 12;
            for (ri = 0; ri < 10; ri++) {
                setProgress(50 + 20 * ri / 10);
                mr.cameraDist =
                    -(((10 << 10) + (0x1ed55 * FixedMath.asin((ri << 12) / 9) / 6434 + 0x800)));
                mr.resetTransform();
                mr.setRotation(12868);
                if (mr.model.texU != null)
                    aiFrames[ri] = mr.renderTextured(palette);
                else
                    aiFrames[ri] = mr.renderImage();
            }
            missileFrames = new Frame[10];
            palette = loadPalette("", true, "");
            Quad quad = new Quad(255, 255);
            quad.setOrientation(4);
            ModelRenderer bmr = new ModelRenderer(quad, 4915);
            bmr.centerX = 0;
            bmr.centerY = 1 << 12;
            bmr.resetTransform();
            for (ri = 0; ri < 10; ri++) {
                setProgress(70 + 15 * ri / 10);
                bmr.cameraDist =
                    -((20 << 10) + (0x1ed55 * FixedMath.asin((ri << 12) / 9) / 6434 + 0x800));
                missileFrames[ri] = bmr.renderTextured(palette);
            }
        } catch (Exception e) {
        }
        // Build track
        track = new RoadView(screenWidth, screenHeight);
        track.missileFrames = missileFrames;

        // Create player vehicle
        player = Vehicle.createPlayer(track, playerFrames);

        // Create AI cars
        for (int i = 0; i < 6; i++) {
            cars[i] = Vehicle.createRival(track, aiFrames, (7 * (nextRandom() % 17 - 8) * 512) >> 3);
        }

        // Layout
        wideScreen = screenHeight >= 72;
        cellSize = screenWidth / 30;
        barWidth = screenWidth - 2 * cellSize;
        hudY = cellSize + (wideScreen ? 9 + cellSize / 2 : 0);
        leftX = cellSize;
        rightX = screenWidth - cellSize;
        topY = cellSize;
        bottomY = screenHeight - cellSize;

        // AI car base target speeds
        for (int i = 0; i < 6; i++) {
            carBaseSpeeds[i] = 35840 + (i + 1) * 107520 / 6 + ((nextRandom() & 0xfff) << 1);
        }

        setProgress(85);
    }

    public short[] loadPalette(String colorMap, boolean alpha, String colors) {
        short[] palette = new short[16 * 16 * 16];
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(colorMap);
            int i = 0;
            int b;
            while (i < 16 * 16 * 16 && (b = is.read()) >= 0) {
                palette[i++] = (short) (0xf000 |
                        ((colors.charAt(b * 3) & 0xf0) << 4) |
                        (colors.charAt(b * 3 + 1) & 0xf0) |
                        ((colors.charAt(b * 3 + 2) & 0xf0) >> 4));
            }
            if (alpha) {
                is.close();
                is = new DataInputStream(getClass().getResourceAsStream(
                        new StringBuffer(String.valueOf(colorMap)).append("").toString()));
                for (i = 0; i < 16 * 16 * 16 && (b = is.read()) >= 0; i++)
                    palette[i] = (short) ((255 - b) * 15 / 255 << 12 |
                            (palette[i] & 0x0fff));
            }
        } catch (Throwable err) {
        } finally {
            try {
                is.close();
            } catch (Exception _e) {
            }
        }
        return palette;
    }


    // --- Gameplay ---

    public boolean isGoldFinish() {
        if (phase == 2) {
            if (phaseTime > (3000) && lapFlag == 0 && place <= 1)
                return true;
        }
        return false;
    }

    public boolean isRetry() {
        if (phase == 2) {
            if (phaseTime > (3000) && lapFlag == 0 && place > 1)
                return true;
        }
        return false;
    }

    public void setLevel(int levelNum) {
        if (levelNum < 0)
            levelNum = 0;

        if (levelNum != currentLevel)
            buildLevel(levelNum);

        resetRace();
    }

    protected void releaseLevel() {
        currentLevel = -1;

        track.background = null;

        System.gc();


        track.xTable = track.widthTable = track.yTable = null;

        System.gc();
    }

    private void buildLevel(int levelNum) {
        releaseLevel();
        currentLevel = levelNum;

        int bgLevel = backgroundIndex[currentLevel % 5];
        Image bgImg = ImageLoader.load(backgroundPaths[bgLevel]);
        track.setBackground(bgImg, (bgImg.getHeight() * 0x2a) >> 6,
                skyColors[bgLevel], groundColors[bgLevel]);
        track.colorTable = trackColors[currentLevel % 5];
        track.segLength = lapLengths[currentLevel % 5];
        track.totalSegs = lapCounts[currentLevel % 5];
        carCount = min(2 + currentLevel, 6);

        int base = currentLevel % 5 * 6;
        track.xTable = new CubicSpline(curveKeys[base + 0], curveKeys[base + 1],
                lapLengths[currentLevel % 5]);
        track.widthTable = new InterpolatedTable(curveKeys[base + 2], curveKeys[base + 3],
                lapLengths[currentLevel % 5]);
        track.yTable = new CubicSpline(curveKeys[base + 4], curveKeys[base + 5],
                lapLengths[currentLevel % 5]);

        track.pendingCount = ((100) << 10);
        track.sideMask = levelPickups[
                min(currentLevel, levelPickups.length - 1)];
        track.seedBase = 2091 + currentLevel * 0xd5;
    }

    // --- Race reset ---

    public void resetRace() {
        phase = 0;
        phaseTime = 0;
        nextCheckpoint = 1;
        bonusTimer = 0;
        displayScore = score << 8;
        lapFlag = 0;

        track.start(player);
        player.reset(track.xTable.valueAt(0), track.yTable.valueAt(0), 0x3000);
        for (int i = 0; i < carCount; i++) {
            int spawnX = track.xTable.valueAt(0) + ((i % 2) * 2 - 1) * (1 << 13);
            int spawnDistance = 0x3000 + (i / 2 + 1) * 2 * 6144 + i % 2;
            cars[i].reset(spawnX, track.yTable.valueAt(0), spawnDistance);
            cars[i].laneAim = ((cars[i].posX - track.xTable.valueAt(0)) << 13)
                    / (track.widthTable.valueAt(0) - ((1 << 12) + (1 << 11)));
            track.addEntity(cars[i]);
        }

        setCarsFrozen(true);
    }

    private void setCarsFrozen(boolean frozen) {
        player.onGround = !frozen;
        player.frozen = frozen;
        for (int i = 0; i < carCount; i++) {
            cars[i].onGround = !frozen;
            cars[i].frozen = frozen;
        }
    }

    // --- Phase ---

    private void checkPhase() {
        int prevPhase = phase;
        switch (phase) {
        case 0:
            // 3-second countdown, then green light
            if (phaseTime >= (3000)) {
                phase = 1;
            }
            break;
        case 1:
            // Racing - check finish line
            if (player.trackDistance >= track.segStarts[track.segStarts.length - 1]) {
                phase = 2;
            }
            break;
        }

        if (phase != prevPhase) {
            phaseTime = 0;
            switch (phase) {
            case 1: {
                // GO
                setCarsFrozen(false);
                raceTime = 0;
                lastRaceTime = 0;
            }
                break;
            case 2:
                player.onGround = false;
                player.frozen = true;
                finishLap(nextCheckpoint);
                break;
            }
        }
    }

    // --- Advance ---

    public void advance(int dt, InputState input) {
        phaseTime += dt;
        if (phase == 1)
            raceTime += dt;

        checkPhase();

        // Rubber-band AI car speeds - only during racing
        if (phase == 1) {
            for (int k = 0; k < carCount; k++) {
                int limit = min(143360, 143360 - (16
                        - currentLevel * 2 << 12));
                if (cars[k].trackDistance < player.trackDistance + 40960 &&
                        cars[k].maxEngine < limit) {
                    cars[k].maxEngine += dt << 2;
                } else {
                    cars[k].maxEngine = carBaseSpeeds[k];
                }
            }
            // Roll for random boost (2%)
            if ((nextRandom() % 100) < 2) {
                Vehicle victim = cars[nextRandom() % carCount];
                victim.laneAim =
                    (7 * (nextRandom() % 17 - 8) * 512) >> 3;
            }
        }

        // Message display
        if (message != null) {
            messageTimer -= dt;
            if (messageTimer < 0)
                message = null;
        }

        // Animate score
        int targetDisplay = score << 8;
        if (targetDisplay > displayScore) {
            bonusTimer = 1500;
            displayScore += max(1, dt * 400 / 3);
            if (displayScore > targetDisplay)
                displayScore = targetDisplay;
        } else if (bonusTimer > 0) {
            bonusTimer -= dt;
        }

        // Countdown offset, reaches 0 at GO
        int phaseOffset = 0;
        if (phase == 0)
            phaseOffset = 122880 - phaseTime * 122880 / 3000;
        track.update(dt, input, -player.headingDegrees << 12, phaseOffset);

        // Clear lap marker on finish
        if (phase == 2) {
            player.pendingAction = -1;
            player.pendingTarget = null;
        }

        // Lap crossing detection
        while (player.trackDistance >= track.segStarts[nextCheckpoint]
                && nextCheckpoint < track.totalSegs) {
            finishLap(nextCheckpoint);
            nextCheckpoint++;
        }
    }

    private void finishLap(int i) {
        int place = 1;
        for (int k = 0; k < carCount; k++) {
            if (cars[k].trackDistance > player.trackDistance)
                place++;
        }
        lapFlag = i;
        lapStart = phaseTime;
        this.place = place;

        lapTime = raceTime - lastRaceTime;
        int bonus = max(0, min(5000, // max 5000
                210 * ((track.segLength >> 12) / (lapTime / 1000) - 17)));
        lapTimeText = String.valueOf(bonus);
        lastRaceTime = raceTime;
        addScore(bonus);
    }

    public void showMessage(String text) {
        message = text;
        messageTimer = 1200;
    }

    public void drawHud(Graphics g) {
        track.draw(g);
        int trackLength = track.getTrackLength() >> 12;

        // Position indicator bar
        g.setColor(0);
        g.fillRect(leftX - 1, hudY - 1, barWidth + 2, cellSize + 2);
        g.setColor(0xe8e8f0);
        g.fillRect(leftX, hudY, barWidth, cellSize);
        g.setColor(0);
        for (int k = 1; k < track.totalSegs; k++)
            g.fillRect(leftX + cellSize
                    + k * (barWidth - cellSize) / track.totalSegs, hudY, 1,
                    cellSize);
        g.setColor(0xe03000);
        for (int k = 0; k < carCount; k++)
            g.fillRect(
                    leftX
                            + (barWidth - cellSize)
                            * min(trackLength,
                                    (cars[k].trackDistance >> 12)) / trackLength,
                    hudY, cellSize, cellSize);
        if ((stateFrame % 15) < 8) {
            g.setColor(0xc030);
            g.fillRect(
                    leftX
                            + (barWidth - cellSize)
                            * (min(trackLength, (player.trackDistance >> 12))) / trackLength,
                    hudY, cellSize, cellSize);
            if (player.pendingAction != -1) {
                RoadSegment
                        .drawLabel(g, player.pendingAction, (leftX + rightX) >> 1, bottomY);
            }
        }

        // Lap flag timeout
        if (lapFlag > 0 && phaseTime - lapStart > 6500)
            lapFlag = 0;

        boolean dualHud = (screenHeight < 80) ? false : true;

        // Speed number
        if (lapFlag == 0 && wideScreen || dualHud) {
            int speed = player.speed * 58 / 40960;

            int spHundreds = speed / 100;
            int spTens = (speed - spHundreds * 100) / 10;

            if (spHundreds > 9)
                spHundreds = 9;

            int mX = rightX - (41 + 12);

            // Speedo
            if ((spHundreds != 0))
                drawDigit(g, spHundreds, mX, topY);
            if ((spHundreds != 0) || (spTens != 0))
                drawDigit(g, spTens, mX + 10, topY);
            drawDigit(g, speed % 10, mX + 20, topY);
            drawLetter(g, 1, mX + 30, topY);

            // Gear indicator
            drawLetter(g, 2, leftX, topY);
            drawDigit(g, player.gear, leftX + 24, topY);

            // Show GO for the first second of the race, else the countdown
            if (phase == 1 && phaseTime <= (1000)) {
                drawLetter(g, 0, (screenWidth - 23) / 2, (screenHeight - 9) / 2);
            } else if (phase == 0) {
                int count = 3 - phaseTime / (1000);
                if (count < 1)
                    count = 1;
                drawDigit(g, count, (screenWidth - 9) / 2, (screenHeight - 9) / 2);
            }
        }

        // Lap popup
        if (lapFlag > 0) {
            int y = topY + (dualHud ? 10 + 2 * cellSize : 0);
            if (!wideScreen) {
                y = topY + ((3 * cellSize) >> 1);
            }
            if (phaseTime - lapStart < (3250) / 2) {
                drawLetter(g, 4, ((leftX + rightX) >> 1) - 23,
                        y);
                drawDigit(g, lapFlag,
                        ((leftX + rightX) >> 1) + 1, y);
            } else if (phaseTime - lapStart < (3250)) {
                drawTime(g, ((leftX + rightX) - 89) >> 1, y, lapTime);
            }

            else if (phaseTime - lapStart < 4875) {
                drawText(g, lapTimeText, y);
            }

            else {
                drawLetter(g, 3, ((leftX + rightX) >> 1) - 23,
                        y);
                drawDigit(g, place, ((leftX + rightX) >> 1) + 1, y);
            }
        }

        // Score
        if (bonusTimer > 0)
            drawNumber(g, displayScore >> 8, cellSize, bottomY - 9);

        // Messages
        if (message != null)
            drawText(g, message, player.screenY - player.frames[0].image.getHeight());
    }

    private void drawText(Graphics g, String text, int y) {
        int l = text.length();
        int tx = ((leftX + rightX) - (23 + 1 + (l * 10 - 1))) >> 1;
        drawLetter(g, 5, tx, y);
        int digitsX = tx + 23 + 1;
        for (int k = 0; k < l; k++)
            drawDigit(g, text.charAt(k) - '0', digitsX + k * 10, y);
    }

    public void drawNumber(Graphics g, int number, int x, int y) {
        boolean started = false;
        int factor = 10000000;
        while (factor > 0) {
            if (factor <= number || started) {
                int digit = number / factor;
                number -= digit * factor;
                drawDigit(g, min(digit, 9), x, y);
                x += 10;
                started = true;
            }
            factor /= 10;
        }
        if (!started)
            drawDigit(g, min(number, 9), x, y);
    }

    private static final int min(int a, int b) {
        return a < b ? a : b;
    }

    private static final int max(int a, int b) {
        return a > b ? a : b;
    }

    private void drawDigit(Graphics g, int digit, int x, int y) {
        int w = 9;
        int cx = digit * w % numberSheetWidth, cy = digit * w
                / numberSheetWidth * 9;
        g.setClip(x, y, w, 9);
        g.drawImage(numberSheet, x - cx, y - cy,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawLetter(Graphics g, int index, int x, int y) {
        int w = 23;
        int cx = index * w % letterSheetWidth, cy = index * w
                / letterSheetWidth * 9;
        g.setClip(x, y, w, 9);
        g.drawImage(letterSheet, x - cx, y - cy,
                Graphics.TOP | Graphics.LEFT);
    }

    public void drawTime(Graphics g, int x, int y, int ms) {
        int minutes = ms / (60000);
        ms -= minutes * (60000);
        int seconds = ms / (1000);
        ms -= seconds * (1000);
        if (minutes >= 10)
            drawDigit(g, min(9, minutes / 10), x, y);
        x += 10;
        drawDigit(g, minutes % 10, x, y);
        x += 10;
        drawDigit(g, 12, x, y);
        x += 10;
        drawDigit(g, min(9, seconds / 10), x, y);
        x += 10;
        drawDigit(g, seconds % 10, x, y);
        x += 10;
        drawDigit(g, 13, x, y);
        x += 10;
        drawDigit(g, min(9, ms / 100), x, y);
        x += 10;
        ms -= ms / 100 * 100;
        drawDigit(g, min(9, ms / 10), x, y);
        x += 10;
        drawDigit(g, ms % 10, x, y);
    }
}
