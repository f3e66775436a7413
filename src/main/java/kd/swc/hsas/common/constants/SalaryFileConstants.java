/*
 * Holds salary file constants: the ids of two second-level insurance categories, personal income
 * and personal deduction.
 */
package kd.swc.hsas.common.constants;

/**
 * 薪资档案常量
 */
public class SalaryFileConstants {

    private SalaryFileConstants() {
    }

    /**
     * 险种二级分类：个人收入
     */
    public static final Long INDIVIDUAL_INCOME = 1010L;

    /**
     * 险种二级分类：个人扣减
     */
    public static final Long INDIVIDUAL_DEDUCTION = 1020L;
}
