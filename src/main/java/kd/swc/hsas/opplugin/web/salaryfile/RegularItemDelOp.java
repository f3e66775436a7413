package kd.swc.hsas.opplugin.web.salaryfile;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @Description 薪酬项目 - 操作插件
 */
public class RegularItemDelOp extends AbstractOperationServicePlugIn {

}
