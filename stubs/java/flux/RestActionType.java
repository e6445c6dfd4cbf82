// Stand-in for the host workflow engine, which is not here: the HTTP verbs of a REST action.
package flux;

public enum RestActionType
{
  GET, POST, PUT, DELETE
}
