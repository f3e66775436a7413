package kd.swc.hsas.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs operations as the runner does: a fresh database with the seed scripts, then executeOperate by ids.
 */
public abstract class OpTestSupport {

    /** Empties the database and runs the seed scripts (class-path resources, e.g. "seed/approvebill.sql"). */
    protected static void seed(String... resources) {
        // Each call starts from an empty database, so data from an earlier test never leaks into
        // the next.
        StandInDatabase.reset();
        // Operations run as user 1.
        RequestContext.get().setCurrUserId(1L);
        // Scripts run in the order given, so a later script can rely on rows made by an earlier
        // one.
        for (String resource : resources) {
            // A name not found on the class path gives a null stream, so the read on the next line
            // fails.
            try (InputStream in = OpTestSupport.class.getClassLoader().getResourceAsStream(resource)) {
                StandInDatabase.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the operation on the entities with these ids; vars are "name=value" option variables. */
    protected static OperationResult run(String entity, String op, Object[] ids, String... vars) {
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            // The var is split at the first "=": "a=b=c" sets "a" to "b=c". A var with no "="
            // throws StringIndexOutOfBoundsException.
            option.setVariableValue(var.substring(0, var.indexOf('=')), var.substring(var.indexOf('=') + 1));
        }
        // The array is passed on as is, so it may hold ids or loaded entities.
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    protected static List<Map<String, Object>> rows(String sql, Object... params) {
        return StandInDatabase.query(sql, params);
    }

    protected static int exec(String sql, Object... params) {
        return StandInDatabase.update(sql, params);
    }

    /** The first column of the first row, or null. */
    protected static Object value(String sql, Object... params) {
        List<Map<String, Object>> rows = rows(sql, params);
        // Takes the first value the row map yields. Select a single column so that value is the
        // wanted one.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** The texts of the operation's messages. */
    protected static List<String> messages(OperationResult result) {
        // Collects the messages of all failing entities into one list.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
