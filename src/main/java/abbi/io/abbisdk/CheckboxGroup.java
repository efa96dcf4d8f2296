/*
 * Keeps the boxes of one checkbox question in the order they were added, and gives each box a
 * listener. On every change that listener copies the joined answer into the FormComponent from
 * setWidget and notifies the SurveyListener from setListener. setValue restores a stored answer by
 * toggling the same boxes, so the widget and listener hear about it too.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multiple-choice survey question. The answer is the texts of the checked boxes, joined by
 * commas; every change is stored in its FormComponent and reported to the survey listener.
 */
public class CheckboxGroup extends LinearLayout implements SurveyQuestion {
    /**
     * The order of this list sets the order of the texts in getValue.
     */
    private final List<AppCompatCheckBox> checkboxes = new ArrayList<>();
    private long ctaId;
    private boolean mandatory;
    private FormComponent widget;
    private SurveyListener listener;

    public CheckboxGroup(Context context) {
        super(context);
    }

    public void addCheckbox(AppCompatCheckBox checkbox) {
        checkboxes.add(checkbox);
        addView(checkbox);
        // setChecked fires this only when a box's state actually changes, so in setValue only the
        // boxes that flip write the answer and notify.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either may still be unset when a box is tapped; the change is then only kept in
                // the box itself.
                if (widget != null) {
                    widget.setValue(getValue());
                }
                if (listener != null) {
                    listener.onQuestionAnswered(CheckboxGroup.this);
                }
            }
        });
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setWidget(FormComponent widget) {
        this.widget = widget;
    }

    @Override
    public void setListener(SurveyListener listener) {
        this.listener = listener;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    /**
     * An optional question always counts as answered; a mandatory one needs a checked box.
     */
    @Override
    public boolean isAnswered() {
        if (!mandatory) {
            return true;
        }
        for (AppCompatCheckBox checkbox : checkboxes) {
            if (checkbox.isChecked()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getValue() {
        List<String> checked = new ArrayList<>();
        for (AppCompatCheckBox checkbox : checkboxes) {
            if (checkbox.isChecked()) {
                checked.add(checkbox.getText().toString());
            }
        }
        // With "Red" and "Blue" checked this gives "Red,Blue"; with none checked it gives "".
        return TextUtils.join(",", checked);
    }

    /**
     * Checks exactly the boxes whose texts appear in the comma-separated value.
     */
    @Override
    public void setValue(String value) {
        List<String> texts = new ArrayList<>();
        // For example, " Red , Blue" yields ["Red", "Blue"]; an empty value yields [""], which
        // unchecks every box with non-empty text.
        for (String text : Arrays.asList(value.split(","))) {
            texts.add(text.trim());
        }
        for (AppCompatCheckBox checkbox : checkboxes) {
            // Both sides are trimmed, so a box labelled "Red " still matches "Red".
            checkbox.setChecked(texts.contains(checkbox.getText().toString().trim()));
        }
    }
}
