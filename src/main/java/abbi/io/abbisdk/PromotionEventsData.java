package abbi.io.abbisdk;

/**
 * The analytics context of one campaign or walkthrough step: how it was started (trigger, source
 * campaign, link kind, sequence of linked hops) and, for steps, why and how often it was played.
 * All of it is runtime state; only the API trigger key comes from the campaign JSON.
 */
public class PromotionEventsData {

    private final String triggerApiId;
    private PromotionLinks.PromotionTrigger trigger;
    private PromotionLinks.LinkType linkType;
    private long sourcePromotionId;
    private String sourcePromotionType = "";
    private int sequenceId;
    private PromotionLinks.StepEventType stepEventType = PromotionLinks.StepEventType.DEFAULT;
    private int playCount;
    private boolean paused;
    private boolean visible;
    private boolean readOnly;

    /**
     * @param triggerApiId the key under which the app can start the campaign through the trigger
     *                     API, "" when it has none
     */
    public PromotionEventsData(String triggerApiId) {
        this.triggerApiId = triggerApiId;
    }

    /**
     * A read-only campaign is previewed but not edited in power mode.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getTriggerApiId() {
        return triggerApiId;
    }

    public PromotionLinks.PromotionTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(PromotionLinks.PromotionTrigger trigger) {
        this.trigger = trigger;
    }

    public void setLinkType(PromotionLinks.LinkType linkType) {
        this.linkType = linkType;
    }

    /**
     * A campaign loaded as the target of a link, or started from another campaign.
     */
    public boolean isLinked() {
        return linkType != null || sourcePromotionId > 0;
    }

    /**
     * Started by the app through the trigger API.
     */
    public boolean isTriggered() {
        return trigger == PromotionLinks.PromotionTrigger.TRIGGER_API;
    }

    /**
     * Everything the user or the app asked for explicitly, that is any trigger except the
     * scheduled static and happy-moment ones.
     */
    public boolean isForceStart() {
        return trigger != null
                && trigger != PromotionLinks.PromotionTrigger.STATIC
                && trigger != PromotionLinks.PromotionTrigger.HAPPY_MOMENT;
    }

    public long getSourcePromotionId() {
        return sourcePromotionId;
    }

    public void setSourcePromotionId(long sourcePromotionId) {
        this.sourcePromotionId = sourcePromotionId;
    }

    public String getSourcePromotionType() {
        return sourcePromotionType;
    }

    public void setSourcePromotionType(String sourcePromotionType) {
        this.sourcePromotionType = sourcePromotionType;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public void setStepEventType(PromotionLinks.StepEventType stepEventType) {
        this.stepEventType = stepEventType;
    }

    /**
     * Why the step was played, reported as play_reason.
     */
    public PromotionLinks.StepEventType getPlayReason() {
        return stepEventType;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    /**
     * A step paused while showing (its fragment went to the background) is left as skipped.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isSkippable() {
        return paused;
    }

    /**
     * A step whose target was seen on screen by the user; a click on it then counts as performed
     * by the user.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isUserPerformed() {
        return visible;
    }
}
