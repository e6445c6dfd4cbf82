/*
 * Declares the settings a Twitter action accepts and the result type it produces, which holds the
 * response text and the HTTP status code.
 */
package flux;

import java.io.Serializable;
import java.util.Properties;

public interface TwitterAction extends Action
{
  void setRequestMethod(RestActionType requestMethod);
  void setConsumerKey(String consumerKey);
  void setCount(int count);
  void setConsumerSecret(String consumerSecret);
  void setOAuthEnabled(boolean oAuthEnabled);
  void setPage(int page);
  void setParameters(Properties parameters);
  void setPassword(String password);
  void setResourceUrl(String resourceUrl);
  void setSearchQuery(String searchQuery);
  void setUsername(String username);

  /**
   * Returned from execution; clone is a shallow field copy through Object.clone, and toString
   * keeps Object's default form.
   */
  public class TwitterActionResult implements Serializable, Cloneable
  {
    public String response;
    public int responseCode;

    public Object clone() throws CloneNotSupportedException 
    {
      return super.clone();
    }

    public String toString()  
    {
      return super.toString();
    }
  }
}
