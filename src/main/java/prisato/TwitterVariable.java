/*
 * Serializable holder of one Twitter action's settings, starting with OAuth off, method GET, page
 * 1, count 20 and empty parameters.
 */
package prisato;

import java.io.Serializable;
import java.util.Properties;

public class TwitterVariable implements Serializable
{
  public String consumerKey;
  public String consumerSecret;
  public boolean oAuthEnabled = false;
  public String requestMethod = "GET";
  public String resourceUrl;
  public String searchQuery;
  public String username;
  public Password password;
  public int page = 1;
  public int count = 20;
  public Properties parameters = new Properties();
}
