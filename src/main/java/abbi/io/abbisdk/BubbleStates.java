/*
 * Builds BubbleStyle objects, each an anonymous DefaultStyle subclass that sets which parts of the
 * floating bubble UI are visible and how they look. The caller passes each part to its own apply
 * method: the container, the text badge and the three panels. DefaultStyle's versions hide every
 * part, so an override that calls super first starts from a hidden bubble and turns on only what
 * it needs. Several factories read ViewUtils' minimized flag, the current promotion or the current
 * activity inside the apply methods. The same style object can therefore render differently on
 * each apply, while the factory arguments stay fixed once the style is created.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class BubbleStates {
	/**
	 * Longest label that applyText shows in the text and capture styles: a 60-character label is
	 * cut to its first 50 characters, and 50 or fewer pass unchanged.
	 */
	private static int MAX_TEXT_LENGTH = 50;

	/**
	 * Keeps every DefaultStyle default, so all parts end hidden and the main bubble is re-enabled.
	 */
	public static BubbleStyle createEmpty() {
		return new DefaultStyle();
	}

	/**
	 * stepEvent may be null; then the second and third panels keep the defaults from super and
	 * stay hidden.
	 */
	public static BubbleStyle createWithPromotion(final StepEditEvent stepEvent) {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);

				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(4);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.MAIN));

				final WMPromotionObject currentPromotion = PromotionController.getInstance().getCurrentPromotion();

				// && binds tighter than ||, so the secondary bubble shows when the current
				// promotion is a walkthrough or when a non-null stepEvent asks for it; either
				// alone is enough.
				if (currentPromotion != null && currentPromotion.isWalkthrough() ||
						stepEvent != null && stepEvent.showsSecondaryBubble()) {
					StateBubble secondaryBubble = container.getSecondaryBubbleView();
					secondaryBubble.setVisibility(View.VISIBLE);
					secondaryBubble.setState(3);
				}
			}

			@Override
			public void applySecondPanel(ProgressTracker secondPanel) {
				super.applySecondPanel(secondPanel);
				if (stepEvent != null) {
					secondPanel.setVisibility(View.VISIBLE);
					// Reset runs only when the event asks for it and before setData; otherwise the
					// new data is applied on top of what the tracker already holds.
					if (stepEvent.shouldResetProgress()) {
						secondPanel.reset();
					}
					secondPanel.setData(stepEvent);
				}
			}

			@Override
			public void applyThirdPanel(ThirdPanel thirdPanel) {
				super.applyThirdPanel(thirdPanel);
				if (stepEvent != null) {
					// A non-null event chooses between show and hide, and the panel gets its data
					// before show is called.
					if (stepEvent.shouldShowThirdPanel()) {
						thirdPanel.setData(stepEvent);
						thirdPanel.show();
					} else {
						thirdPanel.hide();
					}
				}
			}
		};
	}

	/**
	 * applyContainer and applyThirdPanel skip the defaults, so only the main bubble is forced
	 * visible while the rest of the container and the third panel keep what an earlier style set;
	 * the first panel and the text are still hidden by the defaults.
	 */
	public static BubbleStyle createAnimated(final boolean animated) {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				container.getMainBubbleView().setVisibility(View.VISIBLE);
			}

			@Override
			public void applySecondPanel(ProgressTracker secondPanel) {
				// true hands the change to toggleHidden, so the result depends on the panel's
				// current state; false always calls hide.
				if (animated) {
					secondPanel.toggleHidden();
				} else {
					secondPanel.hide();
				}
			}

			@Override
			public void applyThirdPanel(ThirdPanel thirdPanel) {}
		};
	}

	/**
	 * applyContainer does not call super, so only the parts set here change. text must be
	 * non-null, because applyText reads its length.
	 */
	public static BubbleStyle createWithText(final boolean enabled, final String text, final boolean inactive) {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				MainBubble mainBubble = container.getMainBubbleView();
				StateBubble secondaryBubble = container.getSecondaryBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				container.getEditWtBadge().setVisibility(View.GONE);
				container.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);

				// Minimized mode overrides enabled: the bubble always gets the capture colour, its
				// enabled flag is left untouched, and the secondary bubble is hidden.
				if (ViewUtils.isMinimized()) {
					mainBubble.setMainBubbleState(2);
					ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.CAPTURE));
					secondaryBubble.setVisibility(View.GONE);
				} else {
					mainBubble.setMainBubbleState(6);
					ViewUtils.setBackground(mainBubble, createBackground(enabled ? BubbleColors.CAPTURE : BubbleColors.DISABLED));
					mainBubble.setEnabled(enabled);
					secondaryBubble.setVisibility(View.VISIBLE);
					secondaryBubble.setState(2);
					// The new LayoutTransition animates later visibility changes inside the
					// container; styles that call DefaultStyle.applyContainer set it back to null.
					container.setLayoutTransition(new LayoutTransition());

				}
			}

			@Override
			public void applyFirstPanel(FirstPanel firstPanel) {
				if (ViewUtils.isMinimized()) {
					firstPanel.setVisibility(View.GONE);
				} else {
					firstPanel.setVisibility(View.VISIBLE);
					// A disabled style still shows the panel but calls disable on it.
					if (!enabled) {
						firstPanel.disable();
					}
				}
			}

			@Override
			public void applyText(BadgeView text1) {
				text1.setVisibility(View.VISIBLE);
				text1.setActive(!inactive);
				// substring(0, 50) keeps indices 0 to 49; because the check uses >, a label of
				// exactly 50 characters is not cut.
				final String shorterText = text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
				text1.setText(shorterText);
			}
		};
	}

	/**
	 * active picks between two main bubble states, and showBadge shows a bold "!" on a round
	 * badge.
	 */
	public static BubbleStyle createWithBadge(final boolean showBadge, final boolean active) {
		return new DefaultStyle() {

			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.MAIN));

				TextView editWtBadge = container.getEditWtBadge();
				if (active) {
					mainBubble.setMainBubbleState(1);
				} else {
					mainBubble.setMainBubbleState(8);
				}

				if (showBadge) {
					editWtBadge.setVisibility(View.VISIBLE);
					editWtBadge.setTextColor(Color.parseColor(BubbleColors.BADGE_TEXT));
					editWtBadge.setTypeface(null, Typeface.BOLD);
					editWtBadge.setText("!");

					GradientDrawable shape = new GradientDrawable();
					// A corner radius this large turns the short ends of the badge into
					// semicircles.
					shape.setCornerRadius(100);
					shape.setColor(Color.parseColor(BubbleColors.BADGE_BACKGROUND));

					// View.setBackground exists only from API 16, so on older devices the badge
					// keeps its previous background but still gets its text and colour.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						editWtBadge.setBackground(shape);
					}
				} else {
					editWtBadge.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * captureState goes to the precise-capture buttons as given; the values 8 and 10 also set the
	 * levels state and hide the first panel. applyContainer skips super, so only the parts named
	 * here change.
	 */
	public static BubbleStyle createWithCapture(final boolean enabled, final boolean showSecondary, final String text, final int captureState, final boolean inactive) {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				MainBubble mainBubble = container.getMainBubbleView();
				StateBubble secondaryBubble = container.getSecondaryBubbleView();

				mainBubble.setVisibility(View.VISIBLE);

				// Both branches use main state 3; minimized mode changes only the colour, the
				// enabled flag and which extras are visible.
				if (ViewUtils.isMinimized()) {
					mainBubble.setMainBubbleState(3);
					ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.CAPTURE));
					secondaryBubble.setVisibility(View.GONE);
					container.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
				} else {
					mainBubble.setMainBubbleState(3);
					mainBubble.setEnabled(enabled);
					ViewUtils.setBackground(mainBubble, createBackground(enabled ? BubbleColors.CAPTURE : BubbleColors.DISABLED));
					// showSecondary is read only when the bubble is not minimized.
					if (showSecondary) {
						secondaryBubble.setVisibility(View.VISIBLE);
						secondaryBubble.setState(2);
					} else {
						secondaryBubble.setVisibility(View.GONE);
					}
					container.setLayoutTransition(new LayoutTransition());

					container.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(captureState);
					if (captureState == 8 || captureState == 10) {
						container.getPreciseCaptureButtonsLayout()
								.setPreciseCaptureLevelsState(4);
					}
				}
			}

			@Override
			public void applyFirstPanel(FirstPanel firstPanel) {
				if (ViewUtils.isMinimized()) {
					firstPanel.setVisibility(View.GONE);
				} else if (captureState == 8 || captureState == 10) {
					firstPanel.setVisibility(View.GONE);
					firstPanel.disable();
				} else {
					firstPanel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void applyText(BadgeView text1) {
				text1.setActive(!inactive);
				text1.setVisibility(View.VISIBLE);
				// Same 50-character cut as in createWithText; a null text throws here.
				final String shorterText = text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
				text1.setText(shorterText);
			}
		};
	}

	/**
	 * super hides the second panel and reset then runs on it, whatever state it had before.
	 */
	public static BubbleStyle createHighlighted() {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(0);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.HIGHLIGHT));
			}

			@Override
			public void applySecondPanel(ProgressTracker secondPanel) {
				super.applySecondPanel(secondPanel);
				secondPanel.reset();
			}
		};
	}

	/**
	 * stepEvent may be null, which leaves both panels hidden by super. The badge logic reads the
	 * current activity and promotion each time applyContainer runs.
	 */
	public static BubbleStyle createPromotionBadge(final StepEditEvent stepEvent) {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(7);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.PROMOTION));

				Activity activity = AppInspector.getInstance().getCurrentActivity();
				final TextView editWtBadge = container.getEditWtBadge();

				// Inside WMPromotionsActivity the badge is hidden and the method returns, so the
				// walkthrough secondary bubble and the step count are skipped.
				if (activity instanceof WMPromotionsActivity) {
					editWtBadge.setVisibility(View.GONE);
					return;
				}

				final WMPromotionObject currentPromotion = PromotionController.getInstance().getCurrentPromotion();

				if (currentPromotion != null && currentPromotion.isWalkthrough()) {
					StateBubble secondaryBubble = container.getSecondaryBubbleView();
					secondaryBubble.setVisibility(View.VISIBLE);
					secondaryBubble.setState(4);

					// The cast relies on every walkthrough promotion being a WalkthroughPromotion;
					// any other type throws ClassCastException here.
					final int count = ((WalkthroughPromotion) currentPromotion).getStepCount();

					// A count of 0 or less leaves the badge hidden, as super set it.
					if (count > 0) {
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(100);
						shape.setColor(Color.WHITE);

						editWtBadge.setTextColor(Color.parseColor(BubbleColors.PROMOTION));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							editWtBadge.setBackground(shape);
						}

						editWtBadge.setVisibility(View.VISIBLE);

						// The text is set in a later main-thread message, not during this call;
						// count is final so that the Runnable can read it.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								editWtBadge.setText(String.valueOf(count));
							}
						});
					}
				}
			}

			@Override
			public void applySecondPanel(ProgressTracker secondPanel) {
				super.applySecondPanel(secondPanel);
				// Unlike createWithPromotion, this never resets the tracker before setData.
				if (stepEvent != null) {
					secondPanel.setVisibility(View.VISIBLE);
					secondPanel.setData(stepEvent);
				}
			}

			@Override
			public void applyThirdPanel(ThirdPanel thirdPanel) {
				super.applyThirdPanel(thirdPanel);
				if (stepEvent != null) {
					if (stepEvent.shouldShowThirdPanel()) {
						thirdPanel.setData(stepEvent);
						thirdPanel.show();
					} else {
						thirdPanel.hide();
					}
				}
			}
		};
	}

	/**
	 * applySecondPanel is empty, so the second panel keeps its earlier visibility instead of being
	 * hidden. No background is set, so the main bubble keeps its previous one.
	 */
	public static BubbleStyle createMainOnly() {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(1);
			}

			@Override
			public void applySecondPanel(ProgressTracker secondPanel) {}
		};
	}

	/**
	 * applySecondPanel is empty here too, so the second panel is left as an earlier style set it.
	 */
	public static BubbleStyle createPlain() {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(6);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.HIGHLIGHT));
			}

			@Override
			public void applySecondPanel(ProgressTracker secondPanel) {}
		};
	}

	/**
	 * applySecondPanel is not overridden, so the default hides the second panel.
	 */
	public static BubbleStyle createMinimal() {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(6);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.PROMOTION));
			}
		};
	}

	/**
	 * The override only calls super, so the second panel is hidden exactly as in DefaultStyle.
	 */
	public static BubbleStyle createSecondaryShown() {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(1);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.MAIN));
			}

			@Override
			public void applySecondPanel(ProgressTracker secondPanel) {
				super.applySecondPanel(secondPanel);
			}
		};
	}

	/**
	 * Every panel and the text keep the hiding defaults; only the main bubble state and colour
	 * differ.
	 */
	public static BubbleStyle createCompact() {
		return new DefaultStyle() {
			@Override
			public void applyContainer(BubbleContainer container) {
				super.applyContainer(container);
				MainBubble mainBubble = container.getMainBubbleView();
				mainBubble.setVisibility(View.VISIBLE);
				mainBubble.setMainBubbleState(5);
				ViewUtils.setBackground(mainBubble, createBackground(BubbleColors.MAIN));
			}
		};
	}

	/**
	 * The private constructor means only code inside BubbleStates can create one, as the anonymous
	 * subclasses in the factories do.
	 */
	static class DefaultStyle implements BubbleStyle {
		private DefaultStyle() {}

		/**
		 * Makes an oval filled with the given colour string; Color.parseColor throws
		 * IllegalArgumentException for a string it cannot parse.
		 */
		protected GradientDrawable createBackground(String color) {
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			d.setColor(Color.parseColor(color));
			return d;
		}

		@Override
		public void applyContainer(BubbleContainer container) {
			container.getMainBubbleView().setVisibility(View.GONE);
			container.getMainBubbleView().setEnabled(true);
			container.getSecondaryBubbleView().setVisibility(View.GONE);
			container.getEditWtBadge().setVisibility(View.GONE);
			container.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
			container.setLayoutTransition(null);
		}

		@Override
		public void applyFirstPanel(FirstPanel firstPanel) {
			firstPanel.setVisibility(View.GONE);
		}

		@Override
		public void applySecondPanel(ProgressTracker secondPanel) {
			secondPanel.setVisibility(View.GONE);
		}

		@Override
		public void applyText(BadgeView text) {
			text.setVisibility(View.GONE);
		}

		@Override
		public void applyThirdPanel(ThirdPanel thirdPanel) {
			thirdPanel.setVisibility(View.GONE);
		}
	}
}
