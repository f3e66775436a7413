/*
 * Blocks deleting cost-allocation detail records that share a payroll calculation record with
 * detail rows returned by AllotDetailHelper. It first gathers the distinct caltableid values of
 * the whole batch and queries the helper once with them. It then flags each record whose
 * caltableid appears in the result. The flag goes through addMessage with the person's name in
 * front. An allotbillStatus of "B" selects the bill-already-generated text, and any other status
 * selects the text about sibling details of the same calculation record.
 */
package kd.swc.hsas.opplugin.web.costallot.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 费用分摊计算明细删除校验
 */
public class AllotDetailDeleteValidator extends SWCDataBaseValidator {
	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// 待删除费用分摊明细的薪资核算任务ID集合（使用Set确保不重复）
		Set<Long> caltableIdSet = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject allotDetail = dataEntity.getDataEntity();
			Long caltableId = allotDetail.getLong("caltableid");
			caltableIdSet.add(caltableId);
		}

		if (caltableIdSet != null && !caltableIdSet.isEmpty()) {
			List<Long> illegalCaltableIds = getCaltableIds(new ArrayList<>(caltableIdSet));
			// 遍历待删除费用分摊明细
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject allotDetail = dataEntity.getDataEntity();
				Long caltable = allotDetail.getLong("caltableid");
				String allotBillStatus = allotDetail.getString("allotbillStatus");
				// Membership alone decides here: a record is flagged whenever its caltableid is in
				// the list, even when its own status is not "B".
				if (illegalCaltableIds.contains(caltable)) {
					// 已生成分配单、已分配：不允许删除费用分配明细
					if (StringUtils.equals("B", allotBillStatus)) {
						addMessage(dataEntity, allotDetail.getString("person.name") + ResManager
								.loadKDString("已生成费用分配单，不能删除明细记录！", "AllotDetailDeleteValidator_0", "swc-hsas-opplugin", new Object[0]));
					} else {
						// 同一核算任务下已完成分摊的人员费用分摊信息不允许删除
						addMessage(dataEntity, allotDetail.getString("person.name") + ResManager
								.loadKDString("相同薪资核算记录的部分分摊明细已生成分配单，此分摊明细不能删除", "AllotDetailDeleteValidator_1", "swc-hsas-opplugin", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * 获取已完成分摊的薪资核算ID集合
	 *
	 * @param calTableIds 全部薪资核算ID集合
	 * @return 无法删除费用分摊明细的薪资核算ID：同一核算任务下、已完成分摊的人员费用分摊信息不允许删除
	 */
	private List<Long> getCaltableIds(List<Long> calTableIds) {
		// 从费用分摊信息中取出所有已完成分摊的薪资核算ID
		DynamicObject[] allotedDetailArr = AllotDetailHelper.queryAllotDetailArrByCaltableIds("caltableid", calTableIds);

		// 存储已完成分摊的核算任务ID
		List<Long> illegalCaltableIds = new ArrayList<>(allotedDetailArr.length);
		// Several returned rows may carry the same caltableid, so the list can hold repeats. Only
		// contains() reads it, so the repeats change nothing.
		for (DynamicObject allotDetail : allotedDetailArr) {
			illegalCaltableIds.add(allotDetail.getLong("caltableid"));
		}
		return illegalCaltableIds;
	}
}
