/*
 * Implements a flow-chart action that calls a Twitter REST resource and returns the response body
 * and status code. All settings live in one TwitterVariable kept in the action's variable manager
 * under a hidden name. Every setter fetches that holder through getVariable, changes one field and
 * stores it back with putVariable. execute chooses between a plain HTTP request, which adds paging
 * or search parameters, and an OAuth path. The OAuth path logs in on the authorize page with the
 * stored username and password, scrapes the PIN, obtains an access token and sends a signed
 * request. verify checks the settings a run needs.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.RestActionType;
import flux.StringMapEntry;
import flux.TwitterAction;
import flux.logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.StreamUtils;
import org.scribe.utils.URLUtils;

public class TwitterActionImpl extends ActionImpl implements TwitterAction
{
  /**
   * Name under which the TwitterVariable is stored; getHiddenVariableNames adds it to the hidden
   * set.
   */
  private static final String ACTION_VARIABLE = "TWITTER_ACTION_VARIABLE";

  /**
   * isSearchRequest compares the resource URL with this exact string, so any other spelling of the
   * search URL gets the non-search parameters.
   */
  private static final String SEARCH_URL = "http://search.twitter.com/search.json";
  /**
   * Both the token-scraping GET and the login POST in processOAuthRequest are sent to this page.
   */
  private static final String AUTHORIZE_URL = "https://twitter.com/oauth/authorize";

  /**
   * The no-argument form gives the action its own new FlowChartImpl and a fixed name.
   */
  public TwitterActionImpl()
  {
    super(new FlowChartImpl(), "Twitter Action");
  }

  public TwitterActionImpl(FlowChartImpl flowChart, String name) 
  {
    super(flowChart, name);
  }

  public Set<String> getHiddenVariableNames()
  {
    // Extends the inherited set with the settings holder's name, so the holder is reported as
    // hidden along with the inherited names.
    Set<String> set = super.getHiddenVariableNames();
    set.add(ACTION_VARIABLE);
    return set;
  }
  
  public String getConsumerKey() 
  {
    return getVariable().consumerKey;
  }

  public void setConsumerKey(String consumerKey) 
  {
    TwitterVariable var = getVariable();
    var.consumerKey = consumerKey;
    putVariable(var);
  }
  
  public int getCount() 
  {
    return getVariable().count;
  }

  public void setCount(int count) 
  {
    TwitterVariable var = getVariable();
    var.count = count;
    putVariable(var);
  }

  public int getPage() 
  {
    return getVariable().page;
  }

  public void setPage(int page) 
  {
    TwitterVariable var = getVariable();
    var.page = page;
    putVariable(var);
  }
  
  public String getConsumerSecret() 
  {
    return getVariable().consumerSecret;
  }

  public Properties getParameters() 
  {
    return getVariable().parameters;
  }

  public void setParameters(Properties parameters) 
  {
    TwitterVariable var = getVariable();
    var.parameters = parameters;
    putVariable(var);
  }
  
  /**
   * Index-based views of the parameters Properties come from BodyPropertiesHelper; the indexed
   * setters below write into the same Properties and then store the holder back.
   */
  public StringMapEntry getIndexedParameters(int index)
  {
    return BodyPropertiesHelper.getIndexedBodyProperties(index, getVariable().parameters);
  }
  
  public StringMapEntry[] getIndexedParameters()
  {
    return BodyPropertiesHelper.getIndexedBodyProperties(getVariable().parameters);
  }
  
  public void setIndexedParameters(StringMapEntry[] parameters) throws EngineException
  {
    TwitterVariable var = getVariable();
    BodyPropertiesHelper.setIndexedBodyProperties(parameters, var.parameters);
    putVariable(var);
  }
  
  public void setIndexedParameters(int index, StringMapEntry parameter) throws EngineException
  {
    TwitterVariable var = getVariable();
    BodyPropertiesHelper.setIndexedBodyProperties(index, parameter, var.parameters);
    putVariable(var);
  }
  
  public void setConsumerSecret(String consumerSecret) 
  {
    TwitterVariable var = getVariable();
    var.consumerSecret = consumerSecret;
    putVariable(var);
  }

  public boolean getOAuthEnabled() 
  {
    return getVariable().oAuthEnabled;
  }

  public void setOAuthEnabled(boolean oAuthEnabled)
  {
    TwitterVariable var = getVariable();
    var.oAuthEnabled = oAuthEnabled;
    putVariable(var);
  }
  
  public String getSearchQuery() 
  {
    return getVariable().searchQuery;
  }

  public void setSearchQuery(String searchQuery) 
  {
    TwitterVariable var = getVariable();
    var.searchQuery = searchQuery;
    putVariable(var);
  }

  public RestActionType getRequestMethod()
  {
    // Turns the stored name back into an enum; a default holder stores "GET", and valueOf throws
    // IllegalArgumentException on a name that is not a constant.
    return RestActionType.valueOf(getVariable().requestMethod);
  }
  
  public void setRequestMethod(RestActionType requestMethod)
  {
    TwitterVariable var = getVariable();
    // Stored as a String; getRequestMethod reverses this with valueOf, which accepts only the
    // constant name.
    var.requestMethod = requestMethod.toString();
    putVariable(var);
  }
  
  public String getResourceUrl()
  {
    return getVariable().resourceUrl;
  }
  
  public void setResourceUrl(String resourceUrl)
  {
    TwitterVariable var = getVariable();
    var.resourceUrl = resourceUrl;
    putVariable(var);
  }
  
  public String getUsername()
  {
    return getVariable().username;
  }
  
  public void setUsername(String username)
  {
    TwitterVariable var = getVariable();
    var.username = username;
    putVariable(var);
  }
  
  public String getPassword()
  {
    // Returns the encrypted form, or null when no password was ever set; verify relies on this to
    // require a password under OAuth.
    Password password = getVariable().password;
    if(password != null) 
    {
      return password.getEncryptedPassword();
    }
    else
    {
      return null;
    }
  }

  public void setPassword(String password)
  {
    TwitterVariable var = getVariable();
    // A null argument leaves any earlier password in place instead of clearing it.
    if(password != null) 
    {
      var.password = Password.makePassword(password);
    }
    putVariable(var);
  }
  
  private boolean isSearchRequest()
  {
    // True only for a GET to exactly SEARCH_URL; it calls equals on the resource URL, so it throws
    // NullPointerException when the URL is unset, which is why verify checks the URL first.
    return (getResourceUrl().equals(SEARCH_URL) && getRequestMethod().equals(RestActionType.GET));
  }
  
  public Object execute(FlowContext flowContext) throws Exception
  {
    TwitterActionResult result;
    // When OAuth is enabled it takes precedence, and the search query is not used.
    if(getOAuthEnabled()) 
    {
      result = processOAuthRequest(flowContext);
    }
    else
    {
      Map<String, String> queryParams = new HashMap<String, String>();
      
      // A search sends q, rpp and page; with the defaults count 20 and page 1 this gives rpp=20
      // and page=1 plus the query.
      if(isSearchRequest())
      {
        queryParams.put("q", getSearchQuery());
        queryParams.put("rpp", Integer.toString(getCount()));
        queryParams.put("page", Integer.toString(getPage()));
        result = processRequest(flowContext, queryParams);
      }
      else
      {
        // Other resources get count and page, for example count=20 and page=1 with the defaults.
        queryParams.put("count", Integer.toString(getCount()));
        queryParams.put("page", Integer.toString(getPage()));
        result = processRequest(flowContext, queryParams);
      }
    }
    // Only non-empty bodies go to the audit trail; a failed plain request leaves response null and
    // so adds no entry.
    if(!StringUtil.isNullOrEmpty(result.response))
    {
      flowContext.sendToAuditTrail("CustomEvent", result.response);
    }
    return result;
  }
  
  /**
   * The parameters are form-encoded into the query string of a GET, and written as the request body
   * of any other method. On any exception the error is logged and the result comes back with
   * response null, and with responseCode 0 unless the server answered.
   */
  private TwitterActionResult processRequest(FlowContext flowContext, Map<String, String> queryParams) throws EngineException
  {
    Logger log = flowContext.getLogger();
    TwitterActionResult result = new TwitterActionResult();
    HttpURLConnection connection = null;
    try
    {
      boolean get = getRequestMethod().equals(RestActionType.GET);
      // Encoded once and used either as the query string or as the body; the pair order follows
      // HashMap iteration, so it may be page=1&count=20 or the reverse.
      String content = URLUtils.formURLEncodeMap(queryParams);
      connection = (HttpURLConnection)new URL(get ? getResourceUrl() + "?" + content : getResourceUrl()).openConnection();
      // HttpURLConnection accepts only standard HTTP verbs here and otherwise throws
      // ProtocolException, which the catch below handles.
      connection.setRequestMethod(getRequestMethod().name());
      // Writing a body would turn a GET into a POST.
      if(!get)
      {
        // The length is the byte count in the platform default charset, the same encoding used to
        // write the body.
        connection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
        connection.setDoOutput(true);
        connection.getOutputStream().write(content.getBytes());
      }
      connection.connect();
      result.responseCode = connection.getResponseCode();
      // For status 400 and above getInputStream throws. Such responses therefore land in the
      // catch, with the code recorded.
      result.response = StreamUtils.getStreamContents(connection.getInputStream());
    }
    catch(Exception e) 
    {
      // The exception is logged, not rethrown, so the caller always gets a result object.
      log.severe("Failed to process request. " + e.getMessage());
    }
    finally
    {
      if(connection != null)
      {
        connection.disconnect();
      }
    }
    
    return result;
  }
  
  /**
   * Runs the PIN-based login in a fixed order: request token, authorize-page GET for the
   * authenticity token, login POST for the PIN, access-token exchange, then the signed API call.
   * Each step needs the previous step's output. IOExceptions become EngineException, so a failure
   * here stops the action, unlike in processRequest.
   */
  private TwitterActionResult processOAuthRequest(FlowContext flowContext) throws EngineException
  {
    Logger log = flowContext.getLogger();
    
    // These two calls sit outside the try, so anything they throw is not handled by the catch
    // below.
    OAuthService service = new ServiceBuilder().provider(TwitterApi.class).apiKey(getConsumerKey()).apiSecret(getConsumerSecret()).build();
    Token requestToken = service.getRequestToken();
    String oauthToken = requestToken.getToken();
    
    TwitterActionResult result = new TwitterActionResult();
    HttpURLConnection connection = null;
    try
    {
      // The first call sends oauth_token to the authorize page; the returned HTML is searched for
      // the authenticity token that the login POST needs.
      connection = (HttpURLConnection)new URL(AUTHORIZE_URL).openConnection();
      connection.setRequestMethod(Verb.GET.name());
      Map<String, String> bodyParams = new HashMap<String, String>();
      bodyParams.put("oauth_token", oauthToken);
      String content = URLUtils.formURLEncodeMap(bodyParams);
      connection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
      connection.setDoOutput(true);
      connection.getOutputStream().write(content.getBytes());
      connection.connect();
      
      int code = connection.getResponseCode();
      log.info("Authorize GET Response code : " + code);
      String body = StreamUtils.getStreamContents(connection.getInputStream());
      log.finest("Authorize POST Response body : " + body);
      String authenticityToken = getAuthenticityTokenFromTwitterResponse(body);
      // A missing token stops here, before any login form is posted.
      if(StringUtil.isNullOrEmpty(authenticityToken))
      {
        throw new EngineException("Error in authorizing consumer.");
      }
      // The login form carries the scraped authenticity token, the same oauth_token and the stored
      // credentials, with the password decrypted to clear text.
      connection = (HttpURLConnection)new URL(AUTHORIZE_URL).openConnection();
      connection.setRequestMethod(Verb.POST.name());
      bodyParams = new HashMap<String, String>();
      bodyParams.put("authenticity_token", authenticityToken);
      bodyParams.put("oauth_token", oauthToken);
      // Precondition: a password must be set, which verify enforces when OAuth is enabled.
      bodyParams.put("session[password]", getVariable().password.getClearTextPassword());
      bodyParams.put("session[username_or_email]", getUsername());
      content = URLUtils.formURLEncodeMap(bodyParams);
      connection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
      connection.setDoOutput(true);
      connection.getOutputStream().write(content.getBytes());
      connection.connect();
      
      code = connection.getResponseCode();
      log.info("Authorize POST Response code : " + code);
      body = StreamUtils.getStreamContents(connection.getInputStream());
      log.finest("Authorize POST Response body : " + body);
      
      // The PIN from the login response becomes the verifier that exchanges the request token for
      // an access token.
      String pin = getPinFromTwitterResponse(body, log);
      Verifier verifier = new Verifier(pin);
      Token accessToken = service.getAccessToken(requestToken, verifier);
      String endpoint = getResourceUrl();
      Map<String, String> queryParams = new HashMap<String, String>();
      // For GET, count and page go into the endpoint's query string. For POST, every entry of the
      // parameters Properties is copied, and a non-String key or value throws ClassCastException.
      // Other methods send no extra parameters.
      if(getRequestMethod().equals(RestActionType.GET))
      {
        queryParams.put("count", Integer.toString(getCount()));
        queryParams.put("page", Integer.toString(getPage()));
        endpoint = getResourceUrl() + "?" + URLUtils.formURLEncodeMap(queryParams);
      }
      else if(getRequestMethod().equals(RestActionType.POST))
      {
        for(Map.Entry<Object, Object> entry : getParameters().entrySet())
        {
          queryParams.put((String)entry.getKey(), (String)entry.getValue());
        }
      }
      // Verb.valueOf requires the RestActionType name to match a scribe Verb constant.
      OAuthRequest request = new OAuthRequest(Verb.valueOf(getRequestMethod().name()), endpoint);
      request.getBodyParams().putAll(queryParams);
      // Signing uses the access token and comes after the parameters are added, because OAuth 1.0
      // signatures cover form parameters.
      service.signRequest(accessToken, request);
      Response response = request.send();
      log.info("Response body : " + response.getBody());
      result.responseCode = response.getCode();
      result.response = response.getBody();
    }
    catch(IOException e) 
    {
      throw new EngineException("Error opening connection. Reason: " + e.getMessage());
    }
    finally
    {
      if(connection != null)
      {
        connection.disconnect();
      }
    }
    
    return result;
  }
  
  /**
   * Takes the first input at sibling index 0 inside a form under div.clearfix and returns its
   * value attribute, or null when no such element exists; a null makes processOAuthRequest throw.
   */
  private String getAuthenticityTokenFromTwitterResponse(String html)
  {
    Element element = Jsoup.parse(html, "UTF-8").body().select("div.clearfix").select("form input:eq(0)").first();
    
    return element == null ? null : element.attr("value");
  }
  
  /**
   * Logs the whole page text at info level, then returns the text of the element with id oauth_pin
   * inside the first div.message-content.
   */
  private String getPinFromTwitterResponse(String html, Logger log) throws EngineException
  {
    Element element = Jsoup.parse(html, "UTF-8").body();
    log.info("Response from Twitter : " + element.text());
    try
    {
      // When no div.message-content exists, first() returns null and the dereference throws
      // NullPointerException, which is turned into an EngineException.
      element = element.select("div.message-content").first().getElementById("oauth_pin");
    }
    catch(NullPointerException npe)
    {
      throw new EngineException("Error retrieving consumer PIN.");
    }
    
    return element.text();
  }
  
  /**
   * Checks run in order and the first failure throws: request method, non-negative page and count
   * (zero passes), resource URL, search query for a search request, then the four OAuth
   * credentials only when OAuth is on.
   */
  public void verify() throws EngineException
  {
    if(StringUtil.isNullOrEmpty(getRequestMethod().name()))
    {
      throw new EngineException("Expected \"Request method\" to be non-null or non-empty, but it was null or empty.");
    }
    else
    {
      if(getPage() < 0 || getCount() < 0)
      {
        throw new EngineException("Invalid page number or count.");
      }
    }
    if(StringUtil.isNullOrEmpty(getResourceUrl()))
    {
      throw new EngineException("Expected \"Resource URL\" to be non-null or non-empty, but it was null or empty.");
    }
    else
    {
      // Reached only with a non-empty URL, because isSearchRequest dereferences it.
      if(isSearchRequest())
      {
        if(StringUtil.isNullOrEmpty(getSearchQuery()))
        {
          throw new EngineException("Expected \"Search query\" to be non-null or non-empty, but it was null or empty.");
        }
      }
    }
    if(getOAuthEnabled())
    {
      if(StringUtil.isNullOrEmpty(getConsumerKey()))
      {
        throw new EngineException("Expected \"Consumer Key\" to be non-null or non-empty, but it was null or empty.");
      }
      if(StringUtil.isNullOrEmpty(getConsumerSecret()))
      {
        throw new EngineException("Expected \"Consumer Secret\" to be non-null or non-empty, but it was null or empty.");
      }
      if(StringUtil.isNullOrEmpty(getUsername()))
      {
        throw new EngineException("Expected \"Username\" to be non-null or non-empty, but it was null or empty.");
      }
      if(StringUtil.isNullOrEmpty(getPassword()))
      {
        throw new EngineException("Expected \"Password\" to be non-null or non-empty, but it was null or empty.");
      }
    }
  }

  /**
   * Creates a default holder on first access, so getters never see null and the defaults GET, page
   * 1 and count 20 apply until they are set.
   */
  private TwitterVariable getVariable()
  {
    if(!getVariableManager().contains(ACTION_VARIABLE))
    {
      getVariableManager().put(ACTION_VARIABLE, new TwitterVariable());
    }
    return (TwitterVariable)getVariableManager().get(ACTION_VARIABLE);
  }

  private void putVariable(TwitterVariable variable)
  {
    getVariableManager().put(ACTION_VARIABLE, variable);
  }
}
