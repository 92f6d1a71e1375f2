// Host stand-in: one changed value of an audit event (key, old and new value).
package com.atlassian.audit.entity;

public final class ChangedValue {

    private final String i18nKey;
    private final String from;
    private final String to;

    private ChangedValue(String i18nKey, String from, String to) {
        this.i18nKey = i18nKey;
        this.from = from;
        this.to = to;
    }

    public static Builder fromI18nKeys(String i18nKey) {
        return new Builder(i18nKey);
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public static final class Builder {
        private final String i18nKey;
        private String from;
        private String to;

        private Builder(String i18nKey) {
            this.i18nKey = i18nKey;
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public ChangedValue build() {
            return new ChangedValue(i18nKey, from, to);
        }
    }
}
