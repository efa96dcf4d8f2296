package abbi.io.abbisdk;

/**
 * Flags for ABBI.start: each selects a server environment or turns on a debug switch. The value
 * is the code ABBI.setFlag takes.
 */
public enum ABBIFlags {
    QA(0),
    STAGING(1111),
    DR(2222),
    HAPPY_MOMENT_DEBUG(9999),
    RESTART_SCREEN_TRACKING(8888),
    LOGS(1739),
    INSPECTOR_DEBUG(1578),
    SIMULATE(1234);

    private final int value;

    ABBIFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
