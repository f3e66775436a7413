/*
 * Replacement of the SWC base library's operation plug-in base for core bills: a platform operation plug-in that the
 * application's bill plug-ins extend, with the platform's events and option.
 */
package kd.swc.hsbp.opplugin.web;

public class SWCCoreBaseBillOp extends SWCDataBaseOp {
}
