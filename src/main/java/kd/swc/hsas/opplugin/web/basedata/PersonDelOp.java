/*
 * Deletes persons and cascades the deletion to their related data. Field loading adds datasource.
 * Validation runs PersonDelValidator, with a list of entity names placed in the operation variable
 * ignorerefentityids. Inside the transaction, the rows of each listed related entity that belong
 * to the successful person ids are removed by filter.
 */
package kd.swc.hsas.opplugin.web.basedata;

import com.google.common.collect.ImmutableList;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.opplugin.validator.basedata.PersonDelValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 人员删除操作
 */
public class PersonDelOp extends AbstractOperationServicePlugIn {
    /**
     * Related entities purged by person id; the list is immutable and is iterated in this order.
     */
    private static final List<String> ALL_PERSON_RELATED_PAGES = new ImmutableList.Builder<String>()
            .add("hsas_personalinfo")
            .add("hsas_empposinfo")
            .add("hsas_empposinfoent")
            .add("hsas_perbankcard")
            .add("hsas_perprotitle")
            .add("hsas_perocpqual")
            .add("hsas_perpractqual")
            .build();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datasource");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // This is set before the validator is added; the entity names are joined by commas without
        // spaces.
        getOption().setVariableValue("ignorerefentityids", "hsas_personalinfo,hsas_personalinfohis,hsas_empposinfo,hsas_empposinfohis,hsas_empposinfoent,hsas_empposinfoenthis," +
                "hsas_empposinfowithent,hsas_empposinfo_enthis");
        e.addValidator(new PersonDelValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        List<Long> successPkIds = PersonHelper.getSuccessPkIds(e);
        // With no successful ids, no related entity is touched.
        if (!successPkIds.isEmpty()) {
            for (String entityId : ALL_PERSON_RELATED_PAGES) {
                // The entity this operation runs on is skipped, so when the deletion starts from
                // one of the listed pages, its own rows are not removed by this filter.
                if (!SWCStringUtils.equals(entityId, getBillEntityType().getName())) {
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
                    QFilter qFilter = new QFilter("person.id", "in", successPkIds);
                    // Each entity gets its own helper and a single filtered delete that covers all
                    // ids, so three persons still mean one delete per listed entity.
                    serviceHelper.deleteByFilter(new QFilter[]{qFilter});
                }
            }
        }
    }


}
