/*
 * Runs the salary-file save checks and attaches a fatal error to each entity that fails. A single
 * pass over the entities does three things: it checks the pay subject and payroll region against
 * the payroll group, it gathers payroll group ids, and it groups entities by person id. After that
 * pass, one SQL query fetches each group's organization for the organization check. One query of
 * the payroll person entity then checks the enable and status values for every collected person.
 * The checks are independent, so one entity can collect several messages.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 保存时校验
 */
public class SalaryFileSaveValidator extends SWCDataBaseValidator {
	@Override
	public void validate() {
		// The base validation runs first, so its messages come before the salary-file specific
		// ones.
		super.validate();
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// Keys are person ids as strings. Each value lists every entity in this batch that refers
		// to that person.
		Map<String, List<ExtendedDataEntity>> personAndDataEntityRel = new HashMap<>();
		List<Long> payrollgroupIds = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dyobj = dataEntity.getDataEntity();
			putPersonDataEntityRel(personAndDataEntityRel, dyobj, dataEntity);
			validatePaySubjectAndPayrollGroup(dataEntity, dyobj);
			// Ids are gathered so that the organization lookup after the loop takes one query for
			// the whole batch rather than one per entity.
			payrollgroupIds.add(dyobj.getLong("payrollgroup.id"));
			validateIsPayrollGroupWithinPayrollregion(dataEntity, dyobj);
		}
		// The organization check needs this map, so it can only run after the loop has collected
		// every group id.
		Map<Long, Long> payrollGroupUseOrgMap = queryPayrollGroupUseOrgs(payrollgroupIds);
		validateOrgIsEqualPayrollGroupUseOrg(dataEntities, payrollGroupUseOrgMap);
		// Runs last, once all entities are grouped, so each person is queried once no matter how
		// many files refer to it.
		validateIsPersonEnabled(personAndDataEntityRel);
	}

	/**
	 * 校验薪资业务单元是否和薪资核算组绑定的业务单元相同
	 * @param dataEntities
	 * @param payrollGroupUseOrgMap key:fid value:forgid
	 */
	private void validateOrgIsEqualPayrollGroupUseOrg(ExtendedDataEntity[] dataEntities, Map<Long, Long> payrollGroupUseOrgMap) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dyobj = dataEntity.getDataEntity();
			validateOrgAndPayrollGroup(dataEntity, dyobj, payrollGroupUseOrgMap);
		}
	}

	/**
	 * 查询核算组使用的业务单元
	 * @param payrollgroupIds 核算组id集合
	 * @return key:fid value:forgid
	 */
	private Map<Long, Long> queryPayrollGroupUseOrgs(List<Long> payrollgroupIds) {
		Map<Long, Long> payrollGroupUseOrgMap = new HashMap<>(payrollgroupIds.size());
		StringBuilder sqlBuilder = new StringBuilder("SELECT ")
				.append("FID, FORGID ")
				.append("FROM T_HSAS_PAYROLLGRP ")
				.append("WHERE FID IN (");
        // Writes one placeholder per id, separated by commas. For three ids the clause becomes "IN
        // (?,?,?)", and the values are bound in list order by the array passed below.
        int paramSize = payrollgroupIds.size();
        for (int i = 0; i < paramSize; i++) {
            if (i != paramSize - 1) {
                sqlBuilder.append('?').append(',');
            } else {
                sqlBuilder.append('?');
            }
        }
		sqlBuilder.append(')');
		// Try-with-resources closes the DataSet. A repeated id only repeats a placeholder, because
		// the map keeps one entry per FID.
		try(DataSet dataSet = SWCDbUtil.queryDataSet("queryPayrollGroupUseOrgs", SWCConstants.SWC_ROUETE, sqlBuilder.toString(), payrollgroupIds.toArray(new Object[]{}))) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long payrollGroupId = row.getLong("FID");
				payrollGroupUseOrgMap.put(payrollGroupId, row.getLong("FORGID"));
			}
		}
		return payrollGroupUseOrgMap;
	}

	private void putPersonDataEntityRel(Map<String, List<ExtendedDataEntity>> personAndDataEntityRel, DynamicObject dyobj,
			ExtendedDataEntity dataEntity) {
		// Entities that share a person id go into one list, so a single person row can flag every
		// file in the batch that uses that person.
		List<ExtendedDataEntity> extendedDataEntities = personAndDataEntityRel.get(dyobj.getString("person.id"));
		if (null != extendedDataEntities) {
			extendedDataEntities.add(dataEntity);
		} else {
			extendedDataEntities = new ArrayList<>();
			extendedDataEntities.add(dataEntity);
			personAndDataEntityRel.put(dyobj.getString("person.id"), extendedDataEntities);
		}
	}

	private void validateIsPersonEnabled(Map<String, List<ExtendedDataEntity>> personAndDataEntityRel) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
		// The filter matches the string person ids collected earlier, and the id strings read back
		// from the rows are used to find the entity lists again.
		QFilter qFilter = new QFilter("id", "in", personAndDataEntityRel.keySet());
		DynamicObject[] personDyobjs = serviceHelper.query("id, enable, status", new QFilter[]{qFilter});
		if (!SWCArrayUtils.isEmpty(personDyobjs)) {
			for (DynamicObject personDyobj : personDyobjs) {
				// The enable check and the status check below are separate. A person failing both
				// gives each of its entities two messages. A person id with no returned row
				// produces no message.
				if(!SWCStringUtils.equals(personDyobj.getString("enable"), "1")) {
					List<ExtendedDataEntity> dataEntities = personAndDataEntityRel.get(personDyobj.getString("id"));
					for (ExtendedDataEntity dataEntity : dataEntities) {
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("该计薪人员的使用状态不是可用", "SalaryFileSaveValidator_0", "swc-hsas-opplugin"));
					}
				}
				// Any status value other than "C" is rejected for every entity of that person.
				if (!SWCStringUtils.equals(personDyobj.getString("status"), "C")) {
					List<ExtendedDataEntity> dataEntities = personAndDataEntityRel.get(personDyobj.getString("id"));
					for (ExtendedDataEntity dataEntity : dataEntities) {
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("该计薪人员的数据状态不是已审核", "SalaryFileSaveValidator_1", "swc-hsas-opplugin"));
					}
				}
			}
		}
	}

	private void validatePaySubjectAndPayrollGroup(ExtendedDataEntity dataEntity, DynamicObject dyobj) {
		DynamicObject paySubjectDyobj = dyobj.getDynamicObject("paysubject");
		DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
		// The comparison is skipped when either reference is empty. Other validation is left to
		// decide whether those fields are required.
		if (null != paySubjectDyobj && null != payrollGroupDyobj) {
			validateIsPayrollGroupWithinPaySubject(dataEntity, paySubjectDyobj, payrollGroupDyobj);
		}
	}

	/**
	 * 校验薪资核算组上的支付主体是否与该档案上的相同
	 * @param dataEntity 当前操作的扩展数据包实体
	 * @param paySubjectDyobj 支付主体实体对象
	 * @param payrollGroupDyobj 核算组实体对象
	 */
	private void validateIsPayrollGroupWithinPaySubject(ExtendedDataEntity dataEntity, DynamicObject paySubjectDyobj,
			DynamicObject payrollGroupDyobj) {
		// The ids are compared as strings. The error message names both pay subjects so the user
		// can see which one to change.
		if(!SWCStringUtils.equals(paySubjectDyobj.getString("id"), payrollGroupDyobj.getString("paysubject.id"))) {
			String errorMsg = String.format(ResManager.loadKDString("薪资核算组上的支付主体为%s，与您录入的支付主体%s不匹配", "SalaryFileSaveValidator_5", "swc-hsas-opplugin"),
					payrollGroupDyobj.getString("paysubject.name"),
					paySubjectDyobj.getString("name"));
			addFatalErrorMessage(dataEntity, errorMsg);
		}
	}

	private void validateOrgAndPayrollGroup(ExtendedDataEntity dataEntity, DynamicObject dyobj,
			Map<Long, Long> payrollGroupUseOrgMap) {
		DynamicObject orgDyObj = dyobj.getDynamicObject("org");
		DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
		if (null != orgDyObj && null != payrollGroupDyobj) {
			// The map was filled by queryPayrollGroupUseOrgs, keyed by group id, before this
			// method is called.
			Long payrollGroupUseOrgId = payrollGroupUseOrgMap.get(payrollGroupDyobj.getLong("id"));
			validateIsOrgEqualsPayrollGroup(dataEntity, orgDyObj, payrollGroupDyobj, payrollGroupUseOrgId);
		}
	}

	/**
	 * 校验薪资核算组使用的业务单元是否与该档案上的相同
	 * @param dataEntity 当前操作的扩展数据包实体
	 * @param orgDyObj 业务单元实体对象
	 * @param payrollGroupDyobj 核算组实体对象
	 * @param payrollGroupUseOrgId 核算组使用的业务单元id
	 */
	private void validateIsOrgEqualsPayrollGroup(ExtendedDataEntity dataEntity, DynamicObject orgDyObj,
			DynamicObject payrollGroupDyobj, Long payrollGroupUseOrgId) {
		Long orgId = orgDyObj.getLong("id");
		// A null use org id is passed as 0, for which getOrgProperty returns an empty map, so the
		// mismatch is still reported.
		if(!orgId.equals(payrollGroupUseOrgId)) {
			Map<String, Object> bosOrgMap = getOrgProperty(payrollGroupUseOrgId == null ? 0L : payrollGroupUseOrgId, Collections.singletonList("name"));
			String errorMsg = String.format(ResManager.loadKDString("薪资核算组上的业务单元为%s，与您录入的薪资业务单元%s不匹配", "SalaryFileSaveValidator_6", "swc-hsas-opplugin"),
					bosOrgMap.get("name"), orgDyObj.getString("name"));
			addFatalErrorMessage(dataEntity, errorMsg);
		}
	}

	/**
	 * 根据组织id获取组织属性和id属性
	 * @param orgId 组织id
	 * @param propertyNameList 组织属性名集合
	 * @return orgId和组织属性.属性值
	 */
	public static Map<String, Object> getOrgProperty(long orgId, List<String> propertyNameList) {
        // Both early returns give an empty map, so a lookup such as get("name") yields null.
        // String.format then prints "null" in the message.
        if (orgId == 0L || propertyNameList.isEmpty()) {
            return new HashMap<>(0);
        }

        StringBuilder selectProperties = new StringBuilder();
        boolean isFirstProperty = true;
        int proCount = propertyNameList.size();
        // 去重
        List<String> noRepeatList = new ArrayList<>(proCount);
        for (String propertyName : propertyNameList) {
            // Blank and repeated names are skipped. For example, ["name", "", "name"] gives the
            // select string "name" and the list ["name"].
            if (StringUtils.isBlank(propertyName) || noRepeatList.contains(propertyName)) {
                continue;
            }
            if (isFirstProperty) {
                isFirstProperty = false;
            } else {
                selectProperties.append(',');
            }
            noRepeatList.add(propertyName);
            selectProperties.append(propertyName);
        }

        // Reached when every requested name was blank, which leaves nothing to select.
        if (StringUtils.isBlank(selectProperties)) {
            return new HashMap<>(0);
        }

        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = {idFilter};

        // Loads only the selected properties of the single bos_org row whose id matches. A missing
        // organization gives null and an empty map.
        DynamicObject orgObj = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", selectProperties.toString(), filters);
        if (orgObj == null) {
            return new HashMap<>(0);
        }
        // The map holds "id" plus each distinct property, which is why its capacity is proCount +
        // 1. For the example above it holds the entries id and name.
        HashMap<String, Object> propertyMap = new HashMap<>(proCount + 1);
        propertyMap.put("id", orgId);
        for (String propertyName : noRepeatList) {
            propertyMap.put(propertyName, orgObj.get(propertyName));
        }
        return propertyMap;
    }

	/**
	 * 校验薪资核算组上的国家是否与该档案上的相同
	 * @param dataEntity 当前操作的扩展数据包实体
	 * @param dyobj 当前操作的实体数据对象
	 */
	private void validateIsPayrollGroupWithinPayrollregion(ExtendedDataEntity dataEntity, DynamicObject dyobj) {
		DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
		long payrollregionId = dyobj.getLong("payrollregion.id");
		if (null != payrollGroupDyobj && payrollregionId != 0L) {
			// Compares the group's country id with the file's payroll region id. The check is
			// skipped when the region id is 0 or the group is not set.
			if(payrollGroupDyobj.getLong("country.id") != payrollregionId) {
				String errorMsg = String.format(
						ResManager.loadKDString("薪资核算组上的国家地区为%s，与您录入的发薪管理属地%s不匹配", "SalaryFileSaveValidator_7", "swc-hsas-opplugin"),
						payrollGroupDyobj.get("country.name"), dyobj.getString("payrollregion.name"));
				addFatalErrorMessage(dataEntity, errorMsg);
			}
		}
	}
}
