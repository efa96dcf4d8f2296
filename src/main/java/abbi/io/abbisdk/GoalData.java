package abbi.io.abbisdk;

/**
 * A goal defined for the app on the server, as listed for the operator to simulate with.
 */
public class GoalData {
    private String id;
    private String name;
    private String type;
    private boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
