// Host stand-in: an extra attribute of an audit event (key and value).
package com.atlassian.audit.entity;

public final class AuditAttribute {

    private final String nameI18nKey;
    private final String value;

    private AuditAttribute(String nameI18nKey, String value) {
        this.nameI18nKey = nameI18nKey;
        this.value = value;
    }

    public static Builder fromI18nKeys(String nameI18nKey, String value) {
        return new Builder(new AuditAttribute(nameI18nKey, value));
    }

    public String getNameI18nKey() {
        return nameI18nKey;
    }

    public String getValue() {
        return value;
    }

    public static final class Builder {
        private final AuditAttribute attribute;

        private Builder(AuditAttribute attribute) {
            this.attribute = attribute;
        }

        public AuditAttribute build() {
            return attribute;
        }
    }
}
