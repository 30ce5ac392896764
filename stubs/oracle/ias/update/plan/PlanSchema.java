// Stand-in for the framework's plan schema: only its database types.
package oracle.ias.update.plan;

public class PlanSchema
{
  public enum DbType { ORACLE }
}
