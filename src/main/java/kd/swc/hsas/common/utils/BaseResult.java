/*
 * An immutable single-item result holding a success flag and a message, created only through the
 * two factory methods.
 */
package kd.swc.hsas.common.utils;

/**
 * 单条处理结果：是否成功及失败信息
 *
 * @param <T> 结果数据类型
 */
public class BaseResult<T> {

    private final boolean success;

    private final String message;

    private BaseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static <T> BaseResult<T> success() {
        // Success carries a null message; T is not stored, so it only types the caller's variable.
        return new BaseResult<>(true, null);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
