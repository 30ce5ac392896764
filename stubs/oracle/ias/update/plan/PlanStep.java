// Stand-in for the framework's plan step: its settings, as in stubs/plan.properties.
package oracle.ias.update.plan;

import java.util.Properties;

public class PlanStep extends Properties
{
}
