// Stand-in for the host workflow engine, which is not here: a key/value pair.
package flux;

public class StringMapEntry
{
  public String key;
  public String value;

  public StringMapEntry(String key, String value)
  {
    this.key = key;
    this.value = value;
  }
}
