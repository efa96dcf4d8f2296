/*
 * A tooltip step that runs a survey. Each attached question reports its answered state and each
 * attached CTA widget is held weakly, and widgets are enabled only while every recorded question
 * is answered. Answers are collected under keys built from the promotion id, the question's CTA id
 * and the question type. A submit CTA outside edit mode sends them as user attributes before
 * normal CTA handling. For text inputs the view registers with FocusManager and moves up while the
 * keyboard would cover the focused field.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyPromotionView extends TooltipStepView implements SurveyListener, FocusManager.FocusObserver {
    private Map<Long, Boolean> answeredStates;
    private HashMap<String, Object> surveyAnswers = null;
    private int keyboardShift = 0;
    protected List<WeakReference<EnableableWidget>> ctaWidgets;

    /**
     * Depth-first search that returns the first focused EditText and stops scanning once one is
     * found.
     */
    private static EditText findFocusedEditText(ViewGroup root) {
        EditText focusedView = null;
        try {
            for (int i = 0; i < root.getChildCount() && focusedView == null; i++) {
                View v = root.getChildAt(i);
                if (v instanceof EditText && v.isFocused())
                    focusedView = (EditText) v;
                else if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)
                    focusedView = findFocusedEditText((ViewGroup) v);
            }
        } catch (Exception e) {
            Logger.debug("failed to getEditTextView" + e.getMessage());
        }
        return focusedView;
    }

    @Override
    public void onCtaClicked(Cta cta) {
        if (cta.getCta().startsWith("abbi://submit") && !EditModeManager.getInstance().isEditMode() && surveyAnswers != null && !surveyAnswers.isEmpty()) {
            ABBI.setUserAttributes(surveyAnswers);
        }
        super.onCtaClicked(cta);
    }

    private void saveSurveyAnswer(long ctaId, String answer, String questionType) {
        if (surveyAnswers == null) {
            surveyAnswers = new HashMap<>();
        }
        // For promotion 12, CTA 34 and type "rating", the key is "survey_12_34_rating"; answering
        // the same question again overwrites its entry.
        String key = String.format("survey_%d_%d_%s", promotion.getPromotionId(), ctaId, questionType);
        surveyAnswers.put(key, answer);
    }

    @Override
    public void onWidgetAttached(EnableableWidget widget) {
        if (ctaWidgets == null) {
            ctaWidgets = new ArrayList<>();
        }
        ctaWidgets.add(new WeakReference<>(widget));
        // Attach order doesn't matter: a widget added before any question is enabled here, then
        // disabled when an unanswered question attaches.
        setWidgetsEnabled(areAllQuestionsAnswered());
    }

    private void setWidgetsEnabled(boolean enabled) {
        if (ctaWidgets != null) {
            for (WeakReference<EnableableWidget> reference : ctaWidgets) {
                if (reference.get() != null) {
                    reference.get().setIsEnabled(enabled);
                }
            }
        }
    }

    @Override
    public void onQuestionAttached(final SurveyQuestion question) {
        question.setListener(this);
        if (answeredStates == null) {
            answeredStates = new HashMap<>();
        }
        answeredStates.put(question.getCtaId(), question.isAnswered());
        if (!question.isAnswered()) {
            setWidgetsEnabled(false);
        }

        if (question instanceof EditText) {
            WeakReference<Activity> activityWeakReference = new WeakReference<>(AppInspector.getInstance().getCurrentActivity());
            FocusManager.register(activityWeakReference, this);
        }
    }

    @Override
    public void onQuestionAnswered(SurveyQuestion question) {
        saveSurveyAnswer(question.getCtaId(), question.getValue(), question.getType());
        if (answeredStates != null) {
            answeredStates.put(question.getCtaId(), question.isAnswered());
            setWidgetsEnabled(areAllQuestionsAnswered());
        }
    }

    /**
     * With no questions recorded this returns true, so widgets are enabled.
     */
    private boolean areAllQuestionsAnswered() {
        if (answeredStates != null) {
            for (Long key : answeredStates.keySet()) {
                if (!answeredStates.get(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Moves the view up while the keyboard covers the focused input, and back down when it hides
    @Override
    public void onVisibilityChanged(boolean visible) {
        try {
            if (visible) {
                Rect R = new Rect();
                EditText focusedEditText = findFocusedEditText((ViewGroup) promotionView);
                if (focusedEditText != null) {
                    focusedEditText.getGlobalVisibleRect(R);
                    // Example: a screen height of 2000 and a keyboard of 800 leave 1200 visible. A
                    // field ending at 1350 sets keyboardShift to 150 and moves the view up 150
                    // over 200 ms.
                    if (R.bottom > ViewUtils.getScreenSize().y - FocusManager.getKeyboardHeight()) {
                        keyboardShift = R.bottom - (ViewUtils.getScreenSize().y - FocusManager.getKeyboardHeight());
                        promotionView.animate().y(promotionView.getY() - keyboardShift).setDuration(200).start();
                    }
                }
            } else {
                // Moves the view back down by the stored shift and resets it, so a hide without an
                // earlier shift moves nothing.
                promotionView.animate().y(promotionView.getY() + keyboardShift).setDuration(200).start();
                keyboardShift = 0;
            }
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
    }

}
