package kd.swc.hsas.opplugin.validator.basedata;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;

/**
 * 任职信息各实体删除校验
 *
 **/
public class HsasDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        // One check is run per person rather than per record. When several records in the batch
        // share a person, the error is attached to each of them.
        if(dataEntities.length > 0){
            Map<Long,List<ExtendedDataEntity>> personDataEntities = Arrays.stream(dataEntities).collect(
                    Collectors.groupingBy(data -> data.getDataEntity().getLong("person.id")));
            validateSalaryParam(personDataEntities);
        }
    }

    private void validateSalaryParam(Map<Long,List<ExtendedDataEntity>> personDataEntities){
        for (Map.Entry<Long,List<ExtendedDataEntity>> personData : personDataEntities.entrySet()) {
            // The person id is passed as a string. A failed check blocks the deletion with the
            // helper's message.
            CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult(String.valueOf(personData.getKey()));
            if (!checkResult.isPass()){
                personData.getValue().forEach(data -> this.addErrorMessage(data,checkResult.getMessage()));
            }
        }
    }
}
