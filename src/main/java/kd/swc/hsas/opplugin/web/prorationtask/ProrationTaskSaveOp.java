/*
 * Before the save transaction, fills in the history versions that a proration task refers to as of
 * its proration date. It sets the proration scheme version only when none is set, and always sets
 * the employment-position version and that version's entry version. Each lookup queries a history
 * entity for the record whose effective range bsed..bsled contains the proration date and whose
 * data status counts as valid. The bo id of the position version then keys the entry-version
 * lookup, so the two lookups must run in that order. ProrationTaskValidator is registered for
 * save.
 */
package kd.swc.hsas.opplugin.web.prorationtask;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.prorationtask.ProrationTaskValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 折算任务：保存操作
 */
public class ProrationTaskSaveOp extends SWCDataBaseOp {
	
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new ProrationTaskValidator());
	}
		
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction opens, so the version references set here are saved together
        // with each task.
        setProrationTaskInfo(e.getDataEntities());

	}

	private void setProrationTaskInfo(DynamicObject[] dyObjs) {

		for (DynamicObject dynamicObject : dyObjs) {
			// Starts as null and is passed by value, so setEmpposInfo fills only its own copy and
			// this variable stays null.
			Long empposInfoId = null;
			long salaryFileId = dynamicObject.getLong("salaryfile.id");
			Date prorationDate = dynamicObject.getDate("prorationdate");
	        DynamicObject prorationSch = dynamicObject.getDynamicObject("prorationsch");
	        DynamicObject prorationSchv = dynamicObject.getDynamicObject("prorationschv");	
	        
	        // 折算方案历史版本只在为空时查询
	        if (SWCObjectUtils.isEmpty(prorationSchv)) {
	            // A version already chosen on the task is kept; if the lookup finds no version,
	            // the field stays empty.
	            setProrationSchV(dynamicObject, prorationDate, prorationSch);     	
	        }
	        
	       setEmpposInfo(dynamicObject, empposInfoId, salaryFileId, prorationDate);

		}
		
	}

	 /**
     * 设置任职信息及任职经历的历史版本
     */
	private void setEmpposInfo(DynamicObject dynamicObject, Long empposInfoId, long salaryFileId, Date prorationDate) {
		// The position version is found by salary file and date; its bo field is the position
		// record id used for the entry lookup.
		DynamicObject empposInfoObj = getEmpposInfoVId(salaryFileId, prorationDate);
		if (!SWCObjectUtils.isEmpty(empposInfoObj)) {
		    empposInfoId = empposInfoObj.getLong("bo");
		}
		// Set even when nothing matched, in which case the reference is cleared; the entry lookup
		// then runs with a null position id.
		dynamicObject.set("empposinfov", empposInfoObj);
		dynamicObject.set("empposinfoentv", getEmppoInfoEntVid(empposInfoId, prorationDate));
	}
	 /**
     * 折算方案历史数据需要单独查询
     */
	private void setProrationSchV(DynamicObject dynamicObject, Date prorationDate,
			DynamicObject prorationSch) {
		DynamicObject prorationSchVObj = getProrationschv(prorationSch.getLong("id"), prorationDate);
		if (!SWCObjectUtils.isEmpty(prorationSchVObj)) {
		    dynamicObject.set("prorationschv", prorationSchVObj);
		} 
	}
	
	/**
	 * Inclusive bounds mean a version effective from the 1st to the 31st of a month matches a
	 * proration date on either day. Only id and prorationtype are loaded.
	 */
	private DynamicObject getProrationschv(Long id, Date prorationdate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationschhis");
		QFilter filter = new QFilter("bo", "=", id);
		// The scheme version's end date is inclusive: bsed <= date <= bsled.
		filter.and("bsed", "<=", prorationdate);
		filter.and("bsled", ">=", prorationdate);
		// Only versions whose datastatus is in the shared valid-status list count; other states
		// are skipped.
		filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
		// 查询字段
        String selectPropeties = "id,prorationtype";
        // 折算方案历史版本
        return helper.queryOne(selectPropeties, new QFilter[] { filter });
    }
      
    private DynamicObject getEmppoInfoEntVid(Long empposInfoId, Date prorationDate) {
        // Entry versions are keyed by empposorgrel, the position record id taken from the bo of
        // the position version.
        SWCDataServiceHelper empposInfoEntHelper = new SWCDataServiceHelper("hsas_empposorgrelentryhis");
        QFilter qFilter = new QFilter("empposorgrel", "=", empposInfoId);
        qFilter.and(new QFilter("bsed", "<=", prorationDate));
        // This end date is inclusive too, so a version ending on prorationdate still matches.
        qFilter.and(new QFilter("bsled", ">=", prorationDate));
        // Unlike the scheme lookup, this keeps every status except "-1" instead of listing the
        // valid ones.
        qFilter.and(new QFilter("datastatus", "!=", "-1"));
        return empposInfoEntHelper.queryOne("id", new QFilter[]{qFilter});
    }
    
  /**
   * 获取任职信息历史版本
   *
   * @param salaryFileId 薪资档案ID
   * @param prorationDate 折算日期
   * @return 任职信息历史版本
   */
    private DynamicObject getEmpposInfoVId(long salaryFileId, Date prorationDate) {
        // Loads id and bo, because setEmpposInfo needs bo to find the entry version.
        SWCDataServiceHelper empposinfoHelper = new SWCDataServiceHelper("hsas_empposorgrelhis");
        String selectProperties = "id,bo";
        QFilter qFilter = new QFilter("salaryfile", "=", salaryFileId);
        qFilter.and(new QFilter("bsed", "<=", prorationDate));
        qFilter.and(new QFilter("bsled", ">=", prorationDate));
        qFilter.and(new QFilter("datastatus", "!=", "-1"));
        return empposinfoHelper.queryOne(selectProperties, new QFilter[]{qFilter});
  }

    
}
