// Host stand-in: an audit log event (type, affected objects, changed values).
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class AuditEvent {

    private final AuditType type;
    private final List<AuditResource> affectedObjects;
    private final List<ChangedValue> changedValues;
    private final List<AuditAttribute> extraAttributes;

    private AuditEvent(AuditType type, List<AuditResource> affectedObjects, List<ChangedValue> changedValues,
            List<AuditAttribute> extraAttributes) {
        this.type = type;
        this.affectedObjects = Collections.unmodifiableList(affectedObjects);
        this.changedValues = Collections.unmodifiableList(changedValues);
        this.extraAttributes = Collections.unmodifiableList(extraAttributes);
    }

    public static Builder builder(AuditType type) {
        return new Builder(type);
    }

    public AuditType getType() {
        return type;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    public List<AuditAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    public static final class Builder {
        private final AuditType type;
        private final List<AuditResource> affectedObjects = new ArrayList<>();
        private final List<ChangedValue> changedValues = new ArrayList<>();
        private final List<AuditAttribute> extraAttributes = new ArrayList<>();

        private Builder(AuditType type) {
            this.type = type;
        }

        public Builder affectedObject(AuditResource resource) {
            affectedObjects.add(resource);
            return this;
        }

        public Builder changedValues(Collection<ChangedValue> values) {
            changedValues.addAll(values);
            return this;
        }

        public Builder extraAttribute(AuditAttribute attribute) {
            extraAttributes.add(attribute);
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(type, affectedObjects, changedValues, extraAttributes);
        }
    }
}
