package abbi.io.abbisdk;

/**
 * The power-mode state that the operator bubble's taps go to: a tap on the main bubble asks for
 * the state's menu, a tap on the secondary bubble for the current step's details.
 */
public interface ScreenController {
    void onMenuRequested();

    void onStepInfoRequested();
}
