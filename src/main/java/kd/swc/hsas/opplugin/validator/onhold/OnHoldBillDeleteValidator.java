/*
 * Validates deletion of on-hold bills and records the deletable ones in a page-scoped application
 * cache. Bills whose status is at or above the release code get a message naming the person and
 * salary file. Every other bill's id is mapped to "name(empnumber)" in the "billNoMap" entry,
 * which is written back under the same pageId.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class OnHoldBillDeleteValidator extends SWCDataBaseValidator{
	@Override
	public void validate(){
		
		ExtendedDataEntity[] dataEntities=this.getDataEntities();
		
		String pageId=getOption().getVariableValue("pageId");
		// The cache is keyed by the pageId option variable, so the same page's entries are read
		// and written.
		ISWCAppCache appCache = SWCAppCache.get(pageId);
		
		Map<Object, String> billNoMapAppCache=(Map<Object, String>)appCache.get("billNoMap", Map.class);
		
		if (billNoMapAppCache == null) {
			// An existing map is reused, so entries from earlier runs on the same page stay and
			// new ids are added to them.
			billNoMapAppCache=new HashMap(dataEntities.length);
		}
		for(ExtendedDataEntity dataEntity:dataEntities){
			
			DynamicObject onHold=dataEntity.getDataEntity();
			int onHoldStatus=onHold.getInt("status");
			
			String personName=onHold.getString("person.name");
			String personNo=onHold.getString("person.empnumber");
			String salaryFileNum=onHold.getString("salaryfile.number");
			
			//只有暂存状态可删除
			if(onHoldStatus>=OnHoldStatusEnum.STATUS_RELEASE.getCode()){
				// A status code at or above STATUS_RELEASE is rejected; lower codes count as
				// deletable.
				this.addMessage(dataEntity, 
						String.format(ResManager.loadKDString("%s(%s)：发薪档案号(%s)为%s，无法进行删除，只有暂存状态的数据才允许删除。","OnHoldBillDeleteValidator_0","swc-hsas-opplugin"),
						personName,personNo,salaryFileNum,OnHoldStatusEnum.getDesc(onHoldStatus)));
			}else{
				billNoMapAppCache.put(onHold.get("id"), String.format("%s(%s)", personName,personNo));
			}
		}
		// The map is stored even when no bill was added, so the cache entry always exists after
		// validation.
		appCache.put("billNoMap", billNoMapAppCache);
	}
}
