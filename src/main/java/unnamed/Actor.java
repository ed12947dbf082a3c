package unnamed;

/**
 * A thing in a level: the player, the other characters, doors, items, effects.
 */
final class Actor {
    static int[] DIRECTION_MASKS;
    int action;
    int anim;
    int animation;
    int[] args;
    int[] attribs;
    int[] attributes;
    int[] coords;
    short[] destination;
    static int[] dirX;
    static int[] dirY;
    static int[] directionFlags;
    static int[] directionX;
    static int[] directionY;
    byte[] facing;
    int flags;
    int frame;
    static int globalCounter;
    int id;
    int kind;
    int layer;
    int mode;
    int[] params;
    Actor parent;
    int posX;
    int posY;
    int[] props;
    short[] route;
    int saveSlot;
    int serial;
    int sheet;
    int sheetIndex;
    int spriteSet;
    int stage;
    int state;
    static int[][] stateFlags;
    short[] stats;
    int status;
    int[] statusWords;
    int transform;
    int type;
    int[] vars;
    int x;
    int y;

    Actor(int kind) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void activate() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void addAbility(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void applyAction(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void applyState(DataStream a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void attachProjectile(Actor a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void configure(int a, int b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void draw(Painter a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void drawEffect(Painter a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void drawHighlight(Painter a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void follow(Actor a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean followsPlayer() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    int[] getAltBounds() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    int[] getBodyBounds() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    int[] getBounds() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    Item getSlotId() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void halt() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void init() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void init(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void initIcon(int a, int b, int c, short d) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isActive() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    static boolean isAlarmRaised() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isAttacking() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isBlocked() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isBoosted() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isBusy() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isClimbing() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isDone() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isFlying() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    static boolean isLocked() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isMoving() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isPersistent() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean isScripted() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void link(Actor a, Actor b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void moveTo(int a, int b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void place(int a, int b, int c) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    Actor read(DataStream a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    Actor read(ResourceReader a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void refresh() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void removeAbility(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void requestImages() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void reset() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void resetMotion() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void resetTracking(boolean a, boolean b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setAction(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setActive(boolean a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setAnimation(byte a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setAnimation(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setBehavior(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setCondition(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setDirection(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setDirty(boolean a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setEnabled(boolean a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setEquipment(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setFacing(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setFrame(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setHighlighted(boolean a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setLevel(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setLookMode(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setMotion(int a, int b, int c) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setPosition(int a, int b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setPosition(int a, int b, int c) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setSpeed(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setStage(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setState(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setStatus(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setStep(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setTimer(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setUnitState(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setup(int a, int b, int c, int d) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void spawn(short a, short b, short c, short d, short e, int f) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void update() {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void writeTo(DataStream a) {
        throw new IllegalStateException("NOT DONE [play]");
    }
    void setAngle(int a) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void faceTowards(int a, int b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void moveAndFace(int a, int b, int c) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void setText(short a, int b, int c) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    boolean faceToward(int a, int b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void launch(int a, int b, int c, int d, int e, int f, int g, int h) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    void place(int a, int b, int c, int d) {
        throw new IllegalStateException("NOT DONE [play]");
    }

    static int directionOf(int a, int b) {
        throw new IllegalStateException("NOT DONE [play]");
    }

}
