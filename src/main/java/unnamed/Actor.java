package unnamed;

/**
 * A thing in a level: the player, the other characters, doors, items, effects.
 *
 * An actor stands at x, y (its feet, or the top-left corner of an area actor) and is drawn as part
 * animation of sheet sprites[sheet], step frame. Facings are 0 up, 1 right, 2 down, 3 left.
 *
 * An entity-list record and the state a cell keeps (writeTo) share one layout, after the type
 * byte: u8 layer, i16 id, i16 x, i16 y, u8 facing, u8 sheet (255 = none), u8 animation, u8 state,
 * i16 flags, then four counted lists of i32: props, params, stats and attributes. The first byte
 * is a layer, so it is never the -1 that marks an actor gone.
 *
 * props[0] names the actor; an actor whose flags have a bit of 0x4e000 is a target, taking the
 * spells whose bits are in props[3]; a hit runs its script props[5] with the spell. Kinds:
 * 0 the player walks, targets what is in front of it and casts; 2 a unit: a watcher (params[1]
 * 6) raises the alarm when it sees the player within props[6] px, state 1 is carried by the
 * player's tool; 7 a door or trigger runs its script props[4] with params[0] when walked into;
 * 9 a follower follows its leader (behaviour 1) or walks to its destination (2); 11 a shot;
 * 13 a floater; 19 a pickup of attributes[3] of item attributes[0]; 36 a steered shot; 51 an
 * alarm, raised while its status is not 0; 201 the light that walks the route on '#'.
 */
final class Actor {
    // One entry per facing: the keys that walk that way, and the step along x and y.
    static int[] DIRECTION_MASKS = {513, 8200, 32770, 2052};
    /**
     * The same array as DIRECTION_MASKS, so a change made through either name is seen through
     * both.
     */
    static int[] directionFlags = DIRECTION_MASKS;
    static int[] directionX = {0, 1, 0, -1};
    static int[] directionY = {-1, 0, 1, 0};
    static int globalCounter;
    // Per unit class (params[5]) and state, flags that keep the unit out of the way of a line.
    static int[][] stateFlags = {new int[16]};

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
    /**
     * args is props itself, not a copy; vars and statusWords below are likewise params, and coords
     * is facing.
     */
    int[] args = props;
    int[] params = new int[12];
    int[] vars = params;
    int[] statusWords = params;
    /**
     * Stats are shorts but are written as four-byte ints; load casts them back to short.
     */
    short[] stats = new short[6];
    int[] attributes = new int[10];
    byte[] facing = new byte[8];
    byte[] coords = facing;

    // The player's pull of a pickup, among the tools of params[2].
    private static final int PULL = -2;
    private boolean enabled = true;
    private boolean active;
    private boolean moving;
    private boolean highlighted;
    private boolean walking;
    private int speed = 4;
    private int timer;
    private int step;
    private int behavior;
    private int lookMode;
    private int[] box = new int[4];
    private Actor touching;
    private Actor aimed;
    private Item text;

