/*
 * Upgrades the OPSS database schema by checking its version in the schema registry, choosing a SQL
 * upgrade script and running it through the JDBC script engine. Both examine and upgrade call
 * checkStatus, which accepts only registry versions 11.1.1.4.0 and 11.1.1.6.0 and reports a VALID
 * 11.1.1.7.0 schema as already upgraded. After that check passes, upgrade marks the component as
 * upgrading, has upgradeOpss pick and run the script, and records the component as valid or
 * invalid. Progress is reported at 10, 25, 75 and 100 percent.
 */
package oracle.ias.update.plugin.opss;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;

public class OpssPlugin extends UpgradePlugin
{

  private static final String SCHEMA_NAME_TAG = "OPSS";
  
  /**
   * Registry version that leads to either the 11114 or the 11115 script, depending on the product
   * version stored in JPS_ATTRS.
   */
  private static final String OPSS_VERSION_PS3 = "11.1.1.4.0";

  /**
   * Product version in JPS_ATTRS that, with a 11.1.1.4.0 registry version, selects the 11115
   * script.
   */
  private static final String OPSS_VERSION_DGWD_PS1 = "11.1.1.5.0";

  private static final String OPSS_VERSION_PS5 = "11.1.1.6.0";

  /**
   * Target version: with VALID status it means already upgraded, and on success it is written to
   * the registry.
   */
  private static final String UPGRADE_TO_VERSION = "11.1.1.7.0";

  public OpssPlugin(PlanStep s)
  {
    super(s);
  }

  public PluginStatus examine() 
  {
    return checkStatus();
  }

  public PluginStatus upgrade()
  {
    String compID = "OPSS";
    SchemaVersion upgrading = null;
    
    try {
      String opssSchema = getSchemaName(SCHEMA_NAME_TAG);
      SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
      sver.setMRCNamespace(sver.getMRCNamespaceForSchema(opssSchema));

      setProgressPercent(10);

      // checkStatus opens its own SchemaVersion on another DBA connection, and any result other
      // than SUCCESS, including ALREADY_UPGRADED, returns before the registry is changed.
      PluginStatus status = checkStatus();

      if (status != PluginStatus.SUCCESS) {
        return status;
      }

      sver.setComponentUpgrading(compID, opssSchema);
      // upgrading is set only after setComponentUpgrading returns, so the catch block marks the
      // component invalid only once the registry has been touched.
      upgrading = sver;

      setProgressPercent(25);

      String versionString = sver.getVersionFromRegistry(compID);

      boolean isUpgradeSuccessful = upgradeOpss(getDBAName(SCHEMA_NAME_TAG),
                                                getDBAPassword(SCHEMA_NAME_TAG),
                                                getConnectionString(SCHEMA_NAME_TAG),
                                                opssSchema,
                                                versionString,
                                                getDatabaseTypeEnum(SCHEMA_NAME_TAG)
                                               );

      setProgressPercent(75);

      if (isUpgradeSuccessful) {
        sver.setComponentUpgraded(compID, UPGRADE_TO_VERSION);
        m_logger.log(ODLLevel.NOTIFICATION, "OPSS_UPGRADED");
        sver.setComponentValid(compID);
        m_logger.log(ODLLevel.NOTIFICATION, "OPSS_UPGRADE_VALID");
        setProgressPercent(100);

        return PluginStatus.SUCCESS;
      } else {
        m_logger.log(ODLLevel.ERROR, "OPSS_NOT_VALID");
        sver.setComponentInvalid(compID);
        setProgressPercent(100);

        return PluginStatus.FAILURE;
      }
    } catch (Exception e) {
      // The error is logged twice, first with its text as a message argument and then with the
      // exception itself.
      m_logger.log(ODLLevel.INCIDENT_ERROR, "OPSS_UPGRADE_ERROR", new Object[] { e.toString() });

      m_logger.log(ODLLevel.INCIDENT_ERROR, "OPSS_UPGRADE_ERROR", e);

      if (upgrading != null) {
        try {
          // A failure here is only logged, and FAILURE is still returned.
          upgrading.setComponentInvalid(compID);
        } catch (SQLException e2) {
          m_logger.log(ODLLevel.ERROR, e2.toString());
        }
      }

      return PluginStatus.FAILURE;
    }
  }

