package kd.bos.entity.operate;

import host.Host;

/**
 * Stand-in for the host's operation progress. The switch to asynchronous running is recorded;
 * the stand-in host runs the operation to its end either way.
 */
public class OperateProgress {
    public void swithToAsyn() {
        Host.record("OperateProgress.swithToAsyn");
    }
}
