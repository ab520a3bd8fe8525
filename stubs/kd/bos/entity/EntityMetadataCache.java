/*
 * Stand-in for the host platform (kd.bos): one type per entity name, created on first use and
 * shared by every object of that entity, so that what one object learns (see DynamicObjectType)
 * all of them know. A new type starts with the fields that the module's metadata
 * (metadata/tcvat.json, "entities") declares: plain fields, fields with a default, basedata fields
 * with the entity they refer to, and entries with their fields.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final JSONObject METADATA = load();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::declare);
    }

    /** The metadata of one form or entity ("forms" or "entities"); empty when the module has none. */
    public static JSONObject metadata(String section, String name) {
        return section(METADATA.getJSONObject(section), name);
    }

    private static MainEntityType declare(String entityName) {
        MainEntityType type = new BasedataEntityType(entityName);
        JSONObject entity = metadata("entities", entityName);
        Map<String, DynamicObjectType> owners = new LinkedHashMap<>();
        JSONObject entries = section(entity, "entries");
        for (String entry : entries.keySet()) {
            DynamicObjectType rows = type.entryType(entry);
            entries.getJSONArray(entry).forEach(field -> owners.put((String) field, rows));
        }
        JSONObject basedata = section(entity, "basedata");
        JSONObject defaults = section(entity, "defaults");
        Set<String> names = new LinkedHashSet<>(owners.keySet());
        names.addAll(basedata.keySet());
        names.addAll(defaults.keySet());
        if (entity.containsKey("fields")) {
            names.addAll(entity.getJSONArray("fields").toJavaList(String.class));
        }
        for (String name : names) {
            DynamicProperty property = basedata.containsKey(name) ? new BasedataProp(name, basedata.getString(name))
                    : new DynamicSimpleProperty(name, Object.class, defaults.get(name));
            DynamicObjectType owner = owners.getOrDefault(name, type);
            property.setParent(owner);
            owner.getProperties().add(property);
        }
        return type;
    }

    /** The part of the metadata under the key; empty when there is none. */
    public static JSONObject section(JSONObject metadata, String key) {
        return metadata.containsKey(key) ? metadata.getJSONObject(key) : new JSONObject();
    }

    private static JSONObject load() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/tcvat.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