  /**
   * Builds the script path under getOracleCommon()/common/sql/opss/oracle/upgrade. For example,
   * registry version 11.1.1.6.0 yields opss_upgrade_11116_11117.sql. checkStatus has already
   * limited the version to the two handled values.
   */
  private boolean upgradeOpss(String sysUser,
                              String sysPassword,
                              String connectString,
                              String schemaUser,
                              String versionString,
                              PlanSchema.DbType dbType
                             ) throws SQLException, UpgradeException
  {
    String upgradeScriptDir = getOracleCommon() + File.separator + 
                              "common" + File.separator + 
                              "sql" + File.separator + 
                              "opss" + File.separator + 
                              "oracle" + File.separator + 
                              "upgrade";
    
    String upgradeScript = null;

    if (versionString.equals(OPSS_VERSION_PS5)) {
      upgradeScript = upgradeScriptDir + File.separator + "opss_upgrade_11116_11117.sql";
    } else if (versionString.equals(OPSS_VERSION_PS3)) {
      if (isDgwdPS1()) {
        // Registry reports the PS3 version, but the stored product version is 11.1.1.5.0
        upgradeScript = upgradeScriptDir + File.separator + "opss_upgrade_11115_11117.sql";
      } else {
        upgradeScript = upgradeScriptDir + File.separator + "opss_upgrade_11114_11117.sql";
      }
    }

    // The schema name goes after a space and is passed to the script as its argument.
    upgradeScript += " " + schemaUser;

    return executeJDBCEngineScript(dbType, connectString, sysUser, sysPassword, upgradeScript);
  }

  /**
   * Only the first row of the distinct orclProductVersion values is compared, so if several values
   * exist, the answer depends on row order. With no rows it returns false. It reads through the
   * OPSS schema connection, not the DBA one.
   */
  private boolean isDgwdPS1() throws SQLException, UpgradeException
  {
    boolean result = false;

    String queryStr = "SELECT DISTINCT ATTRVAL FROM JPS_ATTRS WHERE ATTRNAME='orclProductVersion'";
    Connection opssSchemaConn = getSchemaConnection(SCHEMA_NAME_TAG);
    try (Statement stmt = opssSchemaConn.createStatement();
         ResultSet rs = stmt.executeQuery(queryStr)) {
      if(rs.next()) {
        String ver = rs.getString(1);
        if (ver.equals(OPSS_VERSION_DGWD_PS1)) {
          result = true;
        }
      }
    }

    return result;
  }

  private PluginStatus checkStatus() 
  {
    try {
      String compID = "OPSS";

      /* Get the OPSS schema we need to upgrade */
      String opssSchema = getSchemaName(SCHEMA_NAME_TAG);

      SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
      
      /* Set the MRC namespace to the namespace we are going to examine */
      sver.setMRCNamespace(sver.getMRCNamespaceForSchema(opssSchema));

      /* Get the version and status of OPSS from the registry */
      String versionString = sver.getVersionFromRegistry(compID);
      String statusString = sver.getStatusFromRegistry(compID);

      // For example, registry 11.1.1.7.0 with status VALID returns ALREADY_UPGRADED, while
      // 11.1.1.7.0 with any other status goes on to the check below and fails there.
      if (versionString.equals(UPGRADE_TO_VERSION) && statusString.equals("VALID")) {
        m_logger.log(ODLLevel.NOTIFICATION, "OPSS_ALREADY_UPGRADED");
        return PluginStatus.ALREADY_UPGRADED;
      }

      // A registry value of 11.1.1.5.0 is rejected here; that release is recognized only through
      // JPS_ATTRS when the registry reports 11.1.1.4.0.
      if (!versionString.equals(OPSS_VERSION_PS3) && !versionString.equals(OPSS_VERSION_PS5)) {
        m_logger.log(ODLLevel.ERROR, "OPSS_INVALID_SCHEMA_VERSION", new Object[] {versionString});
        String validVersions = OPSS_VERSION_PS3 + ", " + OPSS_VERSION_PS5;
        m_logger.log(ODLLevel.ERROR, "OPSS_VALID_SCHEMA_VERSIONS", new Object[] {validVersions});
        return PluginStatus.FAILURE;
      }
    } catch (Exception e) {
      // Any exception, including one from a registry lookup, becomes FAILURE, and only its text is
      // logged.
      m_logger.log(ODLLevel.ERROR, e.toString());

      return PluginStatus.FAILURE;
    }

    return PluginStatus.SUCCESS;
  }
}
