/*
 * One method per bubble UI part; each sets that part's visibility and look.
 */
package abbi.io.abbisdk;

public interface BubbleStyle {
	void applyContainer(BubbleContainer container);
	void applyText(BadgeView text);
	void applyFirstPanel(FirstPanel firstPanel);
	void applySecondPanel(ProgressTracker secondPanel);
	void applyThirdPanel(ThirdPanel thirdPanel);
}
