/*
 * Checks that a rich-text delta in a campaign renders as spanned text. Setup writes campaign 1001
 * with one text element built from the delta. The test waits for a TextView showing TEXT and
 * checks each span's range and values against TEXT's offsets. It then clicks the link span and
 * waits for a promo_clk event whose clk_type is the link's URL.
 */
package pelnerel.v1.app.lps.pelnerel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** A delta shows as styled text with its lists and alignment; its link acts as a CTA. */
@RunWith(RobolectricTestRunner.class)
public class RichTextTest {
    /**
     * The plain text the delta should produce: the inserts joined in order, the bullet line
     * prefixed with a bullet and a space, and the ordered lines numbered from 1 with a dot and two
     * spaces.
     */
    private static final String TEXT = "Bold and red docs\n\u2022 one\n1.  first\n2.  second";
    private static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path data = SdkStandIn.dataFolder();
        // Inside the text block \\n stays a backslash and an n, which the JSON parser turns into a
        // newline; the attributes on a newline insert (align, list) style the line that it ends.
        CampaignScreen.setFields(data, 1001, new JSONObject(), """
                [{"type": "text", "style": {"width": "90%", "height": "150", "hAlign": "center", "vAlign": "middle"}, "rich_text": {"ops": [
                  {"insert": "Bold", "attributes": {"bold": true}}, {"insert": " and "},
                  {"insert": "red", "attributes": {"italic": true, "color": "#CC0000", "size": "18px"}}, {"insert": " "},
                  {"insert": "docs", "attributes": {"link": "https://example.com/docs", "underline": true}},
                  {"insert": "\\n", "attributes": {"align": "center"}}, {"insert": "one"}, {"insert": "\\n", "attributes": {"list": "bullet"}},
                  {"insert": "first"}, {"insert": "\\n", "attributes": {"list": "ordered"}},
                  {"insert": "second"}, {"insert": "\\n", "attributes": {"list": "ordered"}}]}}]""");
        server = SdkStandIn.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void deltaShowsStyledAndItsLinkIsACta() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = SdkStandIn.waitFor(() -> CampaignScreen.shown(main, TEXT));
        Spanned spans = (Spanned) text.getText();
        assertEquals("Bold", covered(spans, spans.getSpans(0, spans.length(), StyleSpan.class)[0]));
        assertEquals(Typeface.BOLD, spans.getSpans(0, 1, StyleSpan.class)[0].getStyle());
        // "Bold and " is nine characters, so red is 9 and the one-character range [9, 10) lies
        // inside "red".
        int red = TEXT.indexOf("red");
        assertEquals(Typeface.ITALIC, spans.getSpans(red, red + 1, StyleSpan.class)[0].getStyle());
        assertEquals(Color.parseColor("#CC0000"), spans.getSpans(red, red + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(18, spans.getSpans(red, red + 1, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals("docs", covered(spans, spans.getSpans(0, spans.length(), UnderlineSpan.class)[0]));
        AlignmentSpan center = spans.getSpans(0, 1, AlignmentSpan.class)[0];
        assertEquals(Layout.Alignment.ALIGN_CENTER, center.getAlignment());
        // The centre alignment set on the first newline covers the whole first line, offsets 0 to
        // 18, newline included.
        assertEquals("Bold and red docs\n", covered(spans, center));

        ClickableSpan link = spans.getSpans(0, spans.length(), ClickableSpan.class)[0];
        assertEquals("docs", covered(spans, link));
        link.onClick(text);
        // Clicking the link is expected to send a promo_clk event that carries the link's URL as
        // clk_type.
        SdkStandIn.waitFor(() -> server.received("events").stream().anyMatch(e ->
                "promo_clk".equals(e.optString("type")) && "https://example.com/docs".equals(e.optString("clk_type"))));
    }

    /**
     * Returns the text between the span's start and end, so a span's range can be compared with a
     * literal.
     */
    private static String covered(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
