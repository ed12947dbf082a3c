package unnamed;

/**
 * A thing in a level: the player, the other characters, doors, items, effects.
 *
 * An actor stands at x, y (its feet, or the top-left corner of an area actor) and is drawn as part
 * animation of sheet sprites[sheet], step frame. Facings are 0 up, 1 right, 2 down, 3 left.
 *
 * An entity-list record and the state a cell keeps (writeTo) share one layout, after the type
 * byte: u8 layer, i16 id, i16 x, i16 y, u8 facing, u8 sheet (255 = none), u8 animation, u8 state,
 * i16 flags, then four counted lists of i16: props, params, stats and attributes. The first byte
 * is a layer, so it is never the -1 that marks an actor gone.
 */
final class Actor {
    // One entry per facing: the keys that walk that way, and the step along x and y.
    static int[] DIRECTION_MASKS = {513, 8200, 32770, 2052};
    static int[] directionFlags = DIRECTION_MASKS;
    static int[] dirX = {0, 1, 0, -1};
    static int[] directionX = dirX;
    static int[] dirY = {-1, 0, 1, 0};
    static int[] directionY = dirY;
    static int globalCounter;
    // The units that are after the player.
    static int chasers;
    static int[][] stateFlags;

    int type;
    int id;
    int x;
    int y;
    int layer = 1;
    int sheet = -1;
    int animation;
    int frame;
    int transform;
    int state;
    int stage;
    int status;
    int mode;
    int flags;
    int saveSlot;
    Actor parent;
    short[] route;
    short[] destination = new short[2];

    // The per-actor values: the record's fixed properties (props), the changing ones (params),
    // small counters (stats) and the tools' values (attributes; the player's [0] is its facing,
    // as facing[0] is).
    int[] props = new int[10];
    int[] attribs = props;
    int[] args = props;
    int[] params = new int[12];
    int[] vars = params;
    int[] statusWords = params;
    short[] stats = new short[6];
    int[] attributes = new int[10];
    byte[] facing = new byte[8];
    byte[] coords = facing;

    private boolean enabled = true;
    private boolean active;
    private boolean moving;
    private int speed = 4;
    private int[] box = new int[4];

    Actor(int kind) {
        type = kind;
        if (kind == 0) {
            // The player, also when a saved game makes it anew: its sheet, at full health.
            sheet = 0;
            stats[2] = 125;
        }
    }

    /** Reads the rest of an entity-list record. */
    Actor read(ResourceReader reader) {
        return load(reader, null);
    }

    /** Reads an actor that writeTo wrote. */
    Actor read(DataStream stream) {
        return load(null, stream);
    }

    /** Takes back the state that writeTo kept, or, for a -1 byte, leaves the actor gone. */
    void applyState(DataStream stream) {
        if (stream.buffer[stream.position] == -1) {
            stream.position++;
            enabled = false;
        } else {
            load(null, stream);
        }
    }

    void writeTo(DataStream stream) {
        stream.writeByte((byte) layer);
        stream.writeShort((short) id);
        stream.writeShort((short) x);
        stream.writeShort((short) y);
        stream.writeByte(facing[0]);
        stream.writeByte((byte) sheet);
        stream.writeByte((byte) animation);
        stream.writeByte((byte) state);
        stream.writeShort((short) flags);
        writeList(stream, props, props.length);
        writeList(stream, params, params.length);
        stream.writeByte((byte) stats.length);
        for (int i = 0; i < stats.length; i++) {
            stream.writeShort(stats[i]);
        }
        writeList(stream, attributes, attributes.length);
    }

    private static void writeList(DataStream stream, int[] values, int count) {
        // Trailing zeros are left out; reading leaves them zero.
        while (count > 0 && values[count - 1] == 0) {
            count--;
        }
        stream.writeByte((byte) count);
        for (int i = 0; i < count; i++) {
            stream.writeShort((short) values[i]);
        }
    }

    private Actor load(ResourceReader reader, DataStream stream) {
        layer = next(reader, stream, false);
        id = (short) next(reader, stream, true);
        x = (short) next(reader, stream, true);
        y = (short) next(reader, stream, true);
        facing[0] = (byte) next(reader, stream, false);
        sheet = (byte) next(reader, stream, false);
        animation = next(reader, stream, false);
        state = next(reader, stream, false);
        flags = (short) next(reader, stream, true);
        for (int i = 0, n = next(reader, stream, false); i < n; i++) {
            props[i] = (short) next(reader, stream, true);
        }
        for (int i = 0, n = next(reader, stream, false); i < n; i++) {
            params[i] = (short) next(reader, stream, true);
        }
        for (int i = 0, n = next(reader, stream, false); i < n; i++) {
            stats[i] = (short) next(reader, stream, true);
        }
        for (int i = 0, n = next(reader, stream, false); i < n; i++) {
            attributes[i] = (short) next(reader, stream, true);
        }
        return this;
    }

