package abbi.io.abbisdk;

/**
 * A survey question widget. It is built for a FormComponent, reports its answers to a
 * SurveyListener, and is identified by the question's CTA id.
 */
public interface SurveyQuestion {

    void setWidget(FormComponent widget);

    void setListener(SurveyListener listener);

    long getCtaId();

    /**
     * The question kind as reported with the answer, e.g. "text", "checkbox", "radio" or "rate".
     */
    String getType();

    boolean isAnswered();

    String getValue();

    /**
     * Prefills the answer.
     */
    void setValue(String value);
}
