package abbi.io.abbisdk;

/**
 * A clickable call-to-action with an action string and a numeric id.
 */
public interface Cta {

    String getCta();

    long getCtaId();

    /**
     * Receives carousel slide events and survey answers as well as CTA clicks.
     */
    public interface CtaListener {
        void onSlideChanged(int slide, Integer previousSlide, int playCount);

        void onSlideImpression(int slide, Integer previousSlide, int playCount);

        void onSurveyAnswered(long questionId, String answerId, long answerType);

        void onCtaClicked(Cta cta);
    }
}
