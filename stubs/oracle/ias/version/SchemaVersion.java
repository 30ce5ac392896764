// Stand-in for the schema version registry: the table SCHEMA_VERSION_REGISTRY on one connection.
package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SchemaVersion
{
  private static final String WHERE = " WHERE MRC_NAME = ? AND COMP_ID = ?";

  private Connection m_conn;

  private String m_mrcNamespace;

  public SchemaVersion(Connection conn)
  {
    m_conn = conn;
  }

  public String getMRCNamespaceForSchema(String schema) throws SQLException
  {
    return run("SELECT MRC_NAME FROM SCHEMA_VERSION_REGISTRY WHERE OWNER = ?", schema);
  }

  public void setMRCNamespace(String name)
  {
    m_mrcNamespace = name;
  }

  public String getVersionFromRegistry(String compID) throws SQLException
  {
    return run("SELECT VERSION FROM SCHEMA_VERSION_REGISTRY" + WHERE, m_mrcNamespace, compID);
  }

  public String getStatusFromRegistry(String compID) throws SQLException
  {
    return run("SELECT STATUS FROM SCHEMA_VERSION_REGISTRY" + WHERE, m_mrcNamespace, compID);
  }

  public void setComponentUpgrading(String compID, String schema) throws SQLException
  {
    setStatus(compID, "UPGRADING");
  }

  public void setComponentUpgraded(String compID, String version) throws SQLException
  {
    run("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = ?" + WHERE, version, m_mrcNamespace, compID);
  }

  public void setComponentValid(String compID) throws SQLException
  {
    setStatus(compID, "VALID");
  }

  public void setComponentInvalid(String compID) throws SQLException
  {
    setStatus(compID, "INVALID");
  }

  private void setStatus(String compID, String status) throws SQLException
  {
    run("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = ?" + WHERE, status, m_mrcNamespace, compID);
  }

  /** Runs sql with the values as its parameters; a query gives its first value, or null. */
  private String run(String sql, String... values) throws SQLException
  {
    try (PreparedStatement stmt = m_conn.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        stmt.setString(i + 1, values[i]);
      }
      if (!stmt.execute()) {
        return null;
      }
      ResultSet rs = stmt.getResultSet();
      return rs.next() ? rs.getString(1) : null;
    }
  }
}
