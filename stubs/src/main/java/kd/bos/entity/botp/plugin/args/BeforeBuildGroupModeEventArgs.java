package kd.bos.entity.botp.plugin.args;

/**
 * Stand-in for the host's arguments before the target grouping is built: the stand-in makes one
 * target bill per source bill.
 */
public class BeforeBuildGroupModeEventArgs {
}
