/*
 * Audit plugin that adds nothing to what SWCDataBaseOp provides.
 */
package kd.swc.hsas.opplugin.web.basedata;

import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PayrollGroupAuditOp extends SWCDataBaseOp {
    
}
