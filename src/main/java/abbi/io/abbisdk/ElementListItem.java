package abbi.io.abbisdk;

public class ElementListItem extends ElementWrapper {
    /**
     * Kept so a list row can hand back the element it shows.
     */
    private ElementData2 element;

    public ElementListItem(ElementData2 element) {
        super();
        this.element = element;
    }

    public ElementData2 getElement() {
        return element;
    }
}
