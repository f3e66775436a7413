/*
 * Collects the failed items of a batch; the batch counts as successful exactly when nothing was
 * added.
 */
package kd.swc.hsas.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量处理结果：全部成功，或返回处理失败的数据
 *
 * @param <T> 数据类型
 */
public class BatchResult<T> {

    private final List<T> failResult = new ArrayList<>(10);

    /**
     * 记录一条处理失败的数据
     */
    public void addFail(T failData) {
        failResult.add(failData);
    }

    public boolean isSuccess() {
        return failResult.isEmpty();
    }

    public List<T> getFailResult() {
        // Returns the internal list itself, so changes made by callers affect isSuccess.
        return failResult;
    }
}
