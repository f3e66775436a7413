/*
 * Stand-in for the business platform's wrapper of a data entity under validation.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        if (billNo != null) {
            return billNo;
        }
        return dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : null;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
