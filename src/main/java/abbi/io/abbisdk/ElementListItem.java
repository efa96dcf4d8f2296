/*
 * Wraps a SavedElement in an ElementWrapper so a list can show it; getElement returns it.
 */
package abbi.io.abbisdk;

public class ElementListItem extends ElementWrapper {
    private SavedElement element;

    public ElementListItem(SavedElement element) {
        super();
        this.element = element;
    }

    public SavedElement getElement() {
        return element;
    }
}
