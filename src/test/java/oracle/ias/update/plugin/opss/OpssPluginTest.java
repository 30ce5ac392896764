/*
 * Checks the OPSS plug-in's examine and upgrade results against a fresh in-memory H2 database for
 * each test, seeded by stubs/sample.sql, with the plan step's connect string pointed at that
 * database. The helper set puts a chosen version, status and stored product value into every row
 * before a case runs. After the plug-in runs, registry and read query what it left behind.
 */
package oracle.ias.update.plugin.opss;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.Before;
import org.junit.Test;

public class OpssPluginTest
{
  private PlanStep m_step = new PlanStep();

  private Connection m_conn;

  @Before
  public void setUp() throws Exception
  {
    // nanoTime gives each test its own database name. DB_CLOSE_DELAY=-1 keeps that in-memory
    // database for the life of the JVM, rather than dropping it when its last connection closes.
    String url = "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
    m_conn = DriverManager.getConnection(url, "sa", "");
    m_conn.createStatement().execute("RUNSCRIPT FROM 'stubs/sample.sql'");
    try (FileInputStream in = new FileInputStream("stubs/plan.properties")) {
      m_step.load(in);
    }
    // This must follow load, or the value from plan.properties would replace the test database's
    // URL.
    m_step.setProperty("OPSS.connectString", url);
  }

  private void set(String version, String status, String product) throws Exception
  {
    // With no WHERE clause, this update changes every row of the table.
    PreparedStatement stmt =
      m_conn.prepareStatement("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ?, STATUS = ?");
    stmt.setString(1, version);
    stmt.setString(2, status);
    stmt.execute();
    stmt = m_conn.prepareStatement("UPDATE DEV_OPSS.JPS_ATTRS SET ATTRVAL = ?");
    stmt.setString(1, product);
    stmt.execute();
  }

  private String read(String sql) throws Exception
  {
    ResultSet rs = m_conn.createStatement().executeQuery(sql);
    // This assumes the query gives at least one row; on an empty result, getString throws.
    rs.next();
    return rs.getString(1);
  }

  private String registry() throws Exception
  {
    return read("SELECT VERSION || ' ' || STATUS FROM SCHEMA_VERSION_REGISTRY");
  }

  private PluginStatus examine(String version, String status) throws Exception
  {
    set(version, status, version);
    return new OpssPlugin(m_step).examine();
  }

  @Test
  public void testExamine() throws Exception
  {
    assertEquals(PluginStatus.SUCCESS, examine("11.1.1.4.0", "VALID"));
    assertEquals(PluginStatus.ALREADY_UPGRADED, examine("11.1.1.7.0", "VALID"));
    // A status of UPGRADING fails even at the target version.
    assertEquals(PluginStatus.FAILURE, examine("11.1.1.7.0", "UPGRADING"));
    assertEquals(PluginStatus.FAILURE, examine("11.1.1.5.0", "VALID"));
  }

  @Test
  public void testUpgradeRunsTheScriptOfEachRoute() throws Exception
  {
    // Each pair is a registry version and a stored product value. Each upgrade must bring both to
    // 11.1.1.7.0, and set resets them on the next pass.
    String[][] routes = { { "11.1.1.4.0", "11.1.1.4.0" }, { "11.1.1.4.0", "11.1.1.5.0" },
                          { "11.1.1.6.0", "11.1.1.6.0" } };
    for (String[] route : routes) {
      set(route[0], "VALID", route[1]);
      assertEquals(PluginStatus.SUCCESS, new OpssPlugin(m_step).upgrade());
      assertEquals("11.1.1.7.0 VALID", registry());
      assertEquals("11.1.1.7.0", read("SELECT ATTRVAL FROM DEV_OPSS.JPS_ATTRS"));
    }
    // The loop leaves 11.1.1.7.0 VALID, so another upgrade reports ALREADY_UPGRADED and the row
    // stays the same.
    assertEquals(PluginStatus.ALREADY_UPGRADED, new OpssPlugin(m_step).upgrade());
    assertEquals("11.1.1.7.0 VALID", registry());
  }

  @Test
  public void testUpgradeThatFailsMarksInvalid() throws Exception
  {
    set("11.1.1.6.0", "VALID", "11.1.1.6.0");
    // With the attribute table gone, the upgrade fails: the version stays 11.1.1.6.0 and the
    // status becomes INVALID.
    m_conn.createStatement().execute("DROP TABLE DEV_OPSS.JPS_ATTRS");
    assertEquals(PluginStatus.FAILURE, new OpssPlugin(m_step).upgrade());
    assertEquals("11.1.1.6.0 INVALID", registry());
    // Only the version changes here, so the status is still INVALID when the next upgrade fails.
    m_conn.createStatement().execute("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = '11.1.1.4.0'");
    assertEquals(PluginStatus.FAILURE, new OpssPlugin(m_step).upgrade());
    assertEquals("11.1.1.4.0 INVALID", registry());
  }
}
