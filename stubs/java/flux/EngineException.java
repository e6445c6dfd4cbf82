// Stand-in for the host workflow engine, which is not here: its checked error.
package flux;

public class EngineException extends Exception
{
  public EngineException(String message)
  {
    super(message);
  }
}
