// Stand-in for the host workflow engine, which is not here: the flow's logger, on java.util.logging.
package flux.logging;

public class Logger
{
  private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("flux");

  public void info(String message)
  {
    log.info(message);
  }

  public void finest(String message)
  {
    log.finest(message);
  }

  public void severe(String message)
  {
    log.severe(message);
  }
}
