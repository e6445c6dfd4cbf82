// Stand-in for the host workflow engine, which is not here: its string helper.
package prisato;

public class StringUtil
{
  public static boolean isNullOrEmpty(String text)
  {
    return text == null || text.isEmpty();
  }
}