    /** The next unsigned byte, or the next short, from whichever source is given. */
    private static int next(ResourceReader reader, DataStream stream, boolean wide) {
        if (reader != null) {
            return wide ? reader.readShort() : reader.read();
        }
        return wide ? stream.readShort() : stream.readByte() & 0xFF;
    }

    /** Whether the cell keeps this actor's state when it is left: all but the player and passers-by. */
    boolean isPersistent() {
        return type != 0 && type != 5 && type != 11 && type != 13 && type != 36 && type < 200;
    }

    boolean isScripted() {
        return isPersistent();
    }

    /** Marks the sheet this actor is drawn from as needed by the level. */
    void requestImages() {
        if (sheet >= 0) {
            GameController.sprites[sheet].flags |= 0x800;
        }
    }

    /** Called once the cell is loaded: animations start from their first step. */
    void init() {
        frame = 0;
    }

    void init(int newState) {
        setState(newState);
        moving = false;
    }

    void update() {
        if (!enabled) {
            return;
        }
        if (type == 13) {
            // A floater rises and is gone when its time is up.
            y += step;
            if (--timer <= 0) {
                GameController.removeEntity(this);
            }
            return;
        }
        if (state == 7) {
            // An action has ended.
            setState(0);
        }
        if (type == 0 && params[11] > 0) {
            // The player's boost counts down.
            params[11]--;
        }
        if (type == 0 && state == 0 && GameController.isPlaying()) {
            walk();
        } else if (moving) {
            int dx = destination[0] - x;
            int dy = destination[1] - y;
            if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
                setPosition(destination[0], destination[1]);
                halt();
            } else {
                setFacing(directionOf(dx, dy));
                x += dx * speed / Math.max(Math.abs(dx), Math.abs(dy));
                y += dy * speed / Math.max(Math.abs(dx), Math.abs(dy));
            }
        }
        Tile tile = loadedSheet();
        if (tile != null && ++frame >= tile.getPartCount(animation)) {
            frame = 0;
        }
    }

    /** The player walks where the held arrows (or 2, 4, 6, 8) point; the map and solid actors stop it. */
    private void walk() {
        int keys = GameController.frameFlags;
        int dx = 0;
        int dy = 0;
        int dir = -1;
        for (int d = 0; d < 4; d++) {
            if ((keys & DIRECTION_MASKS[d]) != 0) {
                dx += dirX[d];
                dy += dirY[d];
                if (dir < 0) {
                    dir = d;
                }
            }
        }
        if (dx == 0 && dy == 0) {
            touching = null;
            if (animation != 4 + facing[0]) {
                setAnimation(4 + facing[0]);
            }
            return;
        }
        if (animation != dir) {
            setFacing(dir);
            setAnimation(dir);
        }
        int blocker = GameController.resolveMove(x << 6, y << 6, x + dx * speed << 6, y + dy * speed << 6);
        x = GameController.resultX >> 6;
        y = GameController.resultY >> 6;
        // Walking into an actor touches it once, however long the player pushes.
        Actor blocking = blocker >= 0 ? GameController.actors[blocker] : null;
        if (blocking != null && blocking != touching) {
            blocking.touch();
        }
        touching = blocking;
    }

    /** The player walked into this actor: a door or a trigger runs its script with its value. */
    private void touch() {
        if (type == 7) {
            GameController.triggerEvent(props[4], params[0]);
        }
    }

    void draw(Painter painter) {
        if (text != null) {
            Assets.setFont(GameController.backBuffer);
            Assets.drawText(text, x - GameController.cameraX, y - GameController.cameraY, 33);
            return;
        }
        Tile tile = loadedSheet();
        if (enabled && tile != null) {
            Tile.setRenderer(painter);
            tile.drawPart(animation, frame, x - GameController.cameraX, y - GameController.cameraY, transform);
        }
    }

    /** Drawn over every actor: the marker on the highlighted target. */
    void drawHighlight(Painter painter) {
        Actor target = GameController.targetUnit;
        if (target != null && target.highlighted) {
            GameController.drawMarker(painter, target.x, target.y);
        }
    }

    /** The box that blocks others, {left, top, right, bottom}; the player has none. */
    int[] getBounds() {
        return type == 0 ? null : getBodyBounds();
    }

    /** The actor's box: the props' width and height from x, y, or else its picture. */
    int[] getBodyBounds() {
        Tile tile;
        if (!enabled) {
            return null;
        }
        if (props[1] > 0 && props[2] > 0) {
            return GameController.setRect(box, x, y, props[1], props[2]);
        }
        if ((tile = loadedSheet()) == null) {
            return null;
        }
        int[] bounds = tile.renderToBuffer(tile.getPartElement(animation, frame), x, y, transform);
        return GameController.setRect(box, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    private Tile loadedSheet() {
        Tile tile;
        return sheet >= 0 && ((tile = GameController.sprites[sheet]).flags & 0x1000) != 0 ? tile : null;
    }

    void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    void setPosition(int newX, int newY, int dir) {
        setPosition(newX, newY);
        setFacing(dir);
    }

    void setFacing(int dir) {
        facing[0] = (byte) dir;
        if (type == 0) {
            attributes[0] = dir;
        }
    }

    /** Walks to x, y at the actor's speed. */
    void moveTo(int newX, int newY) {
        destination[0] = (short) newX;
        destination[1] = (short) newY;
        moving = true;
    }

    /** Stands at x, y facing dir. */
    void moveAndFace(int newX, int newY, int dir) {
        halt();
        setPosition(newX, newY, dir);
        setAnimation(4 + dir);
    }

    /** Turns toward a point; true when the facing changed. */
    boolean faceToward(int pointX, int pointY) {
        int dir = directionOf(pointX - x, pointY - y);
        if (dir == facing[0]) {
            return false;
        }
        setFacing(dir);
        return true;
    }

    /** The facing (0 up, 1 right, 2 down, 3 left) nearest to the direction of dx, dy. */
    static int directionOf(int dx, int dy) {
        return 5 - (GameController.directionOf(dx, dy) >> 1) & 3;
    }

    void setAnimation(int newAnimation) {
        animation = newAnimation;
        frame = 0;
    }

    void setFrame(int newFrame) {
        frame = newFrame;
    }

    void setSpeed(int newSpeed) {
        speed = newSpeed;
    }

    void halt() {
        moving = false;
    }

    void setState(int newState) {
        state = newState;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean on) {
        active = on;
    }

    /** Done when it has no walk left to finish. */
    boolean isDone() {
        return !moving;
    }

    void setEnabled(boolean on) {
        enabled = on;
    }

    // Other names the game calls these by.
    void place(int newX, int newY, int dir) { setPosition(newX, newY, dir); }
    void setAngle(int dir) { setFacing(dir); }
    void setDirection(int dir) { setFacing(dir); }
    void faceTowards(int pointX, int pointY) { faceToward(pointX, pointY); }
    void setAnimation(byte newAnimation) { setAnimation((int) newAnimation); }
    void setAction(int newState) { setState(newState); }
    void place(int newX, int newY, int ticks, int textId) { setup(newX, newY, ticks, textId); }

    private boolean highlighted;
    private int timer;
    private int step;
    private Actor touching;
    private Item text;

    void activate() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void addAbility(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void applyAction(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void attachProjectile(Actor a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void configure(int a, int b) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void drawEffect(Painter a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void follow(Actor a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    /** A follower the player leads, which goes through doors with the player. */
    boolean followsPlayer() {
        return type == 9 && parent == GameController.player;
    }

    int[] getAltBounds() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    Item getSlotId() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void initIcon(int a, int b, int c, short d) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    static boolean isAlarmRaised() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    boolean isAttacking() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    boolean isClimbing() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    boolean isFlying() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    boolean isMoving() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void link(Actor a, Actor b) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void refresh() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void removeAbility(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void reset() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void resetMotion() {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void resetTracking(boolean a, boolean b) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setBehavior(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setCondition(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setDirty(boolean a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setEquipment(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setHighlighted(boolean a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setLevel(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setLookMode(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setStage(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    /** The status word: for the player, the abilities that params[10] holds too. */
    void setStatus(int newStatus) {
        status = newStatus;
        params[10] = newStatus;
    }

    void setStep(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setTimer(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setUnitState(int a) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    /** Makes this a floater over the actors: text id at x, y, for the given number of ticks. */
    void setup(int newX, int newY, int ticks, int textId) {
        setPosition(newX, newY);
        layer = 2;
        timer = ticks;
        step = -1;
        text = Assets.getText(textId, null);
    }

    /** A floater moves dy times speed pixels a tick, and stays hold ticks longer. */
    void setMotion(int dy, int speed, int hold) {
        step = dy * speed;
        timer += hold;
    }

    /** In an action, not free to start another. */
    boolean isBusy() {
        return state != 0;
    }

    /** A script has barred the player's actions (flag 0x100). */
    boolean isBlocked() {
        return (flags & 0x100) != 0;
    }

    /** Some unit is after the player. */
    static boolean isLocked() {
        return chasers > 0;
    }

    /** A boost from an item is running. */
    boolean isBoosted() {
        return params[11] > 0;
    }

    void spawn(short a, short b, short c, short d, short e, int f) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void setText(short a, int b, int c) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

    void launch(int a, int b, int c, int d, int e, int f, int g, int h) {
        throw new IllegalStateException("NOT DONE [actors]");
    }

}
