/*
 * Operation plugin for the detail report's display scheme. It adds a save validator to those the
 * base class registers, and writes an info log before the transaction when the operation key is
 * save. Every other lifecycle hook is left empty.
 */
package kd.swc.hsas.opplugin.web.salaryrpt;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.salaryrpt.SalaryRptDisplaySchemeSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 明细查询报表默认展示方案
 */
public class SalaryDetailRptDisplaySchemeOp extends SWCDataBaseOp {

	private static final Log LOGGER = LogFactory.getLog(SalaryDetailRptDisplaySchemeOp.class);


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// This runs after the base class's validators are added, so both sets run for this
		// operation.
		e.addValidator(new SalaryRptDisplaySchemeSaveValidator());
	}

	@Override
	public void initialize(InitOperationArgs e) {
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();
		// Only the save key logs; any other key reaches the empty default, and a null key would
		// make the string switch throw NullPointerException.
		switch (operationKey){
			case "save":LOGGER.info("++++++++++++保存成功+++++++++++++++++++++");
				break;
			default:
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {

	}

}
