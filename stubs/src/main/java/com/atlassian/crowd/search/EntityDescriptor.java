// Host stand-in: which kind of entity a query is about.
package com.atlassian.crowd.search;

public final class EntityDescriptor {
    public enum Entity {
        USER,
        GROUP
    }

    private static final EntityDescriptor USER = new EntityDescriptor(Entity.USER);
    private static final EntityDescriptor GROUP = new EntityDescriptor(Entity.GROUP);

    private final Entity entityType;

    private EntityDescriptor(Entity entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public Entity getEntityType() {
        return entityType;
    }
}
