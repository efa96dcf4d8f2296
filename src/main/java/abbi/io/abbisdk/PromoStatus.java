package abbi.io.abbisdk;

import java.io.Serializable;

/**
 * Last CTA status of one campaign, and for "abbi://maybe" the time to remind again. Stored by
 * PreferencesManager inside a Java-serialized map, so the fields must stay compatible.
 */
public class PromoStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private String status;
    private Long reminderTime;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(Long reminderTime) {
        this.reminderTime = reminderTime;
    }

    @Override
    public String toString() {
        return "PromoStatus{status=" + status + ", reminderTime=" + reminderTime + "}";
    }
}
