/*
 * The start of the platform stand-in: does the host's part of one operation run. It runs the seed SQL on the fresh
 * database, loads the entities by id (or makes one new entity), applies --set, runs the operation with the --var
 * options through OperationServiceHelper.executeOperate, and prints the messages, the outcome, the messages sent and
 * the rows of each --query.
 *   ./run.sh --data seed.sql --entity E --op KEY --ids 1,2|new [--set f=v]... [--var n=v]... [--user 7] [--query "select ..."]...
 */
package host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RunOperation {

    public static void main(String[] args) throws Exception {
        String entity = null;
        String op = null;
        String ids = "";
        List<String> sets = new ArrayList<>();
        List<String> queries = new ArrayList<>();
        OperateOption option = OperateOption.create();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--data":
                    StandInDatabase.runScript(new String(Files.readAllBytes(Paths.get(value)), "UTF-8"));
                    break;
                case "--entity":
                    entity = value;
                    break;
                case "--op":
                    op = value;
                    break;
                case "--ids":
                    ids = value;
                    break;
                case "--set":
                    sets.add(value);
                    break;
                case "--var":
                    option.setVariableValue(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
                    break;
                case "--user":
                    RequestContext.get().setCurrUserId(Long.parseLong(value));
                    break;
                case "--query":
                    queries.add(value);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(op, entity, load(entity, ids, sets), option);
        for (OperateErrorInfo message : result.getAllErrorInfo()) {
            System.out.println(message);
        }
        if (result.getInteractionSponsor() != null) {
            System.out.println("interaction " + result.getInteractionSponsor() + ' ' + result.getInteractionFormId() + ": "
                + result.getInteractionParameters());
            System.out.println("  answer with: --var 'interactionconfirmresult={\"" + result.getInteractionSponsor() + "\":\"Yes\"}'");
        }
        if (result.isCancelled()) {
            System.out.println("cancelled" + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        }
        if (!result.getSuccessPkIds().isEmpty()) {
            System.out.println("success " + result.getSuccessPkIds());
        }
        for (Map<String, Object> sent : StandInDatabase.query("SELECT * FROM t_standin_message ORDER BY fid")) {
            System.out.println("message to " + sent.get("fuserids") + ": " + sent.get("ftitle") + " | " + sent.get("fcontent") + " | "
                + sent.get("fcontenturl"));
        }
        for (String sql : queries) {
            System.out.println("query: " + sql);
            for (Map<String, Object> row : StandInDatabase.query(sql)) {
                System.out.println("  " + row);
            }
        }
    }

    private static DynamicObject[] load(String entity, String ids, List<String> sets) throws ParseException {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objs = new ArrayList<>();
        if ("new".equals(ids)) {
            objs.add(new DynamicObject(type));
        } else {
            for (String id : ids.split(",")) {
                DynamicObject[] rows = EntityStore.load(entity, new QFilter[] {new QFilter("id", "=", id.trim())}, null, 0);
                if (rows.length == 0) {
                    System.out.println("no " + entity + " with id " + id.trim());
                } else {
                    objs.add(rows[0]);
                }
            }
        }
        for (String set : sets) {
            String key = set.substring(0, set.indexOf('='));
            String text = set.substring(set.indexOf('=') + 1);
            EntityType.Field field = type.getField(key);
            Object value = text;
            if (field != null && "date".equals(field.kind)) {
                value = new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } else if (field == null && type.getEntry(key) != null) {
                for (DynamicObject obj : objs) {
                    fillEntry(obj, key, text);
                }
                continue;
            }
            for (DynamicObject obj : objs) {
                obj.set(key, value);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    /** --set entry=[{"field":value,...},...] replaces the rows of an entry. */
    @SuppressWarnings("unchecked")
    private static void fillEntry(DynamicObject obj, String entry, String json) {
        obj.getDynamicObjectCollection(entry).clear();
        for (Map<String, Object> values : (List<Map<String, Object>>) SerializationUtils.fromJsonString(json, List.class)) {
            DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
            values.forEach(row::set);
        }
    }
}
