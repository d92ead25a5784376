package kd.bos.service.upgrade;

/**
 * Stand-in for the host's data-upgrade hook: called with the version, iteration, data route and
 * script name before the host runs an upgrade script of the application.
 */
public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
