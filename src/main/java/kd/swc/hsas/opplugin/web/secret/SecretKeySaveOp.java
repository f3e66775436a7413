/*
 * Keeps one encryption key record in hsas_secretkey. Inside the transaction, the save-confirm key
 * encrypts the key typed on the form and then inserts or updates that record. The clear key
 * deletes the record and empties the helper's cached keys.
 */
package kd.swc.hsas.opplugin.web.secret;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.encrypt.MultiEncryptHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description:数据加密密钥保存操作类
 * 
 */
public class SecretKeySaveOp extends SWCDataBaseOp {
    
    private static final String DONOTHING_CLEAR = "donothing_clear";
    private static final String DONOTHING_SAVECONFIRM_YES = "donothing_saveconfirm_yes";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	String opKey = e.getOperationKey();
    	// Any other operation key falls to the default and changes nothing.
    	switch (opKey) {
		case DONOTHING_SAVECONFIRM_YES:
			refreshSecretKey(e);
			break;
		case DONOTHING_CLEAR:
			clearSecretKey();
			break;
		default:
			break;
		}
    }
    
    /**
     * 清除密钥信息
     */
	private void clearSecretKey() {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
		DynamicObject dynamicObject = helper.queryOne("secretkey,modifytime", new QFilter[]{});
		// With no stored record, nothing is deleted and the cache is left as it is.
		if(dynamicObject!=null) {
			helper.deleteOne(dynamicObject);
			// 清空缓存信息
			MultiEncryptHelper.clearSecretKeyMap();
		}
	}

	/**
     * 保存时刷新密钥信息
     */
	private void refreshSecretKey(BeginOperationTransactionArgs e) {
		// Only the first data entity is read; any others in the operation are ignored.
		String secretKey = e.getDataEntities()[0].getString("textfield_secret");
		// 获取加密后的密钥
		String dataKey = MultiEncryptHelper.getSecretKey("1",secretKey);
		saveData(dataKey);
	}
	
	private void saveData(String dataKey){
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
		// With an empty filter array, whichever record queryOne returns is the one that gets
		// updated.
		DynamicObject dynamicObject = helper.queryOne("secretkey,modifytime,modifier", new QFilter[]{});
		String currUserId = RequestContext.get().getUserId();
		
		// A new record gets creator and createtime; an existing one gets modifier and modifytime,
		// so its creator fields stay as they were.
		if(dynamicObject == null) {
			DynamicObject insertObject = helper.generateEmptyDynamicObject();
			insertObject.set("secretkey", dataKey);
			insertObject.set("creator", currUserId);
			insertObject.set("createtime", new Date());
			
			helper.saveOne(insertObject);
		}else {
			dynamicObject.set("secretkey", dataKey);
			dynamicObject.set("modifier", currUserId);
			dynamicObject.set("modifytime", new Date());
			
			helper.updateOne(dynamicObject);
		}
		
	}
}