    Actor(int kind) {
        type = kind;
        if (kind == 0) {
            // The player, also when a saved game makes it anew: its sheet, at full health.
            sheet = 0;
            stats[2] = 125;
        } else if (kind == 201) {
            // The light that shows the way, hidden until it is sent.
            sheet = 62;
            animation = 12;
            layer = 2;
            enabled = false;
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
        // Only peeks at the byte. Otherwise it is the layer, which load must read itself, so the
        // position moves on only for -1.
        if (stream.buffer[stream.position] == -1) {
            stream.position++;
            enabled = false;
        } else {
            load(null, stream);
        }
    }

    void writeTo(DataStream stream) {
        // The order and sizes here must match load field for field. A field added on one side
        // shifts every field after it on the other.
        stream.writeByte((byte) layer);
        stream.writeShort((short) id);
        stream.writeShort((short) x);
        stream.writeShort((short) y);
        stream.writeByte(facing[0]);
        // A sheet of -1 goes out as the byte 0xFF. load reads it as 255, and its (byte) cast turns
        // that back into -1.
        stream.writeByte((byte) sheet);
        stream.writeByte((byte) animation);
        stream.writeByte((byte) state);
        stream.writeShort((short) flags);
        writeList(stream, props, props.length);
        writeList(stream, params, params.length);
        // All six stats are written, zeros included, since writeList's trimming is not used for
        // them.
        stream.writeByte((byte) stats.length);
        for (int i = 0; i < stats.length; i++) {
            stream.writeInt(stats[i]);
        }
        writeList(stream, attributes, attributes.length);
    }

    private static void writeList(DataStream stream, int[] values, int count) {
        // Trailing zeros are left out; reading leaves them zero.
        while (count > 0 && values[count - 1] == 0) {
            count--;
        }
        // A count fits in a byte because no list is longer than 12.
        stream.writeByte((byte) count);
        for (int i = 0; i < count; i++) {
            stream.writeInt(values[i]);
        }
    }

    private Actor load(ResourceReader reader, DataStream stream) {
        layer = next(reader, stream, 1);
        id = next(reader, stream, 2);
        x = next(reader, stream, 2);
        y = next(reader, stream, 2);
        facing[0] = (byte) next(reader, stream, 1);
        // The (byte) cast turns a stored 255 back into -1, "none".
        sheet = (byte) next(reader, stream, 1);
        animation = next(reader, stream, 1);
        state = next(reader, stream, 1);
        flags = next(reader, stream, 2);
        // n is read once, before the loop. A count larger than the array (10, 12, 6 or 10) throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0, n = next(reader, stream, 1); i < n; i++) {
            props[i] = next(reader, stream, 4);
        }
        for (int i = 0, n = next(reader, stream, 1); i < n; i++) {
            params[i] = next(reader, stream, 4);
        }
        for (int i = 0, n = next(reader, stream, 1); i < n; i++) {
            stats[i] = (short) next(reader, stream, 4);
        }
        for (int i = 0, n = next(reader, stream, 1); i < n; i++) {
            attributes[i] = next(reader, stream, 4);
        }
        return this;
    }

    /** The next unsigned byte, short or int, from whichever source is given. */
    private static int next(ResourceReader reader, DataStream stream, int size) {
        if (reader != null) {
            return size == 1 ? reader.read() : size == 2 ? reader.readShort() : reader.readInt32();
        }
        // The & 0xFF keeps a byte read from the stream in 0..255.
        return size == 1 ? stream.readByte() & 0xFF : size == 2 ? stream.readShort() : stream.readInt();
    }

    /** Whether the cell keeps this actor's state when it is left: all but the player and passers-by. */
    boolean isPersistent() {
        // type < 200 also leaves out the guiding light, kind 201.
        return type != 0 && type != 5 && type != 11 && type != 13 && type != 36 && type < 200;
    }

    boolean isScripted() {
        return isPersistent();
    }

