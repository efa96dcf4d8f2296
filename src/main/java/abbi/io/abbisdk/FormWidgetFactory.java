/*
 * Builds the input widget for one survey question from a FormComponent: a text input, checkbox
 * group, radio group or rating widget, chosen by sub-type. Each branch applies background and
 * layout first, then its own content, and finally the mandatory flag and CTA id. After the switch
 * every built widget is handled as a SurveyQuestion. The component is attached, a stored value is
 * restored, and a SurveyListener is told the question is attached. A missing or unknown sub-type,
 * or an exception inside a branch, returns null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class FormWidgetFactory {

    /**
     * The RestrictedApi suppression covers the setSupportButtonTintList calls on the AppCompat
     * checkbox and radio buttons.
     */
    @SuppressLint("RestrictedApi")
    public static View createFormWidget(Context context, final WMPromotionObject promotionObject, ComponentField componentField, RelativeLayout.LayoutParams wrapper,
                              Cta.CtaListener listener) {
        View view = null;

        // This cast sits outside the try. A component that is not a FormComponent throws
        // ClassCastException to the caller instead of returning null.
        FormComponent widget = (FormComponent) componentField;
        try {
            ElementStyle style = ViewStyleParser.parseViewStyle(widget.getStyle());
            // A null sub-type becomes "", matches no case, and leaves the view null.
            String widgetType = widget.getSubType() != null ? widget.getSubType() : "";
            switch (widgetType) {
                case "text":
                    TextInput textInput = new TextInput(context);
                    ElementViewBuilder.applyBackgroundAndLayout(textInput, wrapper, style);
                    ElementViewBuilder.applyTextElement(context, textInput, widget, style,
                            promotionObject, wrapper, false, listener);

                    textInput.setEnabled(true);
                    textInput.setCtaId(widget.getCtaId());

                    // An empty hint leaves the input's existing hint untouched rather than
                    // clearing it.
                    if (!TextUtils.isEmpty(widget.getHint()))
                        textInput.setHint(widget.getHint());
                    // The placeholder color is used as the hint color. Color.parseColor throws on an
                    // invalid string, and the whole widget then becomes null.
                    if (!TextUtils.isEmpty(style.getPlaceholderColor()))
                        textInput.setHintTextColor(Color.parseColor(style.getPlaceholderColor()));

                    textInput.setMandatory(widget.isMandatory());

                    view = textInput;
                    break;
                case "checkbox":
                    CheckboxGroup checkboxGroupWidget = new CheckboxGroup(context);
                    checkboxGroupWidget.setOrientation(LinearLayout.VERTICAL);
                    ElementViewBuilder.applyBackgroundAndLayout(checkboxGroupWidget, wrapper, style);
                    // A null children list throws and makes the whole widget null. Each child must
                    // build into an AppCompatCheckBox, or the cast fails the same way.
                    for (ComponentField child : widget.getChildren()) {
                        AppCompatCheckBox checkboxView = (AppCompatCheckBox) ElementViewBuilder.createElementView(context, promotionObject,
                                child, (RelativeLayout.LayoutParams) checkboxGroupWidget.getLayoutParams(), false, listener);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) checkboxView.getLayoutParams();
                        // Margins are zeroed so the boxes stack flush inside the vertical group.
                        params.setMargins(0, 0, 0, 0);
                        checkboxView.setLayoutParams(params);
                        checkboxView.setEnabled(true);
                        // Only "rtl" mirrors each box; a null direction throws and drops the whole
                        // widget.
                        if (promotionObject.getDirection().equals("rtl")) {
                            ViewCompat.setLayoutDirection(checkboxView, ViewCompat.LAYOUT_DIRECTION_RTL);
                        }
                        SwitchStyle switchStyle = style.getSwitchStyle();
                        if (switchStyle != null) {
                            // Missing colors fall back to blue when checked and white when
                            // unchecked. An unparseable color string throws from Color.parseColor
                            // and aborts the widget.
                            int onColor = !TextUtils.isEmpty(switchStyle.getOnColor()) ?
                                    Color.parseColor(switchStyle.getOnColor()) : Color.BLUE;

                            int offColor = !TextUtils.isEmpty(switchStyle.getOffColor()) ?
                                    Color.parseColor(switchStyle.getOffColor()) : Color.WHITE;

                            // ColorStateList picks the first entry whose states match. The
                            // negative attribute means "not checked", so the first row covers
                            // unchecked and the second covers checked. For example, with on
                            // "#00FF00" and no off color, an unchecked box tints white and a
                            // checked one tints green.
                            checkboxView.setSupportButtonTintList(new ColorStateList(
                                    new int[][]{
                                            new int[]{-android.R.attr.state_checked},
                                            new int[]{android.R.attr.state_checked},
                                    },
                                    new int[]{
                                            offColor,
                                            onColor
                                    }
                            ));
                        }
                        // Checkboxes go in through CheckboxGroup.addCheckbox, while the radio
                        // branch below uses plain addView.
                        checkboxGroupWidget.addCheckbox(checkboxView);
                    }

                    checkboxGroupWidget.setMandatory(widget.isMandatory());
                    checkboxGroupWidget.setCtaId(widget.getCtaId());

                    view = checkboxGroupWidget;

                    break;
                case "radio":
                    RadioGroupWidget groupWidget = new RadioGroupWidget(context);
                    groupWidget.setOrientation(RadioGroup.VERTICAL);
                    ElementViewBuilder.applyBackgroundAndLayout(groupWidget, wrapper, style);
                    // Mirrors the checkbox branch: each child must build into an
                    // AppCompatRadioButton, and it gets zero margins, RTL handling and the same
                    // tint rules.
                    for (ComponentField child : widget.getChildren()) {
                        AppCompatRadioButton child1 = (AppCompatRadioButton) ElementViewBuilder.createElementView(context, promotionObject,
                                child, (RelativeLayout.LayoutParams) groupWidget.getLayoutParams(), false, listener);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child1.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);

                        child1.setLayoutParams(params);
                        child1.setEnabled(true);

                        if (promotionObject.getDirection().equals("rtl")) {
                            ViewCompat.setLayoutDirection(child1, ViewCompat.LAYOUT_DIRECTION_RTL);
                        }
                        SwitchStyle switchStyle = style.getSwitchStyle();
                        if (switchStyle != null) {
                            int onColor = !TextUtils.isEmpty(switchStyle.getOnColor()) ?
                                    Color.parseColor(switchStyle.getOnColor()) : Color.BLUE;

                            int offColor = !TextUtils.isEmpty(switchStyle.getOffColor()) ?
                                    Color.parseColor(switchStyle.getOffColor()) : Color.WHITE;

                            child1.setSupportButtonTintList(new ColorStateList(
                                    new int[][]{
                                            new int[]{-android.R.attr.state_checked},
                                            new int[]{android.R.attr.state_checked},
                                    },
                                    new int[]{
                                            offColor,
                                            onColor
                                    }
                            ));
                        }
                        // Adding the buttons directly to the RadioGroup subclass lets RadioGroup
                        // keep only one of them checked at a time.
                        groupWidget.addView(child1);
                    }

                    groupWidget.setMandatory(widget.isMandatory());
                    groupWidget.setCtaId(widget.getCtaId());

                    view = groupWidget;

                    break;
                case "rate":
                    RateWidget rateWidget = new RateWidget(context);
                    ElementViewBuilder.applyBackgroundAndLayout(rateWidget, wrapper, style);
                    // getWidth and getHeight hold the WIDTH and HEIGHT values as
                    // ViewStyleParser fills them. The current layout width and height are passed
                    // alongside.
                    rateWidget.configure(widget.getTitle(), widget.getMaxValue(), widget.getMinValue(),
                            ContentParser.parseDimension("width", style.getWidth(), rateWidget.getLayoutParams().width),
                            ContentParser.parseDimension("height", style.getHeight(), rateWidget.getLayoutParams().height),
                            style);


                    // The rating widget carries no children; its range and title come straight
                    // from the component.
                    rateWidget.setMandatory(widget.isMandatory());
                    rateWidget.setCtaId(widget.getCtaId());

                    view = rateWidget;
                    break;
            }

            if (view != null) {
                // All four widget types must implement SurveyQuestion, or this cast throws.
                SurveyQuestion widgetView = (SurveyQuestion) view;
                // The component is attached before any saved value is applied. An empty value is
                // skipped, so the widget keeps its initial state.
                widgetView.setWidget(widget);
                if (!TextUtils.isEmpty(widget.getValue()))
                    widgetView.setValue(widget.getValue());

                // Only a listener that is also a SurveyListener hears about the attached question.
                if (listener instanceof SurveyListener)
                    ((SurveyListener) listener).onQuestionAttached(widgetView);

            }

        } catch (Exception e) {
            // An exception thrown after the switch still returns the widget, because the view was
            // already assigned. An exception inside a branch returns null.
            Logger.debug(e.getMessage());
        }
        return view;
    }

}
