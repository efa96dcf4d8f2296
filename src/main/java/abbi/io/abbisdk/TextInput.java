/*
 * A text field that works as a survey question and keeps its answer in sync on every edit. The
 * watcher added in the constructor pushes each change into the FormComponent and notifies the
 * listener. Both targets are attached later through setWidget and setListener, and each is skipped
 * while it is null.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Free-text survey question. Every edit is stored in its FormComponent and reported to the
 * survey listener.
 */
public class TextInput extends AppCompatEditText implements SurveyQuestion {
    private long ctaId;
    private boolean mandatory;
    private FormComponent widget;
    private SurveyListener listener;

    public TextInput(Context context) {
        super(context);
        // EditText runs text watchers for programmatic setText as well, so a prefill through
        // setValue also updates the widget and notifies the listener.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (widget != null) {
                    widget.setValue(getValue());
                }
                if (listener != null) {
                    listener.onQuestionAnswered(TextInput.this);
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
        return "text";
    }

    /**
     * An optional question always counts as answered; a mandatory one needs non-blank text.
     */
    @Override
    public boolean isAnswered() {
        // For example, a mandatory question with "  " trims to an empty string and counts as
        // unanswered, while an optional one with "" counts as answered.
        return !mandatory || getValue().trim().length() > 0;
    }

    @Override
    public String getValue() {
        // A null text is reported as "", so the trim in isAnswered never sees null.
        return getText() != null ? getText().toString() : "";
    }

    @Override
    public void setValue(String value) {
        setText(value);
    }
}
