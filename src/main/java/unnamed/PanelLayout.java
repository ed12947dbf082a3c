/*
 * Panel offsets: screen height less 140 and screen width less 20.
 */
package unnamed;

public interface PanelLayout{
	int panelOffsetX  = Metrics.screenHeight - 140;
	
	int panelOffsetY  = Metrics.screenWidth - 20;
}
