// Stand-in for the host workflow engine, which is not here: what the engine calls on an action.
package flux;

public interface Action
{
  void verify() throws EngineException;

  Object execute(FlowContext flowContext) throws Exception;
}
