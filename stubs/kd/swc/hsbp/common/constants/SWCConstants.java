/*
 * Replacement of the SWC base library's constants: the database route of the SWC tables.
 */
package kd.swc.hsbp.common.constants;

public class SWCConstants {

    public static final String SWC_ROUETE = "swc";
}
