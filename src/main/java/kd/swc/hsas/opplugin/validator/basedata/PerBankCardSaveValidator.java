/*
 * Rejects saving a personal bank card when another record for the same person already holds the
 * same card number under the same card purpose. validate first runs the base validator's checks,
 * then, for the save operation only, passes each entity to validateCardPurpose, which queries
 * hsas_perbankcard and adds one fatal message on a clash.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PerBankCardSaveValidator extends SWCDataBaseValidator{
	@Override
    public void validate() {
		//新增、修改保存
		super.validate();
		if("save".equals(this.getOperateKey())) {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				//判断银行账号是否重复
				validateCardPurpose(dataEntity);
			}
		}
	}
	
	public void validateCardPurpose(ExtendedDataEntity extendDataEntity) {
		String bankCardNum = (String)extendDataEntity.getValue("bankcardnum");
		DynamicObject cardPurpose = (DynamicObject)extendDataEntity.getValue("cardpurpose");
		DynamicObject person = (DynamicObject)extendDataEntity.getValue("person");
		long personId = person.getLong("id");
		long cardPurposeId = cardPurpose.getLong("id");
		SWCDataServiceHelper serviceHelper=new SWCDataServiceHelper("hsas_perbankcard");
		//用途&卡号&人员范围内
		QFilter qCardPurposeIdFilter = new QFilter("cardpurpose.id","=",cardPurposeId);
		qCardPurposeIdFilter.and(new QFilter("bankcardnum","=",bankCardNum));
		QFilter qPersonIdFilter=new QFilter("person.id","=",personId);
		qCardPurposeIdFilter.and(qPersonIdFilter);
		//排除单据自己
		Long pkId = (Long)extendDataEntity.getValue("id");
		// Leaving out the entity's own id keeps an edited card from clashing with its stored copy.
		QFilter qSelfFilter=new QFilter("id","!=",pkId);
		qCardPurposeIdFilter.and(qSelfFilter);
		boolean isExists=serviceHelper.isExists(new QFilter[] { qCardPurposeIdFilter });
		// New records and edits alike are rejected when another card repeats them.
		if(isExists) {
			this.addFatalErrorMessage(extendDataEntity,ResManager.loadKDString("所选择的银行卡用途已有此银行卡号，不能重复新增！", 
		    		"PerBankCardSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
		}
	}
	
}
