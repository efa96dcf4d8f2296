package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A group of sub-type "carousel": each child is one swipeable page.
 */
public class CarouselElement extends GroupElement {

    public CarouselElement(JSONObject json) {
        super(json);
    }
}
