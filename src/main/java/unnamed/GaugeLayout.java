/*
 * Gauge position at roughly a quarter of the area's width and a sixth of its height.
 */
package unnamed;

interface GaugeLayout {
    int gaugeX = (Metrics.gaugeAreaWidth / 2) - (Metrics.gaugeAreaWidth / 4);
    
    int gaugeY = (Metrics.gaugeAreaHeight / 2) - (Metrics.gaugeAreaHeight / 3);
}
