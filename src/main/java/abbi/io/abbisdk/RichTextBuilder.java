/*
 * Converts a delta JSON object, an "ops" array of inserts with optional attributes, into a styled
 * SpannableStringBuilder. buildSpannableString styles one insert's text over its whole length.
 * buildRichText collects these pieces into a pending line and flushes it whenever an insert
 * contains a newline. On each flush it adds bullet or number prefixes and an alignment span, taken
 * from the attributes of that newline insert.
 */
package abbi.io.abbisdk;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONObject;

class RichTextBuilder {


    /**
     * Every span covers the full text of this insert. A null text or any exception yields an empty
     * SpannableString rather than null, so the caller can always append the result.
     */
    private static SpannableString buildSpannableString(String text, JSONObject op, long promotionId, Cta.CtaListener listener) {
        SpannableString spannableString=null;
        try{

         spannableString = new SpannableString(text);

        JSONObject attr = op.optJSONObject("attributes");
        if (attr != null) {

            if (!attr.optString("link").isEmpty()) {
                // A link is handed to RichTextLink together with the whole string, its URL, link
                // id -1 and the promotion id. The listener is set only when one is given.
                RichTextLink clickSpan = new RichTextLink(spannableString);
                clickSpan.setLinkId(-1);
                clickSpan.setUrl(attr.optString("link"));
                clickSpan.setPromotionId(promotionId);
                if (listener != null) {
                    clickSpan.setCtaListener(listener);
                }
            }
            if (attr.optBoolean("bold")) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (attr.optBoolean("italic")) {
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (attr.optBoolean("underline")) {
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (!attr.optString("font").isEmpty()) {
                spannableString.setSpan(new TypefaceSpan(attr.optString("font")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (!attr.optString("size").isEmpty()) {
                // The size goes through ContentParser.parseDimension with 1 as the fallback
                // argument. AbsoluteSizeSpan(int) reads the result in pixels.
                int fontSize = ContentParser.parseDimension("fontSize", attr.optString("size"), 1);
                spannableString.setSpan(new AbsoluteSizeSpan(fontSize), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // An unparseable color returns null from parseColorOrNull, so no color span is added
            // and the text keeps its default color.
            if (!attr.optString("color").isEmpty() && ViewUtils.parseColorOrNull(attr.optString("color"), 1.0f) != null) {
                spannableString.setSpan(new ForegroundColorSpan(ViewUtils.parseColorOrNull(attr.optString("color"), 1.0f)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        }catch(Exception ex) {
            Logger.debug("Failed to buildSpannableString " + ex.getMessage());
            spannableString = new SpannableString("");
        }
        return spannableString;
    }


    /**
     * A delta without "ops" yields an empty builder. If a later op throws, the text built up to
     * that point is still returned.
     */
    static SpannableStringBuilder buildRichText(JSONObject delta, long promotionId, Cta.CtaListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableStringBuilder line = new SpannableStringBuilder();
        try {
            JSONArray list = delta.optJSONArray("ops");

            if (list != null) {
                // count numbers consecutive ordered-list lines. index1 marks where the current
                // paragraph starts in the builder, so an alignment span can cover only that
                // paragraph.
                int count = 0;
                int index1 = 0;
                for(int i = 0; i< list.length(); i++) {

                    JSONObject op = list.getJSONObject(i);
                    String insert = op.optString("insert");

                    String newString = ElementViewBuilder.decodeMarkers(insert);

                    // A leading newline is split off only when the insert is longer than two
                    // characters. For example, "\nabc" emits "\n" and continues with "abc",
                    // resetting numbering, while a bare "\n" passes through unchanged.
                    if (newString.startsWith("\n")) {
                        if (newString.length()>"/n".length()) {
                            builder.append("\n");
                            newString = newString.substring(("\n").length());
                            count = 0;
                        }
                    }

                    // The text is added to the pending line before the newline check, so the
                    // insert that ends a line is part of it.
                    line.append(buildSpannableString(newString, op, promotionId, listener));


                    // The attributes on the newline-bearing insert decide the prefix and alignment
                    // for the whole line just collected.
                    if (newString.contains("\n")) {
                        String str = "";
                        JSONObject attr = op.optJSONObject("attributes");
                        if (attr != null) {
                            if (!attr.optString("list").isEmpty()) {
                                // A bullet resets the numbering. Three ordered lines in a row get
                                // "1.  ", "2.  " and "3.  ", and a following bullet or plain line
                                // restarts the next ordered run at 1.
                                if (attr.optString("list").equals("bullet")) {
                                    str = "\u2022 ";
                                    count = 0;
                                } else if (attr.optString("list").equals("ordered")) {
                                    count++;
                                    str = Integer.toString(count) + ".  ";
                                }
                            } else {
                                count = 0;
                            }

                            // The prefix goes in front of the line, so the alignment span set
                            // below covers the prefix too.
                            builder.append(str).append(line);

                            if (!attr.optString("align").isEmpty()) {
                                // "left" maps to ALIGN_NORMAL and "right" to ALIGN_OPPOSITE. Any
                                // other value adds no span.
                                switch (attr.optString("align")) {
                                    case "left":builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), index1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                                    case "right":builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), index1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                                    case "center":builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), index1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); break;
                                }
                            }
                            // The paragraph start moves to the end of the builder, and the line
                            // buffer is reused for the next paragraph.
                            index1 = builder.length();
                            line.clear();
                        } else {
                            builder.append(line);
                            index1 = builder.length();
                            line.clear();
                            // A newline insert with no attributes ends any ordered run and adds no
                            // prefix.
                            count = 0;
                        }
                    }
                }
                // Drops the final character, normally the newline that closed the last paragraph.
                if (builder.length() > 0) {
                    builder.delete(builder.length() - 1, builder.length());
                }
            }
        } catch (Exception ex) {
            Logger.debug(ex.getMessage());
        }
        return builder;
    }

}
