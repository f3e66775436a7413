/*
 * Runs on "submit" the same template checks that AllotTplEditSaveValidator runs on save, with its
 * own message keys. A template needs at least one row in entryentity, no dimension repeated inside
 * a row, and no two rows holding the same set of dimensions. Each row's asumdim to esumdim fields
 * fill fixed slots of a five-element array. The in-row check runs while rows are read, then all
 * row arrays are compared pairwise, with every problem added through addErrorMessage.
 */
package kd.swc.hsas.opplugin.web.costallot.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AllotTplEditSubmitValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {

		final ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (SWCArrayUtils.isEmpty(dataEntities)) {
			return;
		}

		String operateKey = this.getOperateKey();
		if ("submit".equals(operateKey)) {
			for (ExtendedDataEntity extendedDataEntity : dataEntities) {
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
				if (collection == null || collection.size() == 0) {
					String errorMsg = ResManager.loadKDString("请设置分配信息", "AllotTplEditSubmitValidator_0",
							"swc-hsas-opplugin", new Object[0]);
					addErrorMessage(extendedDataEntity, errorMsg);
					// Skipping here means an empty template is not also run through the row
					// checks.
					continue;
				}

				int collectionSize = collection.size();
				Map<Integer, DynamicObject[]> rowDyArrMap = new HashMap<>(collectionSize);

				for (int rowIndex = 0; rowIndex < collectionSize; rowIndex++) {
					DynamicObject dynamicObject = collection.get(rowIndex);
					DynamicObject[] sumdimArr = assembArr(dynamicObject);
					findSameElementOnOneRow(sumdimArr, extendedDataEntity, rowIndex);
					rowDyArrMap.put(rowIndex, sumdimArr);
				}

				findSameRowOnEntry(rowDyArrMap, extendedDataEntity);
			}
		}
	}

	/**
	 * Returns length 0 for a null row, else length 5 with slot k holding the k-th dimension or
	 * null. hasSameElements rejects arrays of different length, so the fixed size lets rows with
	 * unfilled fields still be compared.
	 */
	private DynamicObject[] assembArr(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			return new DynamicObject[0];
		}

		DynamicObject[] dyObjArr = new DynamicObject[5];
		DynamicObject asumdimDyObj = dynamicObject.getDynamicObject("asumdim");
		DynamicObject bsumdimDyObj = dynamicObject.getDynamicObject("bsumdim");
		DynamicObject csumdimDyObj = dynamicObject.getDynamicObject("csumdim");
		DynamicObject dsumdimDyObj = dynamicObject.getDynamicObject("dsumdim");
		DynamicObject esumdimDyObj = dynamicObject.getDynamicObject("esumdim");

		if (asumdimDyObj != null) {
			dyObjArr[0] = asumdimDyObj;
		}
		if (bsumdimDyObj != null) {
			dyObjArr[1] = bsumdimDyObj;
		}
		if (csumdimDyObj != null) {
			dyObjArr[2] = csumdimDyObj;
		}
		if (dsumdimDyObj != null) {
			dyObjArr[3] = dsumdimDyObj;
		}
		if (esumdimDyObj != null) {
			dyObjArr[4] = esumdimDyObj;
		}

		return dyObjArr;
	}

	/**
	 * 判断同一行中是否有重复的汇总维度
	 */
	private void findSameElementOnOneRow(DynamicObject[] sumdimArr, ExtendedDataEntity extendedDataEntity,
			int rowIndex) {
		Set<String> hashSet = new HashSet<>();
		for (int i = 0; i < sumdimArr.length; i++) {
			DynamicObject element = sumdimArr[i];
			// Only slots after i are searched. With one dimension in slots 1, 3 and 4, i=1 finds 3
			// and i=3 finds 4, and the set keeps the second hit from repeating the message.
			int index = findElement(sumdimArr, element, i);
			if (index > -1) {
				String name = sumdimArr[index].getString("name");
				boolean addBoolean = hashSet.add(name);
				// 如果有相同的汇总维度
				if (addBoolean) {
					// 第xx行xxx属性重复出现！
					String errorMsg = String.format(ResManager.loadKDString("第%s行%s属性重复出现！",
									"AllotTplEditSubmitValidator_3", "swc-hsas-opplugin", new Object[0]),
							rowIndex + 1,
							name);
					addErrorMessage(extendedDataEntity, errorMsg);
				}
			}
		}
	}

	/**
	 * 查找重复的元素
	 */
	private int findElement(Object[] objs, Object element, int except) {
		if (objs == null) {
			return -1;
		}
		int length = objs.length;
		// Starting at except and skipping it limits the search to later slots. Null slots and a
		// null element never match, so unfilled fields are not duplicates.
		for (int i = except; i < length; i++) {
			if (objs[i] == null) {
				continue;
			}
			if (objs[i] == element || (objs[i] != null && objs[i].equals(element))) {
				if (except != i) {
					return i;
				}
			}
		}
		return -1;

	}

	/**
	 * 根据HashMap判断相同的行
	 */
	private void findSameRowOnEntry(Map<Integer, DynamicObject[]> rowDyArrMap, ExtendedDataEntity extendedDataEntity) {
		if (rowDyArrMap != null && !rowDyArrMap.isEmpty()) {
			// Counts outer passes. With keys visited in ascending order it equals rowIndex, so
			// rowNum >= startIndex keeps only later rows and each pair is tested once.
			int startIndex = 0;
			Map<Long, List<Integer>> hashMap = new HashMap<>();
			Iterator<Entry<Integer, DynamicObject[]>> iterator = rowDyArrMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, DynamicObject[]> entry = iterator.next();
				Integer rowIndex = entry.getKey();
				DynamicObject[] rowDataSet = entry.getValue();

				Iterator<Entry<Integer, DynamicObject[]>> rowDataIter = rowDyArrMap.entrySet().iterator();
				while (rowDataIter.hasNext()) {
					Entry<Integer, DynamicObject[]> rowData = rowDataIter.next();
					Integer rowNum = rowData.getKey();
					DynamicObject[] dataSet = rowData.getValue();
					if (!rowIndex.equals(rowNum) && rowNum >= startIndex) {
						// 判断dataSet是否相同
						if (rowDataSet == dataSet) {
							continue;
						}
						boolean hasSameElements = hasSameElements(rowDataSet, dataSet);
						if (hasSameElements) {
							// The key is the later row's ids in slot order, so matching rows share
							// one list only when their ids line up. With rows 0 and 2 holding 10
							// then 20 and row 1 holding 20 then 10, two lists [0, 1] and [0, 2]
							// are reported.
							Long hashCode = getHashCode(dataSet);
							List<Integer> rowList = hashMap.get(hashCode);
							if (rowList == null) {
								rowList = new ArrayList<>();
								rowList.add(rowIndex);
								rowList.add(rowNum);
								hashMap.put(hashCode, rowList);
							} else {
								// The row that opened the list is already in it. For three
								// identical rows, the pass over row 1 meets row 2 again, and this
								// check keeps the list at [0, 1, 2].
								if (!rowList.contains(rowNum)) {
									rowList.add(rowNum);
								}
							}

						}
					}
				}
				startIndex++;
			}
			Iterator<Entry<Long, List<Integer>>> hashIter = hashMap.entrySet().iterator();
			while (hashIter.hasNext()) {
				Entry<Long, List<Integer>> entry = hashIter.next();
				List<Integer> list = entry.getValue();
				// Indexes are 0-based and shown plus one. A list of two uses the "and" wording; a
				// longer list becomes e.g. 1、2、3 once the trailing separator is removed.
				if (list.size() == 2) {
					// 第xx和xx行汇总条件完全相同！
					String errorMsg = String.format(ResManager.loadKDString("第%s和%s行汇总条件完全相同！",
							"AllotTplEditSubmitValidator_4", "swc-hsas-opplugin", new Object[0]), list.get(0) + 1,
							list.get(1) + 1);
					addErrorMessage(extendedDataEntity, errorMsg);
				} else if (list.size() > 2) {
					StringBuilder builder = new StringBuilder();
					for (Integer integer : list) {
						builder.append(integer + 1).append('、');
					}
					String rowIndexStr = builder.toString();
					rowIndexStr = rowIndexStr.substring(0, rowIndexStr.length() - 1);
					// 第xx行汇总条件完全相同！
					String errorMsg = String.format(ResManager.loadKDString("第%s行汇总条件完全相同！",
							"AllotTplEditSubmitValidator_5", "swc-hsas-opplugin", new Object[0]), rowIndexStr);
					addErrorMessage(extendedDataEntity, errorMsg);
				}

			}
		}

	}

	/**
	 * An empty array (null row) gives 0L. Otherwise the non-null ids are appended with no
	 * separator and the String hash is widened to Long, so ids 12 and 3 yield the same "123" as
	 * ids 1 and 23.
	 */
	private Long getHashCode(DynamicObject[] dataSet) {
		if (!SWCArrayUtils.isEmpty(dataSet)) {
			StringBuilder builder = new StringBuilder();
			for (DynamicObject dynamicObject : dataSet) {
				if (dynamicObject == null) {
					continue;
				}
				Long dyObjId = dynamicObject.getLong("id");
				builder.append(dyObjId);
			}
			String hashCodeStr = builder.toString();
			return Long.valueOf(hashCodeStr.hashCode());
		}
		return 0L;
	}

	/**
	 * 判断dataSet是否相同
	 */
	public boolean hasSameElements(Object[] sum0, Object[] sum1) {
		// Compares without regard to order: every sum0 element must claim a distinct unclaimed
		// sum1 slot equal to it, and a null matches only another null. So [A, B, null, null, null]
		// equals [B, A, null, null, null], while [A, A, null, null, null] and [A, B, null, null,
		// null] differ because the second A finds no free slot.
		if (sum0 == sum1) {
			return true;
		}

		if (sum0 == null || sum1 == null) {
			return false;
		}
		if (sum0.length != sum1.length) {
			return false;
		}

		int length = sum0.length;
		final boolean[] matched = new boolean[length];

		// 初始化
		for (int i = 0; i < length; i++) {
			matched[i] = false;
		}

		for (int i = 0; i < length; i++) {
			int j;
			for (j = 0; j < length; j++) {
				if (matched[j]) {
					continue;
				}
				if (sum0[i] == null) {
					matched[j] = (sum0[i] == sum1[j]);
					if (matched[j]) {
						break;
					}
					continue;
				}
				matched[j] = sum0[i].equals(sum1[j]);
				if (matched[j]) {
					break;
				}
				if (sum1[j] == null) {
					continue;
				}
				// An unequal slot is passed over, so the same dimension in a later slot still matches.
				continue;
			}
			if (j == length) {
				return false;
			}
		}

		return allTrue(matched);
	}

	/**
	 * 判断dataSet比较结果是否全部一致
	 */
	private boolean allTrue(boolean[] matched) {
		for (boolean match : matched) {
			if (!match) {
				return false;
			}
		}
		return true;
	}

}
