/*
 * Splits imported tax-file rows into rows that are pushed and rows kept for the save. Rows with no
 * failmsg are grouped by taxappnumber and pushed one group at a time through
 * SalaryTaxFileRelServiceHelper. Each pushed row that succeeds gets an hsas_salarytaxfilerel row.
 * Rows that already had a failmsg, plus pushed rows reported as failed, become the operation's
 * data entities, so the rest of the operation handles only them. With no such rows left the
 * operation is cancelled.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsas.opplugin.validator.salaryfile.TaxFileImportSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * {@link TaxFileImportSaveOp}<br>
 * Plugin to separate the import data (only for tax files) into success/failure groups
 *
 */
public class TaxFileImportSaveOp extends AbstractOperationServicePlugIn {
	private static final Log LOGGER = LogFactory.getLog(TaxFileImportSaveOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new TaxFileImportSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        // Validation-only runs stop here, before any grouping or pushing.
        if (StringUtils.equals(getOption().getVariableValue("op", ""),
            "validate")) {
            e.setCancel(true);
            return;
        }
        
        DynamicObject[] taxFileTmps  = e.getDataEntities();
        
        // taxFileTmpList collects the rows kept for the operation and successTaxFileList the rows
        // to link; both are filled by the grouping loop and by pushTaxFiles.
        List<DynamicObject> taxFileTmpList = new ArrayList<>(taxFileTmps.length);
        List<DynamicObject> successTaxFileList = new ArrayList<>(taxFileTmps.length);
        Map<String, List<DynamicObject>> taxFilePushMap = new HashMap<>(16);
        // 分组
        for (int i = 0; i < taxFileTmps.length; i++) {
        	DynamicObject taxFileTmp = taxFileTmps[i];
        	taxFileTmp.getString("taxappnumber");
        	// An empty failmsg marks a row to push, and rows sharing a taxappnumber go into one
        	// list; three rows of app X and one of app Y make two push calls.
        	if (SWCStringUtils.isEmpty(taxFileTmp.getString("failmsg"))){
        		String taxAppNumber = taxFileTmp.getString("taxappnumber");
        		if (!taxFilePushMap.containsKey(taxAppNumber)) {
        			taxFilePushMap.put(taxAppNumber, new ArrayList<>(10));
        		}
        		List<DynamicObject> taxFileList = taxFilePushMap.get(taxAppNumber);
        		taxFileList.add(taxFileTmp);
        	} else {
        		 taxFileTmpList.add(taxFileTmp);
        	}
        }
        // 执行上传操作
        pushTaxFiles(taxFilePushMap, taxFileTmpList, successTaxFileList);
        
		LOGGER.info("个税推送数据保存结束");
		if (successTaxFileList.size() > 0) {
			// 保存关联关系
			saveSalaryTaxFileRel(successTaxFileList);
		}
		LOGGER.info("保存个税与发薪关联关系结束");
		// Example: of five rows, one has a failmsg and four are pushed, with one reported as
		// failed. Three relations are saved and the operation continues with two rows. If no rows
		// are kept, the operation is cancelled.
		if (taxFileTmpList.size() == 0) {
			e.setCancel(true);
		} else {
			e.setDataEntities(taxFileTmpList.toArray(new DynamicObject[taxFileTmpList.size()]));
		}
    }
    
    /**
  	 * 执行保存关联关系
  	 * 
  	 * @param successTaxFile
  	 */
  	private void saveSalaryTaxFileRel(List<DynamicObject> successTaxFile) {
  		// Each successful row yields one relation row, and all relation rows are saved in a single
  		// call.
  		SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
  		Object[] pkIds = new Object[successTaxFile.size()];
  		// 插入关联关系表
  		List<DynamicObject> relations = new ArrayList<>(successTaxFile.size());
  		for (int i = 0; i < pkIds.length; i++) {
  			DynamicObject taxEntity = successTaxFile.get(i);
  			pkIds[i] = taxEntity.get("id");
  			relations.add(convertTaxFileTempToRel(relDataServiceHelper, taxEntity));
  		}

  		// Relation rows are saved inside a required transaction. On an exception the transaction
  		// is marked for rollback, and the error is logged and rethrown so the operation fails.
  		TXHandle txHandle = TX.required();
  		try {
  			relDataServiceHelper.save(relations.toArray(new DynamicObject[0]));
  		} catch (Exception e) {
  			LOGGER.error("Error occurs when relate salary and tax files", e);
  			txHandle.markRollback();
  			throw e;
  		} finally {
  			txHandle.close();
  		}
  	}

  	/**
  	 * Copies creator, modifier, person and salaryfile from the import row; both timestamps are set
  	 * to the current time and status is fixed to "C".
  	 */
  	private DynamicObject convertTaxFileTempToRel(SWCDataServiceHelper relDataServiceHelper,
  			DynamicObject taxEntity) {
  		DynamicObject relEntity = relDataServiceHelper.generateEmptyDynamicObject();
  		relEntity.set("creator", taxEntity.get("creator"));
  		relEntity.set("createtime", new Date());
  		relEntity.set("modifier", taxEntity.get("modifier"));
  		relEntity.set("modifytime", new Date());
  		relEntity.set("status", "C");
  		relEntity.set("person", taxEntity.get("person"));
  		relEntity.set("salaryfile", taxEntity.get("salaryfile"));
  		// The taxfile reference is built as an itc_taxfile object from the import row's taxfile
  		// id.
  		relEntity.set("taxfile", relDataServiceHelper.generateDynamicObject(
  				"itc_taxfile", taxEntity.get("taxfile"), "id"));
  		return relEntity;
  	}

	/**
	 * 推送抄送个税档案
	 */
	private void pushTaxFiles(Map<String, List<DynamicObject>> taxFilePushMap, List<DynamicObject> taxFileTmpList, List<DynamicObject> successTaxFileList) {
		// Makes one push call per taxappnumber group, passing that group's list as collected in
		// the grouping loop.
		for (Map.Entry<String, List<DynamicObject>> entry : taxFilePushMap.entrySet()) {
			List<DynamicObject> taxFilePushList = entry.getValue();
			BatchResult<DynamicObject> batchResult = SalaryTaxFileRelServiceHelper.pushTaxFilesByApp(
					entry.getKey(), 2, taxFilePushList);
			// A fully successful batch moves the whole group to the success list.
			if(batchResult.isSuccess()){
				taxFilePushList.forEach(obj -> successTaxFileList.add(obj));
			} else {
				List<DynamicObject> failTaxFileList = batchResult.getFailResult();
				// Failed rows are matched by their "id" value. A group row whose id is missing
				// from the fail result counts as pushed, and the rest stay for the operation.
				HashMap<Long, DynamicObject> failTaxFileMap = new HashMap<>(failTaxFileList.size());
				failTaxFileList.forEach(obj ->{
					failTaxFileMap.put(obj.getLong("id"), obj);
				});
				
				for (DynamicObject taxFileTmp : taxFilePushList) {
					Long id = taxFileTmp.getLong("id");
					if (failTaxFileMap.containsKey(id)) {
						taxFileTmpList.add(taxFileTmp);
					} else {
						successTaxFileList.add(taxFileTmp);
					}
				}
			}
		}
	}
}
