/*
 * Links salary files to tax files. pushTaxFilesByApp sends the tax file import rows of one
 * declaring unit to TaxFileReceiveService and maps the returned failures back onto those rows.
 * validateRel decides whether a salary file may get a new or edited link. Failures are matched by
 * the id field, so ids within taxFiles must be unique.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.itc.service.TaxFileReceiveService;

/**
 * 薪资档案与个税档案关联服务
 */
public class SalaryTaxFileRelServiceHelper {

    private SalaryTaxFileRelServiceHelper() {
    }

    /**
     * 按申报单位推送个税档案到个税系统
     *
     * @param taxAppNumber 申报单位编码
     * @param mode 1:仅校验 2:推送
     * @param taxFiles 个税档案引入数据(id, taxfile, person)
     * @return 推送失败的数据，已写入 failreason、failmsg
     */
    public static BatchResult<DynamicObject> pushTaxFilesByApp(String taxAppNumber, int mode,
        List<DynamicObject> taxFiles) {
        // Each row becomes a plain map of id, taxfile and person id, the form the receiving
        // service takes.
        List<Map<String, Object>> pushFiles = new ArrayList<>(taxFiles.size());
        Map<Long, DynamicObject> taxFileMap = new HashMap<>(taxFiles.size());
        for (DynamicObject taxFile : taxFiles) {
            Map<String, Object> pushFile = new HashMap<>(4);
            pushFile.put("id", taxFile.getLong("id"));
            pushFile.put("taxfile", taxFile.getLong("taxfile"));
            pushFile.put("person", taxFile.getLong("person.id"));
            pushFiles.add(pushFile);
            // Rows are indexed by id so that the failure maps returned by the service can be
            // joined back to them; with duplicate ids, the last row wins.
            taxFileMap.put(taxFile.getLong("id"), taxFile);
        }
        BatchResult<DynamicObject> result = new BatchResult<>();
        // Each returned map describes one failure, and its id must be one of the pushed ids; no
        // failures means the result reports success. mode is passed on unchanged.
        for (Map<String, Object> fail : TaxFileReceiveService.receiveTaxFiles(taxAppNumber, mode, pushFiles)) {
            DynamicObject taxFile = taxFileMap.get((Long) fail.get("id"));
            taxFile.set("failreason", fail.get("failreason"));
            taxFile.set("failmsg", fail.get("failmsg"));
            result.addFail(taxFile);
        }
        return result;
    }

    /**
     * 校验薪资档案能否关联个税档案：已确认增员申报齐套的档案不能再关联，一个档案只能有一条生效的关联关系
     *
     * @param taxFileTmp 个税档案引入数据
     * @param salaryFile 薪资档案
     * @param relId 当前关联关系id，新增时为0
     * @param addTaxFileCheckbox 增员申报齐套性确认
     * @param relHelper 关联关系数据服务
     * @return 校验结果
     */
    public static BaseResult<Object> validateRel(DynamicObject taxFileTmp, DynamicObject salaryFile, long relId,
        boolean addTaxFileCheckbox, SWCDataServiceHelper relHelper) {
        String fileNumber = salaryFile.getString("number");
        // A confirmed add-declaration completeness flag fails before any query runs.
        if (addTaxFileCheckbox) {
            return BaseResult.fail(String.format(ResManager.loadKDString("薪资档案%s已确认增员申报齐套性，不能再关联个税档案。",
                "SalaryTaxFileRelServiceHelper_0", "swc-hsas-business", new Object[0]), fileNumber));
        }
        QFilter filter = new QFilter("salaryfile", "=", salaryFile.getLong("id"));
        // Only links on this salary file with status "C" count, excluding the link being edited;
        // relId is 0 for a new link.
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("id", "!=", relId));
        DynamicObject[] rels = relHelper.query("taxfile.number", new QFilter[] {filter});
        // The tax file number of the first link found is put into the message.
        if (rels.length > 0) {
            return BaseResult.fail(String.format(ResManager.loadKDString("薪资档案%1$s已关联个税档案%2$s，不能重复关联。",
                "SalaryTaxFileRelServiceHelper_1", "swc-hsas-business", new Object[0]), fileNumber,
                rels[0].getString("taxfile.number")));
        }
        return BaseResult.success();
    }
}
