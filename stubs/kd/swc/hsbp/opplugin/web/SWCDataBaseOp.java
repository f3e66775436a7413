/*
 * Replacement of the SWC base library's operation plug-in base: a platform operation plug-in that the application's
 * plug-ins extend, with the platform's events and option.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
