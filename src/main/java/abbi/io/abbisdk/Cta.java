package abbi.io.abbisdk;

/**
 * A clickable call-to-action with an action string and a numeric id.
 */
public interface Cta {

    String getCta();

    long getCtaId();

    /**
     * Receives survey choice and answer events as well as CTA clicks.
     */
    public interface CtaListener {
        void onChoiceSelected(int questionId, Integer answerId, int type);

        void onChoiceDeselected(int questionId, Integer answerId, int type);

        void onSurveyAnswered(long questionId, String answerId, long answerType);

        void onCtaClicked(Cta cta);
    }
}
