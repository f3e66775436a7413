/*
 * Checks a pay account configuration before it is saved. validate skips all work when the
 * ignoreValidate variable is "1"; otherwise it hands each entity's entryentity rows, together with
 * the row counts parsed from dataMap, to validatePaySalConfigData. That method walks the rules
 * twice. It first checks their person ranges, including condition text and bracket balance through
 * isMatchBracket. It then checks their subentryentity pay rows, summing pay scales per item into a
 * map that validateNotContainsAll and validatePayScales judge. Every message goes to the first
 * data entity of the batch, and the soft notices gathered in errorList are raised only when the
 * total and person-range checks pass.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PaySalAccountConfigSaveValidator extends AbstractValidator {
    
    private Log log = LogFactory.getLog(PaySalAccountConfigSaveValidator.class);
    /**
     * Value of the ignoreValidate variable that turns the whole check off; any other value lets
     * validation run.
     */
    private static final String IGNORE_VALIDATE = "1";
    
    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        // 设置了忽略校验标识时跳过校验
        RefObject<String> isIgnore = new RefObject<>();
        getOption().tryGetVariableValue("ignoreValidate", isIgnore);
        // Comparing the constant against the value, rather than the reverse, keeps a null value
        // from throwing.
        if (IGNORE_VALIDATE.equals(isIgnore.getValue())) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 从操作参数中读取各规则设置的行数
        String dataMap = getOption().getVariableValue("dataMap", null);
        // map stays null when dataMap is absent or cannot be parsed, and validatePaySalConfigData
        // then makes no checks at all, because all of them sit under its map != null test.
        Map<String, Integer> map = null;
        try {
            if (dataMap != null) {
                // Keys are rule numbers as strings and values are row counts, e.g. {"1":2,"2":0}
                // says rule 2 has no rows.
                map = SWCJSONUtils.cast(dataMap, Map.class);
            }
        } catch (IOException e) {
            log.error("JSON TO String错误", e);
        }
        // 分录校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection dataCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            validatePaySalConfigData(dataCollection, map);
        }
    }
    
    /**
     * Results are reported as messages, not returned; validatePass turns false on the first empty
     * rule or missing pay-row field, and from then on no later rule gets its item-total checks.
     */
    public void validatePaySalConfigData(final DynamicObjectCollection dataCollection, Map<String, Integer> map) {
        boolean validatePass = true;
        boolean personValidatePass = true;
        // 规则设置为空提示不通过
        if (map != null) {
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                // A count of 0 marks an empty rule; e.g. {"3":0} yields one fatal message naming
                // rule 3 and the current operation name.
                if (entry.getValue() == 0) {
                    String format = ResManager.loadKDString("规则设置%s为空，%s失败，请至少保留一行数据。",
                        "PaySalAccountConfigSaveValidator_9", 
                        "swc-hsas-opplugin",
                        new Object[0]);
                    format = String.format(format, entry.getKey(), getOperationName());
                    this.addFatalErrorMessage(getDataEntities()[0], format);
                    validatePass = false;
                }
            }
            
            // entryNum is the 1-based rule number shown in messages, advanced once per rule
            // whatever its person rows contain.
            int entryNum = 1;
            List<Integer> personAllList = new ArrayList<>(10);
            List<Integer> personConditionList = new ArrayList<>(10);
            boolean payScaleValidatePass = true;
            List<String> errorList = new ArrayList<>(10);
            
            for (DynamicObject entry : dataCollection) {
                DynamicObjectCollection personRangeList = entry.getDynamicObjectCollection("personentryentity");
                for (DynamicObject personRange : personRangeList) {
                    Boolean isAll = personRange.getBoolean("isall");
                    String content = personRange.getString("rulecontent");
                    // 取出所有行数中员工范围为全部和为条件的行的行号，为校验是否包含全部做准备
                    if (isAll) {
                        // Rows are recorded by rule number, so two condition rows in rule 1 add 1
                        // twice to personConditionList.
                        personAllList.add(entryNum);
                    } else {
                        personConditionList.add(entryNum);
                    }
                    if (!isAll) {
                        // 人员范围内条件录入校验
                        if (SWCStringUtils.isEmpty(content)) {
                            String format = ResManager.loadKDString("请填写\"员工范围%s.条件设置\"。",
                                "PaySalAccountConfigSaveValidator_12", 
                                "swc-hsas-opplugin",
                                new Object[0]);
                            this.addFatalErrorMessage(getDataEntities()[0], String.format(format, entryNum));
                            // continue skips the bracket test, which would otherwise try to parse
                            // the empty condition text.
                            continue;
                        }
                        // 括号左右要匹配
                        if (!isMatchBracket(content)) {
                            String format = ResManager.loadKDString("员工范围%s.条件设置：左括号与右括号不匹配，请重新设置。",
                                "PaySalAccountConfigSaveValidator_13", 
                                "swc-hsas-opplugin",
                                new Object[0]);
                            this.addFatalErrorMessage(getDataEntities()[0], String.format(format, entryNum));
                        }
                    } 
                }
                entryNum++;
            }
            // Reset so the second pass numbers the rules the same way as the first.
            entryNum = 1;
            // 所有的行中员工范围为全部和条件的行同时存在时，设置情况校验
            if (personAllList.size() > 1 || (personAllList.size() == 1 && personConditionList.size() >= 1)) {
                String format = ResManager.loadKDString("员工范围为全部时，不能添加其他配置；员工范围为条件配置时，不能包含全部。请根据需要调整。",
                    "PaySalAccountConfigSaveValidator_7", 
                    "swc-hsas-opplugin",
                    new Object[0]);
                this.addFatalErrorMessage(getDataEntities()[0], format);
                // A false value here also holds back the notices in errorList at the end.
                personValidatePass = false;
            }
            for (final DynamicObject entry : dataCollection) {
                map.remove(String.valueOf(entryNum));
                // row is the 1-based pay-row number used in messages, restarted for each rule.
                int row = 1;
                Map<String,BigDecimal> payScales = new HashMap<>(16);
                final DynamicObjectCollection paySalaryList = entry.getDynamicObjectCollection("subentryentity");
                for (final DynamicObject paySalary : paySalaryList) {
                    
                    final BigDecimal payScale = paySalary.getBigDecimal("payscale");
                    // 发放比例不能为空
                    if (payScale == null||BigDecimal.ZERO.compareTo(payScale)== 0) {
                        String format = ResManager.loadKDString("请填写\"规则设置%s.%s\"第%s行",
                            "PaySalAccountConfigSaveValidator_0", 
                            "swc-hsas-opplugin",
                            new Object[0]);
                        this.addFatalErrorMessage(getDataEntities()[0], String.format(format, entryNum, 
                            ResManager.loadKDString("发放比例",
                                "PaySalAccountConfigSaveValidator_1", 
                                "swc-hsas-opplugin", new Object[0]),row));
                        
                        validatePass = false;
                    }
                    // 收款币别不能为空
                    if (SWCStringUtils.isEmpty(paySalary.getString("paycurrency"))) {
                        String format = ResManager.loadKDString("请填写\"规则设置%s.%s\"第%s行",
                            "PaySalAccountConfigSaveValidator_0", 
                            "swc-hsas-opplugin",
                            new Object[0]);
                        this.addFatalErrorMessage(getDataEntities()[0], String.format(format, entryNum,
                            ResManager.loadKDString("收款币别",
                                "PaySalAccountConfigSaveValidator_10", 
                                "swc-hsas-opplugin", new Object[0]),row));
                        
                        validatePass = false;
                    }
                    String salaryItem;
                    // The item key is the name of the referenced salaryitemdata object when one is
                    // set, otherwise the plain salaryitem string; the later checks look for the
                    // keys "0" and "2" among these values.
                    if (paySalary.getDynamicObject("salaryitemdata") != null) {
                        salaryItem = paySalary.getString("salaryitemdata.name");
                    } else {
                        salaryItem = paySalary.getString("salaryitem");
                    }
                    // 薪酬实发项目不能为空
                    if (SWCStringUtils.isEmpty(salaryItem)) {
                        String format = ResManager.loadKDString("请填写\"规则设置%s.%s\"第%s行",
                            "PaySalAccountConfigSaveValidator_0", 
                            "swc-hsas-opplugin",
                            new Object[0]);
                        this.addFatalErrorMessage(getDataEntities()[0], String.format(format, entryNum,
                            ResManager.loadKDString("薪酬实发项目",
                                "PaySalAccountConfigSaveValidator_8", 
                                "swc-hsas-opplugin", new Object[0]),row));
                        
                        validatePass = false;
                    } 
                    // Advanced after the messages above so they show this row's number.
                    row++;
                    
                    // Totals are added up by item. For example, two rows of item X at 60 and 40
                    // give a total of 100. A null payScale, already reported above, adds nothing.
                    // Rows with an empty item name are left out of the totals.
                    BigDecimal total = payScales.get(salaryItem);
                    if (total != null) {
                        total = total.add(payScale == null ? BigDecimal.ZERO : payScale);
                        payScales.put(salaryItem, total);
                    } else {
                        if (SWCStringUtils.isNotEmpty(salaryItem)) {
                            payScales.put(salaryItem, payScale);
                        }
                    }
                }
                // Only while validatePass is still true, so a rule with incomplete rows, or any
                // rule after one, gets no key or total check.
                if (validatePass) {
                    // May add a notice to errorList; the &= below keeps payScaleValidatePass false
                    // for the rest once any rule's totals fail.
                    validateNotContainsAll(entryNum, payScales, errorList);
                    // 各实发项目的发放比例合计须为100%
                    payScaleValidatePass &= validatePayScales(payScales);
                }
                entryNum++;
            }
            // The notices are added through addErrorMessage rather than addFatalErrorMessage, and
            // only when no total failed and the person-range rule held; otherwise the fatal
            // messages already raised stand alone.
            if (payScaleValidatePass && personValidatePass) {
                for (String error : errorList) {
                    this.addErrorMessage(getDataEntities()[0], error);
                }
            }
        }
    }
    
    /**
     * Judges one rule's item keys. Key "0" alongside any other key is fatal, and once "0" is
     * present nothing else is checked. Without "0", a map holding only "2" is fatal and a map
     * lacking "2" adds a notice to errorList. Example: {"2"} fails, {"A","2"} passes, and {"A"}
     * gets the notice, as does an empty map.
     */
    private void validateNotContainsAll(int num, Map<String,BigDecimal> payScales, List<String> errorList) {
        boolean isCheck = true;
        if (payScales.containsKey("0")) {
            if (payScales.size() > 1) {
                String format = ResManager.loadKDString("规则设置%s的薪酬实发项目同时针对全部和指定项目（含其余）进行了发放设置，将导致规则无法正常运行，请调整。",
                    "PaySalAccountConfigSaveValidator_2", 
                    "swc-hsas-opplugin", new Object[0]);
                this.addFatalErrorMessage(getDataEntities()[0], String.format(format, num));
            }
            isCheck = false;
        }
        if (isCheck) {
            if (payScales.containsKey("2")) {
                if(payScales.size() == 1) {
                    String format = ResManager.loadKDString("规则设置%s的薪酬实发项目只对其余项目进行了设置，请在设置指定项目的基础上再进行其余实发项目的设置。",
                        "PaySalAccountConfigSaveValidator_5", 
                        "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(getDataEntities()[0], String.format(format, num));
                }
            } else {
                String format = ResManager.loadKDString("规则设置%s中未对“其余”实发项目进行设置，可能影响后续生成的发放设置完整性，确认继续？",
                    "PaySalAccountConfigSaveValidator_6",
                    "swc-hsas-opplugin", new Object[0]);
                errorList.add(String.format(format, num));
            }
        }
    }
    
    /**
     * Each item's total must equal 100 under compareTo, so 100.00 passes. For example, 60 and 40
     * for one item pass, while 60 and 30 give one fatal message. Keys "0" and "2" get fixed
     * messages, and any other key is written into the text. Returns true only when no message was
     * added, which includes an empty map.
     */
    private boolean validatePayScales(Map<String,BigDecimal> payScales) {
       // A one-element array, because the lambda below cannot reassign a local counter.
       final int[] errorNum = {0};
       final BigDecimal hundred = new BigDecimal("100");
       payScales.forEach((salaryItemId, payScale) -> {
           if (payScale.compareTo(hundred) != 0) {
               String errorMsg;
               if (SWCStringUtils.equals("0", salaryItemId)) {
                   errorMsg = ResManager.loadKDString("薪酬实发项目的发放比例≠100%，请修订。",
                       "PaySalAccountConfigSaveValidator_4", 
                       "swc-hsas-opplugin", new Object[0]);
                   this.addFatalErrorMessage(getDataEntities()[0], errorMsg);
                   errorNum[0]++;
               } else if (SWCStringUtils.equals("2", salaryItemId)) {
                   errorMsg = ResManager.loadKDString("\"其余\"项的发放比例≠100%，请修订。",
                       "PaySalAccountConfigSaveValidator_11", 
                       "swc-hsas-opplugin", new Object[0]);
                   this.addFatalErrorMessage(getDataEntities()[0], errorMsg);
                   errorNum[0]++;
               } else {
                   String msg = ResManager.loadKDString("薪酬项目{0}的发放比例≠100%，请修订。",
                       "PaySalAccountConfigSaveValidator_3", 
                       "swc-hsas-opplugin", new Object[0]);
                   // MessageFormat is used here because this template holds {0} rather than %s.
                   errorMsg = MessageFormat.format(msg, salaryItemId);
                   this.addFatalErrorMessage(getDataEntities()[0], errorMsg);
                   errorNum[0]++;
               }
           }
       });
       return errorNum[0] == (0);
    }
    
    /**
     * Parses the condition text as FilterCondition JSON and joins each filter row's left and right
     * bracket strings in row order. It then scans the joined text with a stack: "(" pushes, ")"
     * pops, and a ")" with nothing to pop or any "(" left over means no match, while other
     * characters are ignored. Example: left "((" then right ")" then right ")" joins to "(())" and
     * matches; left "(" then right "))" joins to "())" and fails at the third character.
     */
    private boolean isMatchBracket(String content) {
        FilterCondition filterCondition = SerializationUtils.fromJsonString(content, FilterCondition.class);
        List<SimpleFilterRow> relFilters = filterCondition.getFilterRow();
        StringBuilder brackets = new StringBuilder();
        for (SimpleFilterRow relFilter : relFilters) {
            String leftBracket = relFilter.getLeftBracket();
            String rightBracket = relFilter.getRightBracket();
            if (SWCStringUtils.isNotEmpty(leftBracket)) {
                brackets.append(leftBracket);
            }
            if (SWCStringUtils.isNotEmpty(rightBracket)) {
                brackets.append(rightBracket);
            }
        }
        boolean isMatch = true;
        Stack<String> match = new Stack<String>();
        for (int i = 0; i < brackets.length(); i++) {
            String bracket = brackets.substring(i,i + 1);
            if (bracket.equals("(")) {
                match.push("(");
            }
            if (bracket.equals(")")) {
                if (match.isEmpty()) {
                    isMatch = false; 
                } else {
                    match.pop();
                }
            }
        }
        if (!match.isEmpty()) {
            isMatch = false;
        }
        return isMatch;
    }
}