    /** Marks the sheet this actor is drawn from as needed by the level, and for a unit the aim's ring. */
    void requestImages() {
        if (sheet >= 0) {
            // Only sheets that also carry 0x1000 are drawn or measured; see loadedSheet.
            GameController.sprites[sheet].flags |= 0x800;
        }
        if (type == 2) {
            GameController.sprites[51].flags |= 0x800;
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
        Actor player = GameController.player;
        // This is checked before the enabled test, so a hidden light can still be sent.
        if (type == 201 && GameController.isPlaying() && GameController.wasPressed(262144)
                && GameController.pathRoute != null) {
            // '#' sends the light along the route from the player.
            setPosition(player.x, player.y - 40);
            // The light keeps the same array as GameController.pathRoute.
            route = GameController.pathRoute;
            stage = 0;
            enabled = true;
        }
        if (!enabled) {
            return;
        }
        // Floaters and shots return early. They take no part in states, walks or frame stepping.
        if (type == 13 || type == 11) {
            // A floater rises, a shot flies; each is gone when its time is up.
            y += step;
            // fly runs before the countdown, so it divides by a timer of at least 1. With timer 8,
            // x 0 and a destination of 80, x moves 10; on the last tick it covers all that is
            // left.
            if (type == 11) {
                fly();
            }
            if (--timer <= 0) {
                if (type == 11) {
                    // The shot lands before it is removed, so its hit is still tested.
                    land();
                }
                GameController.removeEntity(this);
            }
            return;
        }
        // State 7, set by cast, lasts exactly one tick.
        if (state == 7) {
            // An action has ended.
            setState(0);
        }
        if (type == 0 && params[11] > 0) {
            // The player's boost counts down.
            params[11]--;
        }
        // The player is left out because its timer is the cast countdown, which cast itself
        // decrements.
        if (type != 0 && timer > 0 && --timer == 0) {
            // A timed state is over.
            setState(0);
        }
        if (type == 0 && GameController.isPlaying()) {
            if (state == 0) {
                walk();
                aim();
            } else if (state == 6) {
                cast();
            }
        } else if (type == 2 && state == 1) {
            // Carried by the player's tool: lifted params[2] and pushed params[3], params[4] (in
            // 1/64 px); let go, it falls at params[5], faster by params[9] a tick, and lands where
            // it was pushed.
            params[5] -= params[9];
            params[2] = Math.max(0, params[2] + params[5]);
            if (params[5] < 0 && params[2] == 0) {
                // A shift by 6 turns 1/64 px into px, so a push of 200 moves the unit 3 px.
                setPosition(x + (params[3] >> 6), y + (params[4] >> 6));
                params[3] = params[4] = 0;
                setState(0);
            }
        } else if (type == 2 && state == 0 && params[1] == 6 && sees(player)) {
            // Counted on every tick the watcher sees the player; isLocked tests for a count above
            // 0.
            GameController.alertCount++;
        } else if (type == 36) {
            // The steered shot flies on params[0], params[1] (1/64 px a tick) till something stops it.
            x += params[0] >> 6;
            y += params[1] >> 6;
            if (GameController.isBlocked(x, y)) {
                GameController.removeEntity(this);
            }
        } else if (type == 51 && status != 0) {
            GameController.alertCount++;
        } else if (type == 9 && behavior == 1 && parent != null) {
            // Follows a step behind its leader.
            int dx = parent.x - x;
            int dy = parent.y - y;
            // Squared distances avoid a square root: a leader more than 30 px away draws the
            // follower to a point 20 px behind the leader's facing.
            if (dx * dx + dy * dy > 30 * 30) {
                moveTo(parent.x - directionX[parent.facing[0]] * 20, parent.y - directionY[parent.facing[0]] * 20);
            }
        } else if (type == 201 && !moving) {
            // The light goes on to the route's next point, and is gone after the last.
            if (route == null || stage >= route.length) {
                enabled = false;
            } else {
                moveTo(route[stage + 1], route[stage] - 40);
                stage += 2;
            }
        }
        if (moving) {
            int dx = destination[0] - x;
            int dy = destination[1] - y;
            // Within speed on both axes the actor snaps to the destination, so it never overshoots
            // and turns back.
            if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
                setPosition(destination[0], destination[1]);
                halt();
            } else {
                setFacing(directionOf(dx, dy));
                // Moves speed px along the longer axis and proportionally along the other. With dx
                // 40, dy 10 and speed 4, x gains 4 and y gains 1, since integer division
                // truncates.
                x += dx * speed / Math.max(Math.abs(dx), Math.abs(dy));
                y += dy * speed / Math.max(Math.abs(dx), Math.abs(dy));
            }
        }
        Tile tile = loadedSheet();
        // Frames wrap at the animation's part count, and only while the sheet is loaded.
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
        // Opposite keys cancel out. The facing is the lowest-numbered held direction, so up with
        // right moves diagonally but faces up.
        for (int d = 0; d < 4; d++) {
            if ((keys & DIRECTION_MASKS[d]) != 0) {
                dx += directionX[d];
                dy += directionY[d];
                if (dir < 0) {
                    dir = d;
                }
            }
        }
        walking = false;
        if (dx == 0 && dy == 0) {
            touching = null;
            // Walking animations are 0..3 (the facing), standing ones are 4..7 and casting ones
            // 12..15. The comparison keeps setAnimation from resetting the frame on every tick.
            if (animation != 4 + facing[0]) {
                setAnimation(4 + facing[0]);
            }
            return;
        }
        walking = true;
        if (animation != dir) {
            setFacing(dir);
            setAnimation(dir);
        }
        // + binds tighter than <<, so the target is (x + dx * speed) << 6, in 1/64 px.
        int blocker = GameController.resolveMove(x << 6, y << 6, x + dx * speed << 6, y + dy * speed << 6);
        // The result is cut back to whole pixels.
        x = GameController.resultX >> 6;
        y = GameController.resultY >> 6;
        // Walking into an actor touches it once, however long the player pushes.
        Actor blocking = blocker >= 0 ? GameController.actors[blocker] : null;
        if (blocking != null && blocking != touching) {
            blocking.touch();
        }
        // Letting go of the keys clears touching, so the next push touches the same actor again.
        touching = blocking;
    }

