/*
 * Stand-in for the business platform's metadata cache: reads metadata/<entity>.json from the class path.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private EntityMetadataCache() {
    }

    /** The entity's metadata, or an exception when no metadata/<name>.json is on the class path. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = tryGet(name);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + name);
        }
        return type;
    }

    /** The entity's metadata, or null when there is none. */
    public static MainEntityType tryGet(String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase();
        MainEntityType type = CACHE.get(key);
        if (type == null) {
            type = read(key);
            if (type != null) {
                CACHE.put(key, type);
            }
        }
        return type;
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            JsonNode root = MAPPER.readTree(in);
            MainEntityType type = new MainEntityType(name, root.path("table").asText());
            type.setDisplayName(root.path("name").asText(null));
            readFields(type, root.path("fields"));
            type.setView(root.path("view").asText(null));
            type.setRefCheck(root.path("refcheck").asBoolean(false));
            for (Iterator<Map.Entry<String, JsonNode>> it = root.path("entries").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> entry = it.next();
                EntityType entryType = new EntityType(entry.getKey().toLowerCase(), entry.getValue().path("table").asText(), type);
                readFields(entryType, entry.getValue().path("fields"));
                entryType.setView(entry.getValue().path("view").asText(null));
                for (Iterator<Map.Entry<String, JsonNode>> sub = entry.getValue().path("entries").fields(); sub.hasNext();) {
                    Map.Entry<String, JsonNode> subEntry = sub.next();
                    EntityType subType = new EntityType(subEntry.getKey().toLowerCase(), subEntry.getValue().path("table").asText(), entryType);
                    readFields(subType, subEntry.getValue().path("fields"));
                    entryType.getEntries().put(subType.getName(), subType);
                }
                type.getEntries().put(entryType.getName(), entryType);
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = root.path("operations").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> entry = it.next();
                type.getOperations().put(entry.getKey(), MAPPER.treeToValue(entry.getValue(), MainEntityType.Operation.class));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("Bad metadata for entity " + name, e);
        }
    }

    private static void readFields(EntityType type, JsonNode fields) {
        for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            type.addField(field.getKey(), field.getValue().asText());
        }
    }

    /** Every entity that has metadata on the class path. */
    public static List<MainEntityType> getAll() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File file : files == null ? new File[0] : files) {
                        names.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<MainEntityType> all = new ArrayList<>();
        for (String name : names) {
            all.add(getDataEntityType(name));
        }
        return all;
    }
}
