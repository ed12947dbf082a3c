/*
 * Holds the GameController in a static field, which ScreenHolder's constructor sets.
 */
package unnamed;

final public class GameHolder {
    public static GameController app;
    
	
}
