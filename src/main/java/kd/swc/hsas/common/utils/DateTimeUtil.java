/*
 * Builds Guava date ranges from optional bounds and tests two ranges for overlap.
 */
package kd.swc.hsas.common.utils;

import java.util.Date;

import com.google.common.collect.Range;

/**
 * 日期时间段工具类
 */
public class DateTimeUtil {

    private DateTimeUtil() {
    }

    /**
     * 构建时间段，开始、结束日期均包含在内；为空的一端不设边界，结束早于开始时为空时间段
     *
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 时间段
     */
    public static Range<Date> buildSlot(Date startDate, Date endDate) {
        if (startDate == null) {
            return endDate == null ? Range.all() : Range.atMost(endDate);
        }
        if (endDate == null) {
            return Range.atLeast(startDate);
        }
        // An end before the start gives the empty range [start, start), where Range.closed would
        // throw.
        return endDate.before(startDate) ? Range.closedOpen(startDate, startDate) : Range.closed(startDate, endDate);
    }

    /**
     * 两个时间段是否没有交集
     *
     * @return true:不重叠 / false:重叠
     */
    public static boolean overLapNoInter(Range<Date> slot, Range<Date> otherSlot) {
        // isConnected is checked first because intersection throws for disconnected ranges.
        // Touching ranges such as [a, b) and [b, c] are connected but intersect to empty, so they
        // count as not overlapping.
        return !slot.isConnected(otherSlot) || slot.intersection(otherSlot).isEmpty();
    }
}
