// Host stand-in: the type of an audit event (area, level, category and action as i18n keys).
package com.atlassian.audit.entity;

public final class AuditType {

    private final CoverageArea area;
    private final CoverageLevel level;
    private final String categoryI18nKey;
    private final String actionI18nKey;

    private AuditType(CoverageArea area, CoverageLevel level, String categoryI18nKey, String actionI18nKey) {
        this.area = area;
        this.level = level;
        this.categoryI18nKey = categoryI18nKey;
        this.actionI18nKey = actionI18nKey;
    }

    public static Builder fromI18nKeys(CoverageArea area, CoverageLevel level, String categoryI18nKey, String actionI18nKey) {
        return new Builder(new AuditType(area, level, categoryI18nKey, actionI18nKey));
    }

    public CoverageArea getArea() {
        return area;
    }

    public CoverageLevel getLevel() {
        return level;
    }

    public String getCategoryI18nKey() {
        return categoryI18nKey;
    }

    public String getActionI18nKey() {
        return actionI18nKey;
    }

    public static final class Builder {
        private final AuditType auditType;

        private Builder(AuditType auditType) {
            this.auditType = auditType;
        }

        public AuditType build() {
            return auditType;
        }
    }
}
