// Stand-in for Twitter (twitter.com, api.twitter.com, search.twitter.com), which cannot be reached
// here: a small working replacement on the JDK's HTTP server, HTTP on port 80 and HTTPS on 443 with
// the self-signed certificate in stubs/twitter.p12. Apps, users and tweets come from
// stubs/twitter-data.txt; tokens and PINs are issued fresh and checked, signatures are not.
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterStandIn
{
  private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
  private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  private final Map<String, String> apps = new HashMap<String, String>();
  private final Map<String, String> passwords = new HashMap<String, String>();
  /** Each tweet is {user, text}; its id is its place in the list, counted from 1. */
  private final List<String[]> tweets = new ArrayList<String[]>();
  /** Request token to consumer key, authenticity token to request token, request token to {PIN, user}. */
  private final Map<String, String> requestTokens = new HashMap<String, String>();
  private final Map<String, String> authenticityTokens = new HashMap<String, String>();
  private final Map<String, String[]> pins = new HashMap<String, String[]>();
  private final Map<String, String> accessTokens = new HashMap<String, String>();
  private final SecureRandom random = new SecureRandom();
  private HttpServer http;
  private HttpsServer https;

  /**
   * Serves until the process ends.
   */
  public static void main(String[] args) throws Exception
  {
    start();
    System.out.println("Twitter stand-in listening on ports 80 and 443.");
  }

  public static TwitterStandIn start() throws Exception
  {
    TwitterStandIn standIn = new TwitterStandIn();
    for(String line : Files.readAllLines(Paths.get("stubs/twitter-data.txt")))
    {
      String[] fields = line.split(" ", 3);
      if(fields[0].equals("app"))
      {
        standIn.apps.put(fields[1], fields[2]);
      }
      else if(fields[0].equals("user"))
      {
        standIn.passwords.put(fields[1], fields[2]);
      }
      else if(fields[0].equals("tweet"))
      {
        standIn.tweets.add(new String[] {fields[1], fields[2]});
      }
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try(InputStream in = new FileInputStream("stubs/twitter.p12"))
    {
      keyStore.load(in, KEY_STORE_PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, KEY_STORE_PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    standIn.http = HttpServer.create(new InetSocketAddress(80), 0);
    standIn.https = HttpsServer.create(new InetSocketAddress(443), 0);
    standIn.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    for(HttpServer server : new HttpServer[] {standIn.http, standIn.https})
    {
      server.createContext("/", standIn::handle);
      server.start();
    }
    return standIn;
  }

  public void stop()
  {
    http.stop(0);
    https.stop(0);
  }

  /**
   * Parameters come from the query string and the form body alike; OAuth ones from the
   * Authorization header.
   */
  private synchronized void handle(HttpExchange exchange) throws IOException
  {
    Map<String, String> params = new HashMap<String, String>();
    decode(exchange.getRequestURI().getRawQuery(), params);
    decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
    Map<String, String> oauth = new HashMap<String, String>();
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Matcher matcher = OAUTH_PARAMETER.matcher(authorization == null ? "" : authorization);
    while(matcher.find())
    {
      oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
    }
    int status = 200;
    String body;
    try
    {
      body = answer(exchange.getRequestURI().getPath(), exchange.getRequestMethod(), params, oauth);
      if(body == null)
      {
        status = 404;
        body = "{\"error\":\"Not found\"}";
      }
    }
    catch(SecurityException e)
    {
      status = 401;
      body = e.getMessage();
    }
    catch(IllegalArgumentException e)
    {
      status = 400;
      body = "Bad request: " + e.getMessage();
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /**
   * The body for a path, or null when there is no such resource. Refuses with SecurityException.
   */
  private String answer(String path, String method, Map<String, String> params, Map<String, String> oauth)
  {
    String token = oauth.get("oauth_token");
    if(!method.equals("GET") && (path.equals("/search.json") || path.endsWith("_timeline.json")))
    {
      throw new IllegalArgumentException("This method requires a GET.");
    }
    switch(path)
    {
      case "/oauth/request_token":
        check(apps.containsKey(oauth.get("oauth_consumer_key")), "Invalid consumer key.");
        token = fresh();
        requestTokens.put(token, oauth.get("oauth_consumer_key"));
        return "oauth_token=" + token + "&oauth_token_secret=" + fresh() + "&oauth_callback_confirmed=true";
      case "/oauth/authorize":
        return authorize(params);
      case "/oauth/access_token":
        String[] pin = pins.remove(token);
        check(pin != null && pin[0].equals(oauth.get("oauth_verifier")) && requestTokens.remove(token) != null, "Invalid request token or verifier.");
        String accessToken = fresh();
        accessTokens.put(accessToken, pin[1]);
        return "oauth_token=" + accessToken + "&oauth_token_secret=" + fresh() + "&screen_name=" + pin[1];
      case "/search.json":
        String query = params.getOrDefault("q", "").toLowerCase();
        return "{\"query\":" + quote(query) + ",\"page\":" + params.getOrDefault("page", "1") + ",\"results\":"
          + timeline(tweet -> tweet[1].toLowerCase().contains(query), params.get("rpp"), params.get("page")) + "}";
      case "/1/statuses/public_timeline.json":
        return timeline(tweet -> true, params.get("count"), params.get("page"));
      // A user's timeline here is served only for a valid access token, and the named user is
      // always the token's owner. Twitter's v1 API also returned a public user's tweets named by
      // screen_name without signing in.
      case "/1/statuses/user_timeline.json":
        String user = accessTokens.get(token);
        check(user != null, "Could not authenticate you.");
        return timeline(tweet -> tweet[0].equals(user), params.get("count"), params.get("page"));
      case "/1/statuses/update.json":
        check(accessTokens.containsKey(token), "Could not authenticate you.");
        if(!method.equals("POST") || params.getOrDefault("status", "").isEmpty())
        {
          throw new IllegalArgumentException("a status is posted.");
        }
        tweets.add(new String[] {accessTokens.get(token), params.get("status")});
        return json(tweets.size());
      default:
        return null;
    }
  }

  /**
   * Without credentials, or with wrong ones, the login form with a new authenticity token; with
   * the right ones, the PIN for the request token.
   */
  private String authorize(Map<String, String> params)
  {
    String token = params.get("oauth_token");
    check(requestTokens.containsKey(token), "Invalid request token.");
    String message = "";
    if(params.containsKey("session[password]"))
    {
      check(token.equals(authenticityTokens.remove(params.get("authenticity_token"))), "Invalid authenticity token.");
      String user = params.get("session[username_or_email]");
      if(params.get("session[password]").equals(passwords.get(user)))
      {
        String pin = String.format("%07d", random.nextInt(10000000));
        pins.put(token, new String[] {pin, user});
        return "<html><body><div class=\"message-content\"><p>Your PIN:</p><code id=\"oauth_pin\">" + pin + "</code></div></body></html>";
      }
      message = "<p>Wrong username or password.</p>";
    }
    String authenticityToken = fresh();
    authenticityTokens.put(authenticityToken, token);
    return "<html><body>" + message + "<div class=\"clearfix\"><form action=\"/oauth/authorize\" method=\"post\">"
      + "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + authenticityToken + "\">"
      + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
      + "<input name=\"session[username_or_email]\"><input type=\"password\" name=\"session[password]\"></form></div></body></html>";
  }

  /**
   * The kept tweets, newest first, as a JSON array of one page of the given size (default 20).
   */
  private String timeline(Predicate<String[]> keep, String size, String page)
  {
    int count = size == null ? 20 : Integer.parseInt(size);
    int skip = (Math.max(1, page == null ? 1 : Integer.parseInt(page)) - 1) * count;
    List<String> found = new ArrayList<String>();
    for(int id = tweets.size(); id > 0 && found.size() < count; id--)
    {
      if(keep.test(tweets.get(id - 1)) && skip-- <= 0)
      {
        found.add(json(id));
      }
    }
    return "[" + String.join(",", found) + "]";
  }

  private String json(int id)
  {
    String[] tweet = tweets.get(id - 1);
    return "{\"id\":" + id + ",\"user\":{\"screen_name\":" + quote(tweet[0]) + "},\"text\":" + quote(tweet[1]) + "}";
  }

  private static String quote(String text)
  {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private String fresh()
  {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static void check(boolean allowed, String refusal)
  {
    if(!allowed)
    {
      throw new SecurityException(refusal);
    }
  }

  private static void decode(String form, Map<String, String> params)
  {
    if(form == null || form.isEmpty())
    {
      return;
    }
    for(String pair : form.split("&"))
    {
      String[] parts = pair.split("=", 2);
      params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
  }
}
