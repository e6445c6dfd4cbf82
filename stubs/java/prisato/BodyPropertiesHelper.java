// Stand-in for the host workflow engine, which is not here: Properties seen as an indexed list of
// StringMapEntry items, sorted by name.
package prisato;

import flux.EngineException;
import flux.StringMapEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class BodyPropertiesHelper
{
  public static StringMapEntry[] getIndexedBodyProperties(Properties properties)
  {
    List<StringMapEntry> entries = new ArrayList<StringMapEntry>();
    for(String name : new TreeSet<String>(properties.stringPropertyNames()))
    {
      entries.add(new StringMapEntry(name, properties.getProperty(name)));
    }
    return entries.toArray(new StringMapEntry[entries.size()]);
  }

  public static StringMapEntry getIndexedBodyProperties(int index, Properties properties)
  {
    return getIndexedBodyProperties(properties)[index];
  }

  /**
   * Replaces all properties; on a bad entry none is changed.
   */
  public static void setIndexedBodyProperties(StringMapEntry[] entries, Properties properties) throws EngineException
  {
    Properties replaced = new Properties();
    for(StringMapEntry entry : entries)
    {
      if(entry == null || StringUtil.isNullOrEmpty(entry.key) || entry.value == null)
      {
        throw new EngineException("Expected a parameter with a name and a value.");
      }
      replaced.setProperty(entry.key, entry.value);
    }
    properties.clear();
    properties.putAll(replaced);
  }

  /**
   * Replaces the entry at index, or adds one when index is the number of entries.
   */
  public static void setIndexedBodyProperties(int index, StringMapEntry entry, Properties properties) throws EngineException
  {
    List<StringMapEntry> entries = new ArrayList<StringMapEntry>(Arrays.asList(getIndexedBodyProperties(properties)));
    if(index == entries.size())
    {
      entries.add(entry);
    }
    else
    {
      entries.set(index, entry);
    }
    setIndexedBodyProperties(entries.toArray(new StringMapEntry[entries.size()]), properties);
  }
}
