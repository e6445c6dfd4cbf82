// Stand-in for the host workflow engine, which is not here: an action's variables, kept serialized
// as the engine persists them, so each get hands back a copy.
package flux;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class VariableManager
{
  private final Map<String, byte[]> variables = new HashMap<String, byte[]>();

  public boolean contains(String name)
  {
    return variables.containsKey(name);
  }

  public void put(String name, Object value)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try(ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(value);
    }
    catch(IOException e)
    {
      throw new IllegalArgumentException("Variable " + name + " cannot be stored.", e);
    }
    variables.put(name, bytes.toByteArray());
  }

  public Object get(String name)
  {
    if(!contains(name))
    {
      return null;
    }
    try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(variables.get(name))))
    {
      return in.readObject();
    }
    catch(IOException | ClassNotFoundException e)
    {
      throw new IllegalStateException("Variable " + name + " cannot be read.", e);
    }
  }
}
