// Stand-in for the framework's upgrade failure.
package oracle.ias.update.exception;

public class UpgradeException extends Exception
{
  public UpgradeException(Throwable cause)
  {
    super(cause);
  }
}
