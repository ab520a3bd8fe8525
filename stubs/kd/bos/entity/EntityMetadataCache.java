/*
 * Stand-in for the host platform (kd.bos): one type per entity name, created on first use and
 * shared by every object of that entity, so that what one object learns (see DynamicObjectType)
 * all of them know.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, BasedataEntityType::new);
    }
}
