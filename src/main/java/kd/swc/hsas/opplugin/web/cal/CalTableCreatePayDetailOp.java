/*
 * Generates pay detail records in hsas_paydetail for the selected calculation persons and marks
 * them unpaid. One HSASPaydetailService is built from the first entity and shared by every person.
 * For each person it copies the payout item map, resolves the pay setting version from the salary
 * file and actual quit date, and runs calAmount in three passes: ordinary entries,
 * automatic-source entries whose item is in the map, and marker entries applied to every item
 * still left. Successful details are saved in one batch, the proration rows are rewritten to
 * unpaid, and the service's page cache is cleared.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.HSASPaydetailService;
import kd.swc.hsas.business.cal.service.HSASPaydetailSetInfoService;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsas.opplugin.validator.cal.CalTableCreatePayDetailValidator;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalTableCreatePayDetailOp extends AbstractOperationServicePlugIn {
	private Log log = LogFactory.getLog(CalTableCreatePayDetailOp.class);

	// 薪酬项目标识：全部数据
	private final static String ALL = "0";

	// 薪酬项目标识：其它数据
	private final static String OTHER = "2";

	// 数据来源：自动取值
	private final static String AUTOMATICALLY = "1";

	@SuppressWarnings("unchecked")
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("calmainid");
		fieldKeys.add("paystate");
		fieldKeys.add("calstate");
		fieldKeys.add("onholdstatus");
		fieldKeys.add("org.id");
		fieldKeys.add("org.name");
		// 核算人员信息
		fieldKeys.add("personv.empnumber");
		fieldKeys.add("personv.name");
		fieldKeys.add("person.name");
		fieldKeys.add("person.empnumber");
		// 币别取值精度信息
		fieldKeys.add("paysubjectv.dataround");
		fieldKeys.add("paysubjectv.dataprecision");
		// 汇率表、汇率类型
		fieldKeys.add("paysubjectv.exratetable");
		fieldKeys.add("paysubjectv.exratetype");

		// 获取发薪方案关联的基础信息：薪资档案
		fieldKeys.add("salaryfile.number");
		fieldKeys.add("salaryfilev.bo");
		fieldKeys.add("salaryfilev.number");

		// 分组发薪方编号
		fieldKeys.add("orgnempgroupv.empgroup");
		// 发薪/社保/工资扣缴设置
		fieldKeys.add("paysettingv");

		// 引入核算规则
		fieldKeys.add("calrulev");
		// 核算币别
		fieldKeys.add("calcurrency");

		// 从核算人员带入的信息
		fieldKeys.add("adminorg");
		fieldKeys.add("company");
		fieldKeys.add("department");
		fieldKeys.add("position");
		fieldKeys.add("job");
		fieldKeys.add("exratedate");
		fieldKeys.add("entrydate");
		fieldKeys.add("laborrelstatus");
		fieldKeys.add("laborreltype");
		fieldKeys.add("regulardate");
		fieldKeys.add("actualquitdate");
		fieldKeys.add("payrollgroupv");
		fieldKeys.add("payperiod");
		fieldKeys.add("belongperiod");

		// 核算人员单据体加入薪酬项目、薪酬项目精度、原币金额、原币币别、核算值
		fieldKeys.add("hsas_caltableentry.salaryitem");
		fieldKeys.add("hsas_caltableentry.salaryitem.dataprecision");
		fieldKeys.add("hsas_caltableentry.oriamountvalue");
		fieldKeys.add("hsas_caltableentry.oricurrency");
		fieldKeys.add("hsas_caltableentry.calamountvalue");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalTableCreatePayDetailValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		log.info("生成发放明细开始：" + new Date());
		SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
		DynamicObjectCollection saveDetailCollection = new DynamicObjectCollection();
		DynamicObject[] dataEntities = e.getDataEntities();
		// An empty selection returns before anything else, because dataEntities[0] is used below
		// to build the service and to supply the org and period for the proration update.
		if (dataEntities == null || dataEntities.length < 1) {
			return;
		}
		// caltaskid must parse as a long or Long.valueOf throws; salaryKeyList and
		// quitSalaryKeyList are parsed as JSON arrays of long ids.
		Map<String, String> varMap = this.getOption().getVariables();
		String calTaskId = varMap.get("caltaskid");
		String pageId = varMap.get("pageid");
		List<Long> salaryKeyList = SerializationUtils.fromJsonStringToList(varMap.get("salaryKeyList"), Long.class);
		List<Long> quitSalaryKeyList = SerializationUtils.fromJsonStringToList(varMap.get("quitSalaryKeyList"),
				Long.class);

		// 构造paydetailService服务，并加载相关信息进缓存
		HSASPaydetailService paydetailService = new HSASPaydetailService(Long.valueOf(calTaskId), dataEntities[0],
				pageId);
		// Pay settings are loaded once, before the loop, and then read per person through
		// getPaysettingv.
		paydetailService.loadPaySettingInfo(salaryKeyList, quitSalaryKeyList);

		// 获取要处理的薪酬项目-通过发薪方案获取到。
		Map<Long, DynamicObject> paySalaryItemMap = paydetailService.getPayoutItemMap();
		// 获取薪酬项目数据
		getSalaryItemData(paySalaryItemMap);

		// 保存已生成的核算人员数据
		Set<Long> idSet = new HashSet<>(dataEntities.length);
		// 遍历核算人员数据
		for (DynamicObject dyObj : dataEntities) {
			// The new pay state is set on the entity in memory, and the id is kept for the
			// proration update after the loop.
			dyObj.set("paystate", PayStateEnum.UNPAY.getCode());
			idSet.add(dyObj.getLong("id"));

			// 此Map每循环一个重新拷贝一次
			Map<Long, DynamicObject> payOutMap = new HashMap<>(paySalaryItemMap.size());
			// A new copy for each person, because entries handled for this person are removed from
			// it; removing them from the shared map would drop those items for the persons that
			// follow.
			payOutMap.putAll(paySalaryItemMap);
			// 获取历史薪资档案
			DynamicObject salaryfilev = dyObj.getDynamicObject("salaryfilev");
			// The bo of the salary file version is the salary file id that, together with
			// actualquitdate, chooses the pay setting version.
			Long salaryfileid = salaryfilev.getLong("bo");
			// 获取实际离职日期
			Date actualquitdate = dyObj.getDate("actualquitdate");
			DynamicObject paysettingv = paydetailService.getPaysettingv(salaryfileid, actualquitdate);
			DynamicObjectCollection paysettingvent = paysettingv.getDynamicObjectCollection("entryentity");

			DynamicObject detailObj = null;
			// 发薪/社保/工资扣缴设置中特殊数据-自动取核算
			List<DynamicObject> paySettingSpecial = new ArrayList<>(1);
			// 目标取值数据
			List<DynamicObject> paySettingTargetSpecial = new ArrayList<>(paysettingvent.size());
			// 是否有特殊数据
			boolean specialData = false;

			// Each row goes to one of three groups. A salaryitemmark of ALL or OTHER puts it in
			// the marker list; otherwise an automatic datasource puts it in the target list;
			// otherwise it is calculated now. The mark is tested first, so an automatic row that
			// also has a mark counts as a marker.
			for (DynamicObject ent : paysettingvent) {
				// 是否自动取核算
				String salaryItemMark = ent.getString("salaryitemmark");
				//0代表生成全部数据，按公式找到核算数并出结果。1代表生成自动取核算数据的薪酬项目,2代表生成所有非自动取核算的薪酬项目。
				if (ALL.equals(salaryItemMark)
						|| OTHER.equals(salaryItemMark)) {
					specialData = true;
					paySettingSpecial.add(ent);
					continue;
				}

				if (AUTOMATICALLY.equals(ent.getString("datasource"))) {
					specialData = true;
					paySettingTargetSpecial.add(ent);
					continue;
				}

				// Removing the item from the copy stops the marker pass from producing a second
				// detail for an item that an ordinary row already covered.
				Long salaryItemId = ent.getLong("salaryitem.id");
				if (payOutMap.containsKey(salaryItemId)) {
					payOutMap.remove(salaryItemId);
				}

				// A new empty detail for each row; it is added to the batch only when calAmount
				// reports success, so a failed row leaves no record.
				detailObj = payDetailHelper.generateEmptyDynamicObject();
				// 根据核算公式进行计算
				boolean isSuccess = paydetailService.calAmount(dyObj, ent, detailObj);
				// 设置核算相关属性和通用字段
				if (isSuccess) {
					HSASPaydetailSetInfoService.setCalItemInfo(dyObj, paydetailService, ent, detailObj);
					HSASPaydetailSetInfoService.setHisItemInfo(salaryfilev, paysettingv, detailObj);
					saveDetailCollection.add(detailObj);
				}

			}

			// Skips the later passes when no payout items remain or no marker or automatic rows
			// exist. For example, a setting that has only ordinary rows leaves specialData false,
			// so that person is finished here.
			if (payOutMap.size() == 0 || (!specialData)) {
				continue;
			}
			// 处理目标取值数据，发薪方案中不存在的薪酬项目不处理
			Set<Long> deleteIds = new HashSet<>(16);
			for (DynamicObject salary : paySettingTargetSpecial) {
				Long salaryItemId = salary.getLong("salaryitem.id");
				if (payOutMap.containsKey(salaryItemId)) {
					deleteIds.add(salaryItemId);
					detailObj = payDetailHelper.generateEmptyDynamicObject();
					// 根据核算公式进行计算
					boolean isSuccess = paydetailService.calAmount(dyObj, salary, detailObj);
					// 设置核算相关属性和通用字段
					if (isSuccess) {
						HSASPaydetailSetInfoService.setCalItemInfo(dyObj, paydetailService, salary, detailObj);
						HSASPaydetailSetInfoService.setHisItemInfo(salaryfilev, paysettingv, detailObj);
						saveDetailCollection.add(detailObj);
					}
				}
			}
			for (Long id : deleteIds) {
				payOutMap.remove(id);
			}
			// 处理其他需准备数据
			payOutMap.forEach((salaryItemId, payOut) -> {
				// Every payout item still left is paired with each marker row, so 3 remaining
				// items and 2 marker rows give up to 6 calAmount calls.
				DynamicObject paySettingDetailObj = null;
				DynamicObject ent = null;
				for (DynamicObject salary : paySettingSpecial) {
					paySettingDetailObj = payDetailHelper.generateEmptyDynamicObject();
					// packageData writes the item into the marker row object itself, so the same
					// row is overwritten for each item and for each later person.
					ent = packageData(salary, payOut);

					boolean isSuccess = paydetailService.calAmount(dyObj, ent, paySettingDetailObj);
					// 设置核算相关属性和通用字段
					if (isSuccess) {
						HSASPaydetailSetInfoService.setCalItemInfo(dyObj, paydetailService, ent, paySettingDetailObj);
						HSASPaydetailSetInfoService.setHisItemInfo(salaryfilev, paysettingv, paySettingDetailObj);
						saveDetailCollection.add(paySettingDetailObj);
					}
				}

			});
		}
		// Details from all persons are saved together in a single call after the loop.
		payDetailHelper.save(saveDetailCollection);

		log.info("生成发放明细结束：" + new Date());

		log.info("开始反写非汇总行：" + new Date());
		String operateKey = "paystate";
		LinkedHashMap<String, Object> params = new LinkedHashMap<>(1);
		// The key is 'f' followed by the field name, which gives fpaystate mapped to the unpaid
		// code.
		params.put("f" + operateKey, PayStateEnum.UNPAY.getCode());
		// Org and belong period come from the first entity only; the returned count is the number
		// of rows written back, which is logged.
		int row = HandleProrationHelper.updateCaltableProrationByMain(params, idSet,
				dataEntities[0].getLong("org.id"), dataEntities[0].getDate("belongperiod"));
		log.info("反写非汇总行结束，共反写了" + row + "行非分录行，结束时间：" + new Date());

		// Called last, after the service is no longer used in this operation.
		paydetailService.clearExratePageCahe();

		log.info("开始反写核算向导：" + new Date());

		log.info("反写核算向导结束：" + new Date());
	}

	/**
	 * 将薪酬项目对象设置到发薪方案行数据上
	 * 
	 * @param paySettingSpecial 发薪方案行数据
	 * @param payOut 薪酬项目对象
	 * @return 设置后的发薪方案行数据
	 */
	private DynamicObject packageData(DynamicObject paySettingSpecial, DynamicObject payOut) {
		// Changes and returns the argument itself, so the caller receives the same instance it
		// passed in.
		paySettingSpecial.set("salaryitem", payOut);
		return paySettingSpecial;
	}

	/**
	 * Replaces each payout map value with a hsbs_salaryitem row holding id, name, salaryitemtype,
	 * dataprecision and dataround under the same key. Only ids already in the map with a non-null
	 * value are replaced, so the key set never grows, and an id with no salary item row keeps its
	 * earlier value.
	 */
	private void getSalaryItemData(Map<Long, DynamicObject> paySalaryItemMap) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
		List<Long> idList = new ArrayList<>(paySalaryItemMap.keySet());

		QFilter filter = new QFilter("id", "in", idList);
		DynamicObject[] dataArray = serviceHelper.query("id,name,salaryitemtype,dataprecision,dataround",
				new QFilter[] { filter });

		for (DynamicObject dyObj : dataArray) {
			DynamicObject salaryItem = paySalaryItemMap.get(dyObj.getLong("id"));
			if (salaryItem != null) {
				paySalaryItemMap.put(dyObj.getLong("id"), dyObj);
			}
		}
	}

}
