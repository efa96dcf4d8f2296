package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rating survey question: an optional title over a row of numbered cells from the minimum to the
 * maximum value. Tapping a cell selects it; the answer is the selected number, stored in its
 * FormComponent and reported to the survey listener.
 */
public class RateWidget extends LinearLayout implements SurveyQuestion {
    private final List<TextView> cells = new ArrayList<>();
    private long ctaId;
    private boolean mandatory;
    private FormComponent widget;
    private SurveyListener listener;
    private int minValue;
    private Integer selected;
    private int onColor = Color.BLUE;
    private int offColor = Color.WHITE;

    public RateWidget(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Builds the title and the cells. The widget takes widthPx by heightPx when both are set; the
     * cells share the width equally. Colours and text follow the style: its "color" for the texts,
     * its font size, and its shape on/off colours for selected and unselected cells (blue and
     * white by default).
     */
    public void configure(String title, int max, int min, int widthPx, int heightPx, ElementStyle style) {
        removeAllViews();
        cells.clear();
        selected = null;
        minValue = min;

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && widthPx > 0 && heightPx > 0) {
            params.width = widthPx;
            params.height = heightPx;
            setLayoutParams(params);
        }

        Integer textColor = null;
        float textSize = 0;
        if (style != null) {
            textColor = ViewUtils.parseColorOrNull(style.getTextColor(), 1.0f);
            textSize = style.getFontSizeValue() > 0 ? ViewUtils.scaleTextSize(style.getFontSizeValue()) : 0;
            SwitchStyle switchStyle = style.getSwitchStyle();
            if (switchStyle != null) {
                Integer on = ViewUtils.parseColorOrNull(switchStyle.getOnColor(), 1.0f);
                Integer off = ViewUtils.parseColorOrNull(switchStyle.getOffColor(), 1.0f);
                onColor = on != null ? on : onColor;
                offColor = off != null ? off : offColor;
            }
        }

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getContext());
            titleView.setText(ElementViewBuilder.decodeMarkers(title));
            titleView.setGravity(Gravity.CENTER);
            applyText(titleView, textColor, textSize);
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        int spacing = ViewUtils.dpToPx(2);
        for (int value = min; value <= max; value++) {
            final int cellValue = value;
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(value));
            cell.setGravity(Gravity.CENTER);
            applyText(cell, textColor, textSize);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(cellValue);
                    if (widget != null) {
                        widget.setValue(cellValue);
                    }
                    if (listener != null) {
                        listener.onQuestionAnswered(RateWidget.this);
                    }
                }
            });
            LayoutParams cellParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            cellParams.setMargins(spacing, spacing, spacing, spacing);
            row.addView(cell, cellParams);
            cells.add(cell);
        }
        select(null);
    }

    private static void applyText(TextView view, Integer color, float size) {
        if (color != null) {
            view.setTextColor(color);
        }
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Fills the selected cell with the on colour; the others get the off colour with an on-colour
     * outline.
     */
    private void select(Integer value) {
        selected = value;
        for (int i = 0; i < cells.size(); i++) {
            boolean isSelected = value != null && value == minValue + i;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(ViewUtils.dpToPx(4));
            background.setColor(isSelected ? onColor : offColor);
            background.setStroke(ViewUtils.dpToPx(1), onColor);
            ViewUtils.setBackground(cells.get(i), background);
            cells.get(i).setSelected(isSelected);
        }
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
        return "rate";
    }

    /**
     * An optional question always counts as answered; a mandatory one needs a selected value.
     */
    @Override
    public boolean isAnswered() {
        return !mandatory || selected != null;
    }

    @Override
    public String getValue() {
        return selected != null ? String.valueOf(selected) : "";
    }

    /**
     * Selects the given number when it is one of the cells; other values are ignored.
     */
    @Override
    public void setValue(String value) {
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= minValue && number < minValue + cells.size()) {
                select(number);
            }
        } catch (NumberFormatException e) {
            Logger.error("Invalid rating value: " + value);
        }
    }
}
