package abbi.io.abbisdk;

/**
 * One entry of a user path: a view or action name and the time recorded for it.
 */
public class PathEntry {

    private final String name;
    private int duration;

    public PathEntry(String name, int duration) {
        this.name = name;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
