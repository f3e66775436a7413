/*
 * Replacement of the SWC base library's proration constants: the ids of the two preset salary items that a
 * proration rule's formulas must compute (分段折算分母 / 分段折算分子), as seeded in hsbs_salaryitem.
 */
package kd.swc.hsbp.common.constants;

public class ProrationConstants {

    public static final Long DENOMINATOR_SALARYITEM_ID = 2001L;

    public static final Long NUMERATOR_SALARYITEM_ID = 2002L;

    private ProrationConstants() {
    }
}
