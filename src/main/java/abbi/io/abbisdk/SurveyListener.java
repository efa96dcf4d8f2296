/*
 * Adds callbacks for survey widgets, attached questions and answers to the CTA listener.
 */
package abbi.io.abbisdk;

public interface SurveyListener extends Cta.CtaListener {

    void onWidgetAttached(EnableableWidget widget);

    void onQuestionAttached(SurveyQuestion question);

    void onQuestionAnswered(SurveyQuestion question);
}
