// Stand-in for the host workflow engine, which is not here: the context a running action gets.
package flux;

import flux.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class FlowContext
{
  private final Logger logger = new Logger();
  private final List<String> auditTrail = new ArrayList<String>();

  public Logger getLogger()
  {
    return logger;
  }

  public void sendToAuditTrail(String event, Object data)
  {
    auditTrail.add(event + ": " + data);
  }

  /**
   * What reached the audit trail, oldest first.
   */
  public List<String> getAuditTrail()
  {
    return auditTrail;
  }
}
