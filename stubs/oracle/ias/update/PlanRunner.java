// Stand-in for the framework's start: loads a plan step and runs the OPSS plug-in's two jobs on it.
package oracle.ias.update;

import java.io.FileInputStream;

import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.opss.OpssPlugin;

public class PlanRunner
{
  public static void main(String[] args) throws Exception
  {
    PlanStep step = new PlanStep();
    try (FileInputStream in = new FileInputStream(args[0])) {
      step.load(in);
    }
    OpssPlugin plugin = new OpssPlugin(step);
    System.out.println("examine: " + plugin.examine());
    System.out.println("upgrade: " + plugin.upgrade());
  }
}
