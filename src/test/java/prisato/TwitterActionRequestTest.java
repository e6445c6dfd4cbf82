/*
 * Exercises TwitterActionImpl's requests against a TwitterStandIn server that is started before
 * each test and stopped after it. Because each start builds a new instance from the data file, a
 * tweet posted in one test never shows in another. Each test builds its action with
 * TwitterActionSettingsTest.newAction and runs verify and then execute through the shared
 * FlowContext. It then checks the response code, the tweet ids parsed from the JSON body and, for
 * search, the audit trail.
 */
package prisato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flux.EngineException;
import flux.FlowContext;
import flux.RestActionType;
import flux.TwitterAction.TwitterActionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import twitter.TwitterStandIn;

/**
 * The action's three ways of calling Twitter, against the Twitter stand-in, fresh for each test.
 */
public class TwitterActionRequestTest
{
  /**
   * TwitterStandIn answers these v1 paths over plain HTTP on port 80.
   */
  private static final String API = "http://api.twitter.com/1/";
  private TwitterStandIn twitter;
  /**
   * JUnit makes a new test object for each test method, so every test starts with an empty audit
   * trail.
   */
  private final FlowContext flowContext = new FlowContext();

  @Before
  public void startTwitter() throws Exception
  {
    twitter = TwitterStandIn.start();
  }

  @After
  public void stopTwitter()
  {
    // Both servers are stopped so that the next test's start can bind ports 80 and 443 again.
    twitter.stop();
  }

  @Test
  public void searchSendsOnePageOfMatchingTweetsToTheAuditTrail() throws Exception
  {
    TwitterActionImpl action = TwitterActionSettingsTest.newAction();
    action.setResourceUrl("http://search.twitter.com/search.json");
    action.setSearchQuery("Workflow");
    action.setCount(2);
    action.setPage(2);
    TwitterActionResult result = execute(action);
    assertEquals(200, result.responseCode);
    assertEquals(Arrays.asList(2), ids(result.response));
    // A successful search adds exactly one audit entry: the whole response body under the
    // CustomEvent event.
    assertEquals(Arrays.asList("CustomEvent: " + result.response), flowContext.getAuditTrail());
  }

  @Test
  public void plainRequestPagesTheTimelineAndLogsFailures() throws Exception
  {
    TwitterActionImpl action = TwitterActionSettingsTest.newAction();
    action.setResourceUrl(API + "statuses/public_timeline.json");
    action.setCount(2);
    action.setPage(2);
    // The public timeline keeps every tweet, newest first. With two per page, page 2 skips ids 5
    // and 4 and returns 3 and 2, which shows the data holds exactly five tweets.
    assertEquals(Arrays.asList(3, 2), ids(execute(action).response));

    // A separate context, so the emptiness check below sees only this failed request.
    FlowContext failing = new FlowContext();
    // No handler matches unknown.json, so the server answers 404 with a JSON error body, and the
    // action returns that status rather than throwing.
    action.setResourceUrl(API + "unknown.json");
    TwitterActionResult result = (TwitterActionResult)action.execute(failing);
    assertNull(result.response);
    assertEquals(404, result.responseCode);
    assertEquals(Collections.emptyList(), failing.getAuditTrail());
  }

  @Test
  public void oAuthPostAddsATweetThatTheUserTimelineShows() throws Exception
  {
    // The password must match alice's entry in stubs/twitter-data.txt, or the authorize step
    // returns the login form instead of a PIN.
    TwitterActionImpl post = oAuthAction(RestActionType.POST, "statuses/update.json", "wonderland");
    Properties parameters = new Properties();
    parameters.setProperty("status", "Posted by the test");
    post.setParameters(parameters);
    // update.json takes only a POST with a non-empty status; the new tweet gets id 6, the next
    // place after the five loaded.
    assertEquals(200, execute(post).responseCode);

    TwitterActionResult timeline = execute(oAuthAction(RestActionType.GET, "statuses/user_timeline.json", "wonderland"));
    // Alice's timeline, newest first: the posted tweet 6, then 5, 3 and 1; tweets 2 and 4 belong
    // to other users.
    assertEquals(Arrays.asList(6, 5, 3, 1), ids(timeline.response));
    assertTrue(timeline.response.contains("Posted by the test"));
  }

  @Test
  public void oAuthReportsTheResourceStatusAndRefusesAWrongPassword() throws Exception
  {
    // An unknown path gets 404 whatever the method, so DELETE is answered like any other request
    // there.
    assertEquals(404, execute(oAuthAction(RestActionType.DELETE, "unknown.json", "wonderland")).responseCode);
    try
    {
      // With a wrong password the server sends the login form again, and the action reports the
      // missing PIN as an EngineException.
      execute(oAuthAction(RestActionType.GET, "statuses/user_timeline.json", "wrong"));
      fail("a wrong password got a PIN");
    }
    catch(EngineException e)
    {
      assertEquals("Error retrieving consumer PIN.", e.getMessage());
    }
  }

  /**
   * verify runs first, as in the engine, so settings that verify refuses fail the test before any
   * request is made.
   */
  private TwitterActionResult execute(TwitterActionImpl action) throws Exception
  {
    action.verify();
    return (TwitterActionResult)action.execute(flowContext);
  }

  private static TwitterActionImpl oAuthAction(RestActionType method, String resource, String password)
  {
    TwitterActionImpl action = TwitterActionSettingsTest.newAction();
    action.setOAuthEnabled(true);
    action.setConsumerKey("flux-key");
    action.setConsumerSecret("flux-secret");
    action.setUsername("alice");
    action.setPassword(password);
    action.setRequestMethod(method);
    action.setResourceUrl(API + resource);
    return action;
  }

  /**
   * Collects every "id":number in the order it appears. In a search body only the results carry
   * ids, because the query and page fields and the nested user objects have none.
   */
  private static List<Integer> ids(String json)
  {
    List<Integer> ids = new ArrayList<Integer>();
    Matcher matcher = Pattern.compile("\"id\":(\\d+)").matcher(json);
    while(matcher.find())
    {
      ids.add(Integer.valueOf(matcher.group(1)));
    }
    return ids;
  }
}
