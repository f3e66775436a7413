/*
 * Save plugin for salary structures. It registers SalaryStruSaveValidator and, inside the
 * transaction, can point a salary file at its current structure. That write-back runs only when
 * the caller put a "writeback" variable in the operate option. It also reads "salaryfileid" and
 * "status" from that option, so callers must supply all three together. The structure chosen is
 * the one with the latest start date for that file, and the entity being saved is used when none
 * is found.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SalaryMultiBoServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryStruSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资结构主表保存插件
 */
public class SalaryStruOp extends SWCDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SalaryStruSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Only the key's presence matters, not its value, and only the first entity of the batch
		// is passed on.
		if(getOption().getVariables().containsKey("writeback")){
			// 表单保存时，回写页面信息
			setPkIdIntoSalaryFileDyobj(e.getDataEntities()[0]);
		}
	}

	/**
	 * 回写最新的薪资结构到薪资档案，已审核时同步写入薪资档案历史
	 */
	private void setPkIdIntoSalaryFileDyobj(DynamicObject dyobj){
		// The file id comes from the operate option rather than from the entity, so the file
		// updated is whatever the caller names.
		String salaryFileId = getOption().getVariableValue("salaryfileid");
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject salaryFileDyobj = serviceHelper.queryOne("salarystru",salaryFileId);
		SWCDataServiceHelper salaryStruHelper = new SWCDataServiceHelper("hsas_salarystru");
		// Sorting by startdate descending puts the structure with the latest start date at index
		// 0. For example, rows starting in January and July yield the July one.
		DynamicObject[] salaryStrus = salaryStruHelper.query("startdate", new QFilter[] { new QFilter("salaryfile.id", "=", salaryFileId) }, "startdate desc");
		Long salaryStruId;
		if (salaryStrus != null && salaryStrus.length != 0) {
			DynamicObject salaryStru = salaryStrus[0];
			salaryStruId = (Long)salaryStru.getPkValue();
		}else{
			// When the file has no structure rows, the id of the entity being saved is used
			// instead.
			salaryStruId = dyobj.getLong("id");
		}
		salaryFileDyobj.set("salarystru",salaryStruId);
		serviceHelper.updateOne(salaryFileDyobj);
		String status = getOption().getVariableValue("status");
		// Status C is the only value that also pushes the id into the salary file history. Any
		// other or absent status stops after the file update.
		if(SWCStringUtils.equals("C",status)){
			SalaryMultiBoServiceHelper.setPkIdToSalaryFileHis(salaryFileId,salaryStruId);
		}
	}
}
