package abbi.io.abbisdk;

/**
 * A CTA widget that a survey can switch on and off until its questions are answered.
 */
public interface EnableableWidget {

    void setIsEnabled(boolean enabled);
}
