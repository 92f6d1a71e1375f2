package de.priritor.reconfigure;

import java.util.List;

/**
 * A labelled group of options for a select field in the frontend.
 */
public class OptionGroup<T> {
    private final String label;
    private final List<LabelValue<T>> options;

    public OptionGroup(final String label, final List<LabelValue<T>> options) {
        this.label = label;
        // The list is stored as given, not copied, so later changes by the caller show in
        // getOptions.
        this.options = options;
    }

    public String getLabel() {
        return label;
    }

    public List<LabelValue<T>> getOptions() {
        return options;
    }
}
