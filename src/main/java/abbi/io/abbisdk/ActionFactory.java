/*
 * Maps a step type to its strategy: 0, 1 and any unknown type check an element, 2 a popup, 3 a
 * gesture.
 */
package abbi.io.abbisdk;

public class ActionFactory {
    public static ActionStrategy forType (int type) {
        switch (type) {
            case 0:
            case 1:
                return new ElementAction();
            case 2:
                return new PopupAction();
            case 3:
                return new GestureAction();
            default:
                return new ElementAction();
        }
    }
}
