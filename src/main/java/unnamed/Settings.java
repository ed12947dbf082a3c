/*
 * A general container of tables and flags whose constructor type chooses what happens. Type 4 maps
 * five action codes to 5 or 6 on the current scene, and type 5 builds and discards a Settings(2).
 * Any type outside 1 to 6 creates a VibrationSettings in dataRef, while types 1, 2, 3 and 6 set
 * nothing.
 */
package unnamed;

public final class Settings {
    public VibrationSettings dataRef;
    public Object owner;
    public byte[] bytes;
    public short[] shorts;
    public short[] sortedKeys;
    public short[] values;
    public byte[] flags;
    public int[] offsets;
    public int size;
    public Object extra;

    public Settings() {
    }

    public Settings(
        int initType) {
        switch(initType) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
                // Needs CanvasDrawer.context.scene set beforehand, which the KeyMap constructor
                // does.
                CanvasDrawer.setKeyMapping(7, 5, CanvasDrawer.context.scene);
                CanvasDrawer.setKeyMapping(13, 5, CanvasDrawer.context.scene);
                CanvasDrawer.setKeyMapping(9, 6, CanvasDrawer.context.scene);
                CanvasDrawer.setKeyMapping(10, 6, CanvasDrawer.context.scene);
                CanvasDrawer.setKeyMapping(14, 6, CanvasDrawer.context.scene);
                break;
            case 5:
                new Settings(2);
                break;
            case 6:
                break;
            default:
                this.dataRef = new VibrationSettings();
        }

    }
}
