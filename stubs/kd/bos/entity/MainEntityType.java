/*
 * Stand-in for the business platform's main entity type: an entity with its entries and registered operations.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType {

    /**
     * One operation of the metadata: its type, the field and value a status operation sets, plug-ins, validators, and
     * whether it ends with the push-and-save step that hands each saved bill to cash management ("pushandsave").
     */
    public static class Operation {
        public String type;
        public String name;
        public String field;
        public String value;
        public List<String> plugins = List.of();
        public List<String> validators = List.of();
        public boolean pushandsave;
    }

    private final Map<String, Operation> operations = new LinkedHashMap<>();
    private boolean refCheck;

    public MainEntityType(String name, String table) {
        super(name, table, null);
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }

    /** The entity itself and each of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        all.putAll(entries);
        return all;
    }

    /** Whether deleting a row checks that no other entity refers to it (metadata "refcheck"). */
    public boolean isRefCheck() {
        return refCheck;
    }

    public void setRefCheck(boolean refCheck) {
        this.refCheck = refCheck;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
