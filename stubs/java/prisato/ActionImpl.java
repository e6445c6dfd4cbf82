// Stand-in for the host workflow engine, which is not here: the base of every action, with its own
// variable manager.
package prisato;

import flux.Action;
import flux.VariableManager;

import java.util.HashSet;
import java.util.Set;

public abstract class ActionImpl implements Action
{
  private final VariableManager variableManager = new VariableManager();

  /**
   * The stand-in keeps neither the flow chart nor the name: nothing here reads them.
   */
  public ActionImpl(FlowChartImpl flowChart, String name)
  {
  }

  public VariableManager getVariableManager()
  {
    return variableManager;
  }

  /**
   * Names of variables kept from the flow's users; a new set each call, for subclasses to add to.
   */
  public Set<String> getHiddenVariableNames()
  {
    return new HashSet<String>();
  }
}
