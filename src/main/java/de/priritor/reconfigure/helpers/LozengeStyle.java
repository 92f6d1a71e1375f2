package de.priritor.reconfigure.helpers;

/**
 * Colours of a lozenge in the frontend, as CSS classes.
 */
public enum LozengeStyle {
    /**
     * Each value is the base class aui-lozenge, optionally followed by one modifier class,
     * separated by a space.
     */
    GREY("aui-lozenge"),
    ORANGE("aui-lozenge aui-lozenge-moved"),
    GREEN("aui-lozenge aui-lozenge-success"),
    RED("aui-lozenge aui-lozenge-error"),
    PURPLE("aui-lozenge aui-lozenge-new");

    private final String style;

    LozengeStyle(final String style) {
        this.style = style;
    }

    /** @return the CSS classes of the lozenge */
    public String getStyle() {
        return style;
    }
}
