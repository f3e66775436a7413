/*
 * Save plugin for formula bases that keeps one hsas_formula row in step with each base. Before the
 * transaction, it overwrites country and areatype on bases that are already stored with their
 * stored values, so a save does not change those fields. Inside the transaction, it stamps the
 * current language on each base, copies number and name onto existing formula rows, and creates
 * new rows for bases that have none. Order matters here: existing rows are matched first and their
 * bases are removed from the map, so the map then holds only bases still lacking a formula row.
 */
package kd.swc.hsas.opplugin.web.formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.formula.FormulaBaseSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *功能公式保存插件
 **/
public class FormulaBaseSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Fields restored from the stored base in filterCountryUpdate. A name added here only takes
     * effect if the query there also loads that field.
     */
    private final static String[] areatypeFields = new String[] {"country", "areatype"};
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FormulaBaseSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] formulaBaseList = e.getDataEntities();
        List<Long> formulaBaseIdList = new ArrayList<Long>(formulaBaseList.length);
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        DynamicObject tempFormula = null;
        // Keyed by base id, and it doubles as the list of bases that still need a formula row.
        Map<Long, DynamicObject> formulaBaseMap = new HashMap<>(formulaBaseList.length);
        Long formulaBaseId = null;
        for (DynamicObject formulaBase : formulaBaseList) {
            formulaBaseId = (Long) formulaBase.getPkValue();
            // Each saved base is tagged with the language of the current request.
            formulaBase.set("localeid", ResManager.getLanguage());
            formulaBaseIdList.add(formulaBaseId);
            formulaBaseMap.put(formulaBaseId, formulaBase);
        }
        QFilter qFilter = new QFilter("formulabase", "in", formulaBaseIdList);
        DynamicObject[] formulaData =
            formulaHelper.query("id,number,name,modifier,modifytime,formulabase", new QFilter[] {qFilter});
        DynamicObject formulaBase = null;
        for (DynamicObject formula : formulaData) {
            formulaBase = formulaBaseMap.get(formula.getLong("formulabase.id"));
            if (formulaBase != null) {
                formula.set("number", formulaBase.getString("number"));
                formula.set("name", formulaBase.getString("name"));
                formula.set("modifier", userId);
                formula.set("modifytime", date);
                // Removing the matched base leaves only bases without a formula in the map. A
                // second formula row for the same base then finds null and is not refreshed. For
                // example, bases 1, 2 and 3 with rows for 1 and 3 leave only base 2 in the map.
                formulaBaseMap.remove(formula.getLong("formulabase.id"));
            }
        }
        DynamicObjectCollection formulaList = new DynamicObjectCollection();
        for (Map.Entry<Long, DynamicObject> entry : formulaBaseMap.entrySet()) {
            formulaBase = entry.getValue();
            // Each remaining base gets a new row with status A and enable "1". The row copies the
            // base's number and name and uses the same user and time for creator and modifier.
            tempFormula = formulaHelper.generateEmptyDynamicObject();
            tempFormula.set("formulabase", formulaBase.getPkValue());
            tempFormula.set("number", formulaBase.getString("number"));
            tempFormula.set("name", formulaBase.getString("name"));
            tempFormula.set("creator", userId);
            tempFormula.set("modifier", userId);
            tempFormula.set("createtime", date);
            tempFormula.set("modifytime", date);
            tempFormula.set("status", "A");
            tempFormula.set("enable", "1");
            formulaList.add(tempFormula);
        }
        // Update and save run only when they have rows, so a batch where every base already has a
        // formula skips the save call.
        if (formulaData.length > 0) {
            formulaHelper.update(formulaData);
        }
        if (formulaList.size() > 0) {
            formulaHelper.save(formulaList);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] formulaBaseList = e.getDataEntities();
        // This runs before the transaction, so the restored country and areatype are the values
        // that get saved.
        filterCountryUpdate(formulaBaseList);
    }

    /**
     * Restores the stored country and areatype onto each entity that already exists. An id of 0
     * marks an unsaved base, which is skipped, so a new base keeps the values entered. If no
     * entity has an id, the query is skipped entirely. For example, entity 7 with its country
     * changed on the form gets its stored country back.
     */
    private void filterCountryUpdate(DynamicObject[] dynamicObjects) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formulabase");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] dataStorageColl = helper.query("country,areatype", new QFilter[] {filter});
        Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
        // Indexed by id so each entity finds its stored row with one lookup.
        for (DynamicObject dataStorage : dataStorageColl) {
            long id = dataStorage.getLong("id");
            dataStorageMap.put(id, dataStorage);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            // An id with no stored row leaves that entity's values as entered.
            if (id != 0L && dataStorageMap.get(id) != null) {
                DynamicObject dataStorage = dataStorageMap.get(id);
                for (String field : areatypeFields) {
                    dynamicObject.set(field, dataStorage.get(field));
                }
            }
        }
    }
}
