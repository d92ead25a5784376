package kd.mpscmm.msbd.changemodel.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Stand-in for another application's base plug-in of the source bill's bizchange operation; the
 * purchase plug-in overrides what it does.
 */
public class SrcBillBizChangeOp extends AbstractOperationServicePlugIn {
}
