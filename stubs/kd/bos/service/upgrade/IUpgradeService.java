/* Stand-in for the host platform (kd.bos): a service the host runs while upgrading, before a SQL file of a version is executed. */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
