/*
 * Checks cost allotment settings when they are saved and checks record status before they are
 * deleted. On the three save operations, each entity's entry rows are scanned once. The scan
 * counts rows flagged isrevealdetail and the rows that are not, sums allotrate per salary item id,
 * and runs the per-row checks. Entity-level rate checks run only if every row passes the
 * rate/amount check, and which check runs depends on how many rows are flagged. On delete, the
 * stored records are queried by id and those whose status is not "A" get an error. A map from id
 * to salary file number text is then put into the page cache named by the pageId option.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 成本分摊设置 校验类
 */
public class CostAllotValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {
		// Dispatches on the operation key; any key other than the five listed does nothing.
		switch (getOperateKey()) {
		case "save":
		case "formsave":
		case "saveafteraudit":
			// Counters and maps are created fresh inside the loop, so each entity is judged only
			// on its own rows.
			for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
				DynamicObject object = dataEntity.getDataEntity();
				DynamicObjectCollection rows = object.getDynamicObjectCollection("entryentity");
				Integer isRevealDetailQty = 0;
				Integer isNotRevealDetailQty = 0;
				// Keyed by salary item id, with each value being the sum of allotrate over all
				// rows for that item.
				Map<String,BigDecimal> salaryItemAndRates = new HashMap<String,BigDecimal>();
				Map<String,String> salaryItemAndName = new HashMap<String,String>();
				BigDecimal zero = new BigDecimal(0);
				boolean isValidate = true;
				int size = rows.size();
				for (int i = 0; i < size; i++) {
					DynamicObject rowDyobj = rows.get(i);
					DynamicObject salaryItemDyobj = rowDyobj.getDynamicObject("salaryitem");
					if (rowDyobj.getBoolean("isrevealdetail")) {
						isRevealDetailQty++;
					} else {
						isNotRevealDetailQty++;
					}
					// Rows without a salary item add nothing to the rate sums or the name map.
					if(null != salaryItemDyobj) {
						sumUpAlloctRate(rowDyobj,salaryItemAndRates);
						salaryItemAndName.put(salaryItemDyobj.getString("id"), salaryItemDyobj.getString("name"));
					}
					// Errors from this check do not change isValidate, so the entity-level checks
					// can still run after it.
					validateIsRevealDetailAndSalaryItem(salaryItemDyobj,rowDyobj,dataEntity,i);
					boolean isRateAndAmountPass = validateRateAndAmount(rowDyobj,i,dataEntity);
					// Once any row fails, isValidate stays false; for example, rows that pass,
					// fail and pass give false.
					isValidate &= isRateAndAmountPass;
				}
				if(isValidate) {
					// With no flagged row, every item needs a nonzero rate sum and then exactly
					// 100. For example, rows of 60 and 40 for one item pass, while an item set
					// only by amount sums to 0 and fails first.
					if( isRevealDetailQty == 0) {
						boolean isPass = validateHasAlloctAmountWithAlloctRate(salaryItemAndName,salaryItemAndRates,dataEntity,zero);
						if(isPass) {
							validateEverySalaryItemSetAlloctRateEqualToHundred(salaryItemAndRates,dataEntity);
						}
					} else if(isRevealDetailQty == 1) {
						// With exactly one flagged row, other rows may leave an item below 100 but
						// not above it. A flagged row on its own is an error.
						if(isNotRevealDetailQty > 0) {
							validateEverySalaryItemSetAlloctRateLessThanOrEqualToHundred(salaryItemAndRates,dataEntity);
						}else {
							validateIsOnlyRevealDetailQty(dataEntity);
						}
					}else {
						// Reached when two or more rows are flagged.
						validateIsRevealDetailQty(dataEntity);
					}
				}
			}
			break;
		case "delete":
			deleteDataBeforeValidate(getDataEntities());
			break;
		default:
			break;
		}
	}

	/**
	 * 无兜底成本中心时，每个薪酬项目的承担比例之和不能为空或为0
	 * @param salaryItemAndName
	 * @param salaryItemAndRates 薪酬项目和对应的承担比例
	 * @param dataEntity
	 * @param zero
	 */
	private boolean validateHasAlloctAmountWithAlloctRate(Map<String, String> salaryItemAndName,Map<String,BigDecimal> salaryItemAndRates,
			ExtendedDataEntity dataEntity, BigDecimal zero) {
		// Reports every item whose sum is null or zero rather than stopping at the first, and
		// returns false if any was found.
		boolean isPass = true;
		int i = 0;
		for (Map.Entry<String, BigDecimal> entry : salaryItemAndRates.entrySet()) {
			String salaryItemId = entry.getKey();
			// 'value'是承担总比例
			BigDecimal alloctRate = entry.getValue();
			// i is the 1-based position in the map iteration, and that is the number the message
			// shows.
			i++;
			// compareTo ignores scale, so 0.00 is treated as zero here.
			if (null == alloctRate || alloctRate.compareTo(zero) == 0) {
				isPass = false;
				String slaryItemName =salaryItemAndName.get(salaryItemId);
				String errorMsg = String.format(ResManager.loadKDString("第%s行 %s项目仅设置了最高承担金额，剩余费用还需设置兜底成本中心，或按比例承担的成本中心且承担比例之和必须为100%%", "CostAllotValidator_0",
						"swc-hsas-opplugin", new Object[] {}), i, slaryItemName);
				addFatalErrorMessage(dataEntity, errorMsg);
			}
		}
		return isPass;
	}

	/**
	 * 每个薪酬项目对应的承担比例之和必须等于100%
	 * @param salaryItemAndRates
	 * @param dataEntity
	 */
	private void validateEverySalaryItemSetAlloctRateEqualToHundred(Map<String,BigDecimal> salaryItemAndRates,ExtendedDataEntity dataEntity) {
		BigDecimal hundred = new BigDecimal(100);
		salaryItemAndRates.forEach((salaryItemId,alloctRate) -> {});
		// Both bounds are checked with compareTo, so 100.00 passes, 99.5 gives the "less than"
		// message and 100.5 gives the "greater than" message.
		int i = 0;
		for (Map.Entry<String, BigDecimal> entry : salaryItemAndRates.entrySet()) {
			i++;
			// 'value'是承担总比例，必须等于100%
			BigDecimal alloctRate = entry.getValue();
			// Items whose sum is null are skipped.
			if (null != alloctRate) {
				if (alloctRate.compareTo(hundred) < 0) {
					String erroMsg = String.format(ResManager.loadKDString("第%s行 有薪酬成本承担比例之和小于100%%", "CostAllotValidator_1",
							"swc-hsas-opplugin", new Object[] {}), i);
					addFatalErrorMessage(dataEntity, erroMsg);
				} else if (alloctRate.compareTo(hundred) > 0) {
					String erroMsg = String.format(ResManager.loadKDString("第%s行 有薪酬成本承担比例之和大于100%%", "CostAllotValidator_2",
							"swc-hsas-opplugin", new Object[] {}), i);
					addFatalErrorMessage(dataEntity, erroMsg);
				}
			}
		}
	}
	/**
	 * 每个薪酬项目对应的承担比例之和不能超过100%
	 * @param salaryItemAndRates
	 * @param dataEntity
	 */
	private void validateEverySalaryItemSetAlloctRateLessThanOrEqualToHundred(Map<String,BigDecimal> salaryItemAndRates,ExtendedDataEntity dataEntity) {
		// Only the upper bound is checked here: items of 70 plus 40 give 110 and an error, while
		// 80 passes. Each item over 100 adds its own message.
		BigDecimal hundred = new BigDecimal(100);
		for (Map.Entry<String, BigDecimal> entry : salaryItemAndRates.entrySet()) {
			BigDecimal alloctRate = entry.getValue();
			if (null != alloctRate && alloctRate.compareTo(hundred) > 0) {
				String erroMsg = ResManager.loadKDString("成本中心承担比例之和超过了100%", "CostAllotValidator_3",
						"swc-hsas-opplugin", new Object[] {});
				addFatalErrorMessage(dataEntity, erroMsg);
			}
		}
	}
	private void sumUpAlloctRate(DynamicObject rowDyobj, Map<String, BigDecimal> salaryItemAndRates) {
		String salaryItemId = rowDyobj.getString("salaryitem.id");
		BigDecimal alloctRate = salaryItemAndRates.get(salaryItemId);
		// The first row for an item stores its rate and later rows add to it; for example, 30 then
		// 70 gives 100.
		if (null == alloctRate) {
			salaryItemAndRates.put(salaryItemId, rowDyobj.getBigDecimal("allotrate"));
		}else {
			alloctRate = alloctRate.add(rowDyobj.getBigDecimal("allotrate"));
			salaryItemAndRates.put(salaryItemId, alloctRate);
		}
	}

	/**
	 * “是否兜底成本中心”为“是”的数据，其“薪酬项目”应为空
	 * “是否兜底成本中心”为“否”的数据，其“薪酬项目”必填
	 * @param salaryItemDyobj
	 * @param rowDyobj
	 * @param dataEntity
	 * @param i 分录行下标
	 */
	private void validateIsRevealDetailAndSalaryItem(DynamicObject salaryItemDyobj, DynamicObject rowDyobj,
			ExtendedDataEntity dataEntity,int i) {
		 // i arrives as a 0-based index and is raised to the 1-based row number shown in messages.
		 i++;
		 if(rowDyobj.getBoolean("isrevealdetail")) {
			 if(null != salaryItemDyobj) {
				 String erroMsg = String.format(ResManager.loadKDString("第%s行 兜底的成本中心记录，其薪酬项目应为空", "CostAllotValidator_4", "swc-hsas-opplugin", new Object[] {}), i);
				 addFatalErrorMessage(dataEntity, erroMsg);
			 }
		 }else {
			if(null == salaryItemDyobj) {
				String erroMsg = String.format(ResManager.loadKDString("第%s行 非兜底的成本中心记录，其薪酬项目不能为空", "CostAllotValidator_5", "swc-hsas-opplugin", new Object[] {}), i);
				addFatalErrorMessage(dataEntity, erroMsg);
			 }
		 }
	}
	
	/**
	 * “是否兜底成本中心”为“是”的数据只能有一个
	 */
	private void validateIsRevealDetailQty(ExtendedDataEntity dataEntity) {
		 String erroMsg = ResManager.loadKDString("仅能有一个兜底的成本中心", "CostAllotValidator_6", "swc-hsas-opplugin", new Object[] {});
		 addFatalErrorMessage(dataEntity, erroMsg);
	}
	/**
	 * 分摊设置不能仅维护兜底的成本中心，所有需进成本报表和到财务记账的薪酬项目都需在此列明，并设置分摊规则
	 */
	private void validateIsOnlyRevealDetailQty(ExtendedDataEntity dataEntity) {
		 String erroMsg = ResManager.loadKDString("分摊设置不能仅维护兜底的成本中心，所有需进成本报表和到财务记账的薪酬项目都需在此列明，并设置分摊规则",
				 "CostAllotValidator_7", "swc-hsas-opplugin", new Object[] {});
		 addFatalErrorMessage(dataEntity, erroMsg);
	}
	/**
	 * 非兜底行【承担比例（%）】和【最高承担金额】有且只能有一个必填
	 * @param rowDyobj
	 * @param i
	 * @param dataEntity
	 * @return 校验是否通过
	 */
	private boolean validateRateAndAmount(DynamicObject rowDyobj, int i, ExtendedDataEntity dataEntity) {
		// Flagged rows are exempt from the rate/amount rule and always pass.
		if(rowDyobj.getBoolean("isrevealdetail")) {
			return true;
		}else {
			// Fails when both values are nonzero or both are zero, and passes when exactly one is
			// nonzero. For example, rate 50 with amount 0 passes, and rate 50 with amount 1000
			// fails.
			if(rowDyobj.getBigDecimal("allotrate").compareTo(new BigDecimal(0)) != 0 &&
					rowDyobj.getBigDecimal("allotamount").compareTo(new BigDecimal(0)) != 0||
						rowDyobj.getBigDecimal("allotrate").compareTo(new BigDecimal(0)) == 0
							&& rowDyobj.getBigDecimal("allotamount").compareTo(new BigDecimal(0)) ==0) {
				String erroMsg = String.format(ResManager.loadKDString("费用分摊设置 第%s行 承担比例(%%)和最高承担金额有且只能有一项必填",
						"CostAllotValidator_8", "swc-hsas-opplugin", new Object[] {}), i+1);
				addFatalErrorMessage(dataEntity, erroMsg);
				return false;
			}else {
				return true;
			}
		}				
	}
	private void deleteDataBeforeValidate(ExtendedDataEntity[] dataEntities) {
		// The one builder is reused for every message, and setLength(0) clears it before each one.
		StringBuilder sb = new StringBuilder();
		final String salaryfileNumberMsg = ResManager.loadKDString("档案编号", "CostAllotValidator_9",
				"swc-hsas-opplugin", new Object[] {});
		final String errorMsg = ResManager.loadKDString("只能删除待生效的数据！", "CostAllotValidator_10",
				"swc-hsas-opplugin", new Object[] {});
		List<Long> pkIds = getPkIds(dataEntities);
		DynamicObject[] costAllots = queryCostAllots(pkIds);
		Map<Object, String> billNos = new HashMap<>(costAllots.length);
		// The cache is tied to the page identified by the operation's pageId variable.
		String pageId = getOption().getVariableValue("pageId");
		SWCPageCache pageCache = new SWCPageCache(pageId);
		for (DynamicObject dbObj : costAllots) {
			// 按id记录档案编号，存入页面缓存
			sb.setLength(0);
			sb.append(salaryfileNumberMsg).append(dbObj.getString("salaryfile.number"));
			billNos.put(dbObj.getLong("id"), sb.toString());
			// Each record whose status is not "A" gets a non-fatal error on its matching entity,
			// while its id still goes into the cached map.
			if (!"A".equals(dbObj.getString("status"))) {		
				ExtendedDataEntity dataEntity = getExtendedDataEntityById(dbObj.getLong("id"));
				sb.setLength(0);
				sb.append(salaryfileNumberMsg).append(dbObj.getString("salaryfile.number")).append(':')
						.append(errorMsg);
				this.addErrorMessage(dataEntity, sb.toString());
			}
		}
		// Holds "label + file number" for every queried record, under the key "costallotBillNos".
		pageCache.put("costallotBillNos", billNos);
	}
	private List<Long> getPkIds(ExtendedDataEntity[] dataEntities) {
		// Ids are collected in the same order as the entity array, one per entity.
		List<Long> pkIds = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			Long pkId = dynamicObject.getLong("id");
			pkIds.add(pkId);
		}
		return pkIds;
	}
	private DynamicObject[] queryCostAllots(List<Long> pkIds) {
		// A single "in" filter fetches all the records in one query.
		QFilter idFilter = new QFilter("id", "in", pkIds);
		QFilter[] queryFilters = new QFilter[] { idFilter };
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(this.entityKey);
		// Only these fields are loaded; status and salaryfile.number are the ones read during
		// delete checking.
		String selectProperties = "id,status,masterid,salaryfile.number";
		DynamicObject[] costAllots = serviceHelper.query(selectProperties, queryFilters);
		return costAllots;
	}
	private ExtendedDataEntity getExtendedDataEntityById(Long id) {
		// Linear search by id that returns null when no entity matches.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			Long pkId = dynamicObject.getLong("id");
			if (pkId.compareTo(id) == 0) {
				return dataEntity;
			}
		}
		return null;
	}
}
