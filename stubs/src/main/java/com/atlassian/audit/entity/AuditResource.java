// Host stand-in: an object an audit event is about (name and type).
package com.atlassian.audit.entity;

public final class AuditResource {

    private final String name;
    private final String type;

    private AuditResource(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static Builder builder(String name, String type) {
        return new Builder(new AuditResource(name, type));
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public static final class Builder {
        private final AuditResource resource;

        private Builder(AuditResource resource) {
            this.resource = resource;
        }

        public AuditResource build() {
            return resource;
        }
    }
}
