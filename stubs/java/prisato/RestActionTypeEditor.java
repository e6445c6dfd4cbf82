// Stand-in for the host workflow engine, which is not here: the designer's editor for a request method.
package prisato;

import flux.RestActionType;

import java.beans.PropertyEditorSupport;

public class RestActionTypeEditor extends PropertyEditorSupport
{
  public String[] getTags()
  {
    RestActionType[] types = RestActionType.values();
    String[] tags = new String[types.length];
    for(int i = 0; i < types.length; i++)
    {
      tags[i] = types[i].name();
    }
    return tags;
  }

  /**
   * getAsText is inherited: it gives the value's toString, which is its name.
   */
  public void setAsText(String text)
  {
    setValue(RestActionType.valueOf(text));
  }
}
