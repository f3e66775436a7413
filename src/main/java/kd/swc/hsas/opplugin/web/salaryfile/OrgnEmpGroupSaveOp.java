package kd.swc.hsas.opplugin.web.salaryfile;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 组织任职信息(档案)：行保存操作插件
 */
public class OrgnEmpGroupSaveOp extends AbstractOperationServicePlugIn {
}
