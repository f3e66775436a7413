/*
 * Shared checks for importing salary file sub-tables. verifyPermOrgs looks up the batch's salary
 * files and amount-type salary items, fills the protected maps, and flags rows whose file's
 * management org the user has no data permission on. It must run before anything reads
 * salaryItemMap or the payroll group maps. The two per-row helpers then take an item from that map
 * to compare countries, and collect row numbers per item number.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资档案子表引入保存校验器抽象类
 */
public abstract class AbstractSalaryFileImportSaveValidator extends SWCDataBaseValidator {

    /**
     * 薪酬项目数据类型：金额
     */
    private static final long DATATYPE_AMOUNT = 1020L;

    /**
     * 引入数据中的金额类型薪酬项目，key:薪酬项目编码
     */
    protected Map<String, DynamicObject> salaryItemMap = new HashMap<>(16);

    /**
     * 引入档案的薪资核算组id
     */
    protected Set<Long> payrollGroupIdSet = new HashSet<>(16);

    /**
     * key:档案编号，value:薪资核算组id
     */
    protected Map<String, Long> payrollGroupIdMap = new HashMap<>(16);

    /**
     * key:人员id，value:档案编号
     */
    protected Map<Long, String> fileNumberPersonIdMap = new HashMap<>(16);

    /**
     * 校验引入档案的管理组织数据权限，并加载档案和薪酬项目信息
     *
     * @param dataEntities 引入数据
     */
    protected void verifyPermOrgs(ExtendedDataEntity[] dataEntities) {
        // Holds the ids of the files referenced by the import rows; because it is a set, rows that
        // share a file query it only once.
        Set<Long> salaryFileIds = new HashSet<>(dataEntities.length);
        Set<String> salaryItemNumbers = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyobj = dataEntity.getDataEntity();
            long salaryFileId = dyobj.getLong("salaryfile.id");
            // A zero id is left out of the query, so a row without a file never reaches the
            // lookup.
            if (salaryFileId != 0L) {
                salaryFileIds.add(salaryFileId);
            }
            DynamicObjectCollection entryColl = dyobj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyObj : entryColl) {
                String salaryItemNumber = entryDyObj.getString("salaryitem.number");
                // Blank item numbers are skipped so they never enter the item query.
                if (SWCStringUtils.isNotEmpty(salaryItemNumber)) {
                    salaryItemNumbers.add(salaryItemNumber);
                }
            }
        }
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = fileHelper.query("id,number,org,payrollgroup,person",
                new QFilter[]{new QFilter("id", "in", salaryFileIds)});
        // Files are indexed by id so the permission loop can find each row's file without another
        // query.
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.length);
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
            String fileNumber = salaryFile.getString("number");
            long payrollGroupId = salaryFile.getLong("payrollgroup.id");
            // These protected maps stay filled after the call, so later checks can read them.
            payrollGroupIdSet.add(payrollGroupId);
            payrollGroupIdMap.put(fileNumber, payrollGroupId);
            fileNumberPersonIdMap.put(salaryFile.getLong("person.id"), fileNumber);
        }
        // 超级管理员不校验数据权限
        if (!SWCPermissionServiceHelper.isSuperUser()) {
            // The org id list from getHasPermOrgs decides the check: a file whose org.id is not in
            // it is rejected.
            List<Long> hasPermOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", this.entityKey, "4730fc9f000003ae")
                    .getHasPermOrgs();
            // The message is loaded once and then formatted for each failing row with the file
            // number.
            String errorMsg = ResManager.loadKDString("薪酬档案编号：%s 您没有该档案管理组织的数据权限，不支持引入",
                    "AbstractSalaryFileImportSaveValidator_0", "swc-hsas-opplugin");
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject salaryFile = salaryFileMap.get(dataEntity.getDataEntity().getLong("salaryfile.id"));
                // A row whose file id the query did not return gets a null lookup and is not
                // reported here.
                if (salaryFile != null && !hasPermOrgs.contains(salaryFile.getLong("org.id"))) {
                    addFatalErrorMessage(dataEntity, String.format(errorMsg, salaryFile.getString("number")));
                }
            }
        }
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter salaryItemFilter = new QFilter("number", "in", salaryItemNumbers);
        // Only items with datatype DATATYPE_AMOUNT are loaded, so a row whose item is of another
        // type finds nothing in salaryItemMap.
        salaryItemFilter.and("datatype", "=", DATATYPE_AMOUNT);
        DynamicObject[] salaryItems = salaryItemHelper.query("id,number,name,enable,isfixeditem,areatype,country",
                new QFilter[]{salaryItemFilter});
        for (DynamicObject salaryItem : salaryItems) {
            salaryItemMap.put(salaryItem.getString("number"), salaryItem);
        }
    }

    /**
     * 校验薪酬项目的国家地区与档案薪资核算组的国家地区是否相符
     *
     * @param dataEntity 引入数据
     * @param salaryItem 薪酬项目，为空时不校验
     * @param salaryFileNumber 档案编号
     * @param rowIndex 行号
     */
    protected void verifySalaryitemArear(ExtendedDataEntity dataEntity, DynamicObject salaryItem, String salaryFileNumber,
            int rowIndex) {
        if (salaryItem == null) {
            return;
        }
        long itemCountryId = salaryItem.getLong("country.id");
        // The group's country is read from the import row's own file reference, not from the files
        // loaded in verifyPermOrgs.
        long groupCountryId = dataEntity.getDataEntity().getLong("salaryfile.payrollgroup.country.id");
        // 一般地区的薪酬项目不带国家地区，适用于所有薪资核算组
        if (itemCountryId != 0L && itemCountryId != groupCountryId) {
            // Example: item country 5 against group country 7 gives this error, while item country
            // 0 passes for any group. rowIndex is printed exactly as the caller passes it.
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 薪酬项目:%s所属国家地区与该档案的薪资核算组所属国家地区不同",
                    "AbstractSalaryFileImportSaveValidator_1", "swc-hsas-opplugin"), salaryFileNumber, rowIndex,
                    salaryItem.getString("number"));
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 记录薪酬项目出现的行号，重复的由调用方统一提示
     *
     * @param dataEntity 引入数据
     * @param salaryItemNumber 薪酬项目编码，为空时不记录
     * @param salaryItemRowMap key:薪酬项目编码，value:出现的行号
     * @param rowIndex 行号
     */
    protected void verifyDuplicateSalaryitem(ExtendedDataEntity dataEntity, String salaryItemNumber,
            Map<String, List<Integer>> salaryItemRowMap, int rowIndex) {
        if (SWCStringUtils.isEmpty(salaryItemNumber)) {
            return;
        }
        // The row is only recorded here; no message is added. Example: item X on rows 2 and 5
        // leaves X mapped to [2, 5], and any list longer than one marks a duplicate.
        salaryItemRowMap.computeIfAbsent(salaryItemNumber, k -> new ArrayList<>(4)).add(rowIndex);
    }
}