    /**
     * The player targets the first target in front of it, unless a script gave it one to look at;
     * the HUD then names it and offers the spells that act on it.
     */
    private void aim() {
        Actor target = GameController.targetUnit;
        // A target given by a script stays while lookMode is not 0.
        if (lookMode != 0 && target != null) {
            return;
        }
        Actor found = null;
        // Probes 20, 40 and 60 px ahead, 10 px above the feet; the nearest hit wins.
        for (int d = 20; d <= 60 && found == null; d += 20) {
            if (GameController.hitTarget(x + directionX[facing[0]] * d, y - 10 + directionY[facing[0]] * d)) {
                found = GameController.actors[GameController.hitIndex];
            }
        }
        // found != aimed also catches a targetUnit that was changed elsewhere since the last aim.
        if (found != target || found != aimed) {
            if (target != null) {
                target.setHighlighted(false);
            }
            GameController.targetUnit = aimed = found;
            if (found == null) {
                GameController.setTarget(-1, 0);
            } else {
                found.setHighlighted(true);
                // This comes after targetUnit is set, because setDirty only acts on the current
                // target.
                found.setDirty(true);
            }
        }
    }

    /** The spells the player can cast on this target: those it knows, or a kind 12's quick slot. */
    private int spells() {
        if (type == 12) {
            int slot = GameController.gateFlags[GameController.clickCount];
            // A negative slot means the quick slot is empty: no spell.
            return slot < 0 ? 0 : 1 << slot;
        }
        // A spell is offered only if the target takes it and the player knows it (status).
        return props[3] & GameController.player.status;
    }

    /**
     * The player casts spell icon on its target: on a pickup it pulls it in; spells 11, 18 and 19
     * are the tools that steer a shot, hold a unit in the aim and carry it; any other flies as a
     * shot when the cast ends.
     */
    void applyAction(int icon) {
        Actor target = GameController.targetUnit;
        // Only an idle player starts a cast.
        if (target == null || state != 0) {
            return;
        }
        faceToward(target.x, target.y);
        setAnimation(12 + facing[0]);
        // For the player, params[2] holds the spell being cast, and params[4] and params[5] the
        // target's place. A unit of kind 2 uses the same slots for its carry.
        params[2] = target.type == 19 ? PULL : icon;
        params[4] = target.x;
        params[5] = target.y;
        GameController.setWeaponType(1 << icon);
        setState(6);
        // The player's timer is left to cast, since update's timed-state branch skips kind 0.
        timer = 8;
        if (params[2] == 18) {
            GameController.startAim();
        } else if (params[2] == 11) {
            GameController.startSteer();
        } else if (params[2] == 19 || params[2] == PULL) {
            GameController.resetPhase();
        }
    }

    private void cast() {
        // Tool spells hand every tick to GameController. Only other spells count down and end in
        // state 7, firing the shot when the count reaches 0.
        switch (params[2]) {
            case PULL:
                GameController.updateDrive();
                return;
            case 11:
                GameController.updateSteer();
                return;
            case 18:
                GameController.updateAim();
                return;
            case 19:
                GameController.updateTargetMotion();
                return;
            default:
                if (--timer == 0) {
                    GameController.castSelectedSpell();
                    setState(7);
                }
        }
    }

    /** Whether the player stands within props[6] px ahead of this watcher, in plain sight. */
    private boolean sees(Actor player) {
        int dx = player.x - x;
        int dy = player.y - y;
        // A positive dot product puts the player in the half-plane in front of the watcher. With
        // props[6] at 100, the range test is dx² + dy² < 10000. The && puts the map line test
        // last, so it runs only when the cheap tests pass.
        return dx * directionX[facing[0]] + dy * directionY[facing[0]] > 0 && dx * dx + dy * dy < props[6] * props[6]
                && !GameController.lineHitsMap(x, y, player.x, player.y, 1);
    }

    /**
     * A shot (kind 11) of spell shape from (fromX, fromY) at height fromH to (toX, toY) at toH; owner
     * 16000 is the player, whose spell it carries.
     */
    void launch(int shape, int fromX, int fromY, int fromH, int toX, int toY, int toH, int owner) {
        sheet = 11;
        setAnimation(shape);
        layer = 2;
        // The shot starts raised by fromH.
        setPosition(fromX, fromY - fromH);
        destination[0] = (short) toX;
        destination[1] = (short) toY;
        attributes[1] = toH;
        // Only the player's shots carry a spell; others carry -1.
        attributes[2] = owner == 16000 ? GameController.player.params[2] : -1;
        // A shot flies for exactly 8 ticks.
        timer = 8;
    }

    private void fly() {
        x += (destination[0] - x) / timer;
        // Subtracting attributes[1] makes the shot end toH px above the destination point.
        y += (destination[1] - attributes[1] - y) / timer;
    }

