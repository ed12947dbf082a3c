package unnamed;

/**
 * A fixed palette of RGB colors.
 */
interface PaletteColors {
    /**
     * Order matters to indexed use: three grays, three greens, three reds.
     */
    int[] paletteColors = new int[]{0xCCCCCC, 0x8F8F8F, 0x5D5D5D, 0x96FF00, 0x8EFF3D, 0x5FFF00, 0xB90000, 0xDD0000, 0xFF1A1A};
}
