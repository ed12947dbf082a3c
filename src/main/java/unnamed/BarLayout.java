/*
 * Holds one layout constant, Layout.baseOffset integer-divided by 25.
 */
package unnamed;

interface BarLayout {
    int barWidth = Layout.baseOffset / 25;
}
