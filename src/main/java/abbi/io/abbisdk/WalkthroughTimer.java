package abbi.io.abbisdk;

/**
 * The controller's switch on the decision loop that HappyMomentManager ticks: stop() holds the
 * ticks (for example during a safe-start transition) until start() is called again. It runs from
 * when it is built.
 */
public class WalkthroughTimer {

    public WalkthroughTimer() {
        start();
    }

    public void start() {
        HappyMomentManager.getInstance().holdTicks(false);
    }

    public void stop() {
        HappyMomentManager.getInstance().holdTicks(true);
    }
}
