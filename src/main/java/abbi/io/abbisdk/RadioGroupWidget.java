package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Single-choice survey question. The answer is the text of the checked button; every change is
 * stored in its FormComponent and reported to the survey listener.
 */
public class RadioGroupWidget extends RadioGroup implements SurveyQuestion {
    private long ctaId;
    private boolean mandatory;
    private FormComponent widget;
    private SurveyListener listener;

    public RadioGroupWidget(Context context) {
        super(context);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (widget != null) {
                    widget.setValue(getValue());
                }
                if (listener != null) {
                    listener.onQuestionAnswered(RadioGroupWidget.this);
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
        return "radio";
    }

    /**
     * An optional question always counts as answered; a mandatory one needs a checked button.
     */
    @Override
    public boolean isAnswered() {
        return !mandatory || getCheckedRadioButtonId() != View.NO_ID;
    }

    @Override
    public String getValue() {
        View checked = findViewById(getCheckedRadioButtonId());
        return checked instanceof RadioButton ? ((RadioButton) checked).getText().toString() : "";
    }

    /**
     * Checks the button whose text equals the value.
     */
    @Override
    public void setValue(String value) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().trim().equals(value.trim())) {
                check(child.getId());
                return;
            }
        }
    }
}