    /** Where the shot lands it hits the target it was aimed at, if the target is still there. */
    private void land() {
        // A target tied by attachProjectile takes precedence over the current one.
        Actor target = parent != null ? parent : GameController.targetUnit;
        int[] body;
        // The hit is tested at the destination, not where the shot was drawn, and the box edges
        // count as inside.
        if (target != null && (body = target.getBodyBounds()) != null && destination[0] >= body[0]
                && destination[0] <= body[2] && destination[1] >= body[1] && destination[1] <= body[3]) {
            GameController.buildMode++;
            // Only a script number above 0 is run.
            if (target.props[5] > 0) {
                GameController.triggerEvent(target.props[5], attributes[2]);
            }
        }
    }

    /** The player walked into this actor: a door or a trigger runs its script with its value. */
    private void touch() {
        if (type == 7) {
            GameController.triggerEvent(props[4], params[0]);
        }
    }

    void draw(Painter painter) {
        // A floater with text draws only its text, whether or not it is enabled.
        if (text != null) {
            Assets.setFont(GameController.backBuffer);
            Assets.drawText(text, x - GameController.cameraX, y - GameController.cameraY, 33);
            return;
        }
        Tile tile = loadedSheet();
        if (enabled && tile != null) {
            Tile.setRenderer(painter);
            // A unit the player's tool carries is drawn where it is pushed and lifted to.
            int lifted = type == 2 && state == 1 ? 1 : 0;
            // The subtraction binds before the shift, so a lift of 1280 with no push draws the
            // unit 20 px higher.
            tile.drawPart(animation, frame, x + (params[3] >> 6) * lifted - GameController.cameraX,
                    y + (params[4] - params[2] >> 6) * lifted - GameController.cameraY, transform);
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
        // A size given in the props takes precedence over the picture's.
        if (props[1] > 0 && props[2] > 0) {
            return GameController.setRect(box, x, y, props[1], props[2]);
        }
        if ((tile = loadedSheet()) == null) {
            return null;
        }
        int[] bounds = tile.renderToBuffer(tile.getPartElement(animation, frame), x, y, transform);
        // The picture's corner bounds are turned into a width and height for setRect.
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
        // - binds tighter than &, so this is (5 - (d >> 1)) & 3, which always lands in 0..3.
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
    void initIcon(int newX, int newY, int ticks, short textId) { setup(newX, newY, ticks, textId); }

    /** Makes a pickup something to target; the player flies. */
    void activate() {
        setActive(true);
        if (type == 19) {
            // 0x4000 is one of the bits of 0x4e000, so the pickup becomes a target.
            flags |= 0x4000;
        } else if (type == 0) {
            // This is the bit isFlying tests.
            flags |= 0x400;
        }
    }

    void addAbility(int ability) {
        // setStatus also keeps params[10] equal to the status.
        setStatus(status | ability);
        offerAgain();
    }

    /** The player's spells changed: the HUD offers again what can be cast on the target. */
    private static void offerAgain() {
        if (GameController.targetUnit != null) {
            GameController.targetUnit.setDirty(true);
        }
    }

    /** The shot flies at this target, and hits it where it lands. */
    void attachProjectile(Actor shot) {
        shot.parent = this;
    }

    /** Sets the flags of mask to those of value. */
    void configure(int value, int mask) {
        // For example, flags 0x0F with value 0x30 and mask 0x33 gives 0x0C | 0x30 = 0x3C.
        flags = flags & ~mask | value & mask;
    }

    /** In a duel, the marker under a target. */
    void drawEffect(Painter painter) {
        GameController.drawMarker(painter, x, y);
    }

    void follow(Actor leader) {
        parent = leader;
        behavior = 1;
    }

    /** A follower the player leads, which goes through doors with the player. */
    boolean followsPlayer() {
        return type == 9 && parent == GameController.player;
    }

    int[] getAltBounds() {
        return getBodyBounds();
    }

    /** The actor's name, props[0]. */
    Item getSlotId() {
        return Assets.getText(props[0], null);
    }

    /** Whether an alarm (kind 51) is raised. */
    static boolean isAlarmRaised() {
        // Every actors entry below spriteCount must be non-null.
        for (int i = 0; i < GameController.spriteCount; i++) {
            if (GameController.actors[i].type == 51 && GameController.actors[i].status != 0) {
                return true;
            }
        }
        return false;
    }

    /** Casting. */
    boolean isAttacking() {
        return state == 6;
    }

    /** Going up, in the play mode that leads into another. */
    boolean isClimbing() {
        return GameController.gameMode == 4;
    }

    /** Flying, as in play mode 3 (flag 0x400). */
    boolean isFlying() {
        return (flags & 0x400) != 0;
    }

    /** Walking, or going somewhere. */
    boolean isMoving() {
        return walking || moving;
    }

    /** Ties this actor to first and turns it to second. */
    void link(Actor first, Actor second) {
        parent = first;
        faceToward(second.x, second.y);
    }

    /** Stands for its facing again. */
    void refresh() {
        setAnimation(4 + facing[0]);
    }

    void removeAbility(int ability) {
        setStatus(status & ~ability);
        offerAgain();
    }

    /** Back on its feet, at full health. */
    void reset() {
        setState(0);
        stats[2] = 125;
    }

    /** The player's tool takes the unit up: lifted 20 px, pushed nowhere yet. */
    void resetMotion() {
        // 20 px in 1/64 px is 1280; the fall speed starts at 0.
        params[2] = 20 << 6;
        params[3] = params[4] = params[5] = 0;
        setActive(true);
        setState(1);
    }

    /** Lets go of a script's target to look at, and stops a walk. */
    void resetTracking(boolean target, boolean walk) {
        if (target) {
            lookMode = 0;
        }
        if (walk) {
            halt();
        }
    }

    /** 1 follows the leader, 2 walks to the destination. */
    void setBehavior(int newBehavior) {
        behavior = newBehavior;
        if (newBehavior == 2) {
            // Behaviour 2 walks to the destination already stored.
            moveTo(destination[0], destination[1]);
        }
    }

    void setCondition(int newState) {
        setState(newState);
    }

    /** The HUD offers again what can be cast on this target, as after the quick slots change. */
    void setDirty(boolean changed) {
        if (changed && GameController.targetUnit == this) {
            GameController.setTargetItem(getSlotId(), spells());
        }
    }

    /** The player's wand: the weapon type and its power. */
    void setEquipment(int weapon) {
        GameController.setWeaponType(weapon);
    }

    void setHighlighted(boolean on) {
        highlighted = on;
    }

    void setLevel(int newState) {
        setState(newState);
    }

    /** The player keeps the target a script gave it while look is not 0. */
    void setLookMode(int look) {
        lookMode = look;
    }

    void setStage(int newStage) {
        stage = newStage;
    }

    /** The status word: for the player, the abilities that params[10] holds too. */
    void setStatus(int newStatus) {
        status = newStatus;
        params[10] = newStatus;
    }

    void setStep(int newState) {
        setState(newState);
    }

    /** The actor's state ends after the given number of ticks. */
    void setTimer(int ticks) {
        timer = ticks;
    }

    void setUnitState(int newState) {
        setState(newState);
    }

    /** Makes this a floater over the actors: text id at x, y, for the given number of ticks. */
    void setup(int newX, int newY, int ticks, int textId) {
        setPosition(newX, newY);
        layer = 2;
        timer = ticks;
        // By default a floater rises 1 px a tick. A later setMotion changes this, and setup
        // overwrites any setMotion made before it.
        step = -1;
        text = Assets.getText(textId, null);
    }

    /** A floater moves dy times speed pixels a tick, and stays hold ticks longer. */
    void setMotion(int dy, int speed, int hold) {
        step = dy * speed;
        // Adds to the ticks that setup set, so it must come after setup.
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

    /** A watcher has seen the player this tick. */
    static boolean isLocked() {
        return GameController.alertCount > 0;
    }

    /** A boost from an item is running. */
    boolean isBoosted() {
        return params[11] > 0;
    }

    /** A pickup of item at x, y (homeX, homeY where it came from); amount -1 is one. */
    void spawn(short item, short newX, short newY, short homeX, short homeY, int amount) {
        attributes[0] = item;
        // Only a negative amount becomes 1; 0 stays 0.
        attributes[3] = amount < 0 ? 1 : amount;
        setPosition(newX, newY);
        destination[0] = homeX;
        destination[1] = homeY;
        sheet = 37;
    }

    /** A floater's text: a name, and the amount when there is more than one. */
    void setText(short textId, int kind, int amount) {
        text = Assets.getText(textId, null);
        if (amount > 1) {
            // With a null reuse, getText gives a new Item, so appending changes only this
            // floater's text.
            text.append(" x");
            text.append(amount);
        }
    }
}
