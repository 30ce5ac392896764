// Stand-in for the framework's plug-in base: reads the plan step, opens JDBC connections and runs
// upgrade scripts.
package oracle.ias.update.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;

public abstract class UpgradePlugin
{
  public enum PluginStatus { SUCCESS, FAILURE, ALREADY_UPGRADED }

  protected Logger m_logger;

  private PlanStep m_step;

  public UpgradePlugin(PlanStep s)
  {
    m_step = s;
    m_logger = Logger.getLogger(getClass().getName(), getClass().getName() + "Messages");
  }

  public abstract PluginStatus examine();

  public abstract PluginStatus upgrade();

  protected String getOracleCommon()
  {
    return m_step.getProperty("oracleCommon");
  }

  protected String getSchemaName(String tag)
  {
    return m_step.getProperty(tag + ".schema");
  }

  protected String getDBAName(String tag)
  {
    return m_step.getProperty(tag + ".dbaName");
  }

  protected String getDBAPassword(String tag)
  {
    return m_step.getProperty(tag + ".dbaPassword");
  }

  protected String getConnectionString(String tag)
  {
    return m_step.getProperty(tag + ".connectString");
  }

  protected PlanSchema.DbType getDatabaseTypeEnum(String tag)
  {
    return PlanSchema.DbType.valueOf(m_step.getProperty(tag + ".dbType"));
  }

  protected Connection getDBAConnection(String tag) throws SQLException
  {
    return DriverManager.getConnection(getConnectionString(tag), getDBAName(tag),
                                       getDBAPassword(tag));
  }

  protected Connection getSchemaConnection(String tag) throws SQLException
  {
    Connection conn = getDBAConnection(tag);
    conn.setSchema(getSchemaName(tag));
    return conn;
  }

  protected void setProgressPercent(int percent)
  {
    System.out.println("progress: " + percent + "%");
  }

  /** The first word is the script, the second its argument &1. */
  protected boolean executeJDBCEngineScript(PlanSchema.DbType dbType, String connectString,
                                            String user, String password, String scriptAndArgs)
    throws UpgradeException
  {
    String[] words = scriptAndArgs.split(" ");
    String script;
    try {
      script = new String(Files.readAllBytes(Paths.get(words[0])), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UpgradeException(e);
    }
    script = script.replace("&1", words[1]);
    try (Connection conn = DriverManager.getConnection(connectString, user, password);
         Statement stmt = conn.createStatement()) {
      for (String sql : script.split(";")) {
        if (!sql.trim().isEmpty()) {
          stmt.execute(sql);
        }
      }
      return true;
    } catch (SQLException e) {
      m_logger.log(ODLLevel.ERROR, e.toString());
      return false;
    }
  }
}
