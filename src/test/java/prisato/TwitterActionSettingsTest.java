/*
 * Checks TwitterActionImpl without sending any request. It reads the settings back through the
 * getters after they are set, and checks that verify refuses missing or invalid settings with
 * exact messages. It also checks the BeanInfo the designer gets from java.beans.Introspector.
 * newAction is the one way both test classes build an action: a TwitterActionFactory initialized
 * with an empty flow chart makes it.
 */
package prisato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flux.EngineException;
import flux.RestActionType;
import flux.StringMapEntry;
import flux.TwitterActionFactory;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * The action as the designer and the engine see it, before any request: its settings, verify and
 * its BeanInfo.
 */
public class TwitterActionSettingsTest
{
  private static final String SEARCH_URL = "http://search.twitter.com/search.json";

  /**
   * Package-private so that TwitterActionRequestTest can reuse it. The cast relies on the factory
   * returning a TwitterActionImpl and fails with ClassCastException otherwise.
   */
  static TwitterActionImpl newAction()
  {
    TwitterActionFactory factory = new TwitterActionFactory();
    factory.init(new FlowChartImpl());
    return (TwitterActionImpl)factory.makeTwitterAction("Twitter Action");
  }

  @Test
  public void settingsAreKeptInTheVariableManager() throws Exception
  {
    TwitterActionImpl action = newAction();
    action.setRequestMethod(RestActionType.POST);
    action.setResourceUrl(SEARCH_URL);
    action.setSearchQuery("java");
    action.setCount(5);
    action.setPage(3);
    action.setOAuthEnabled(true);
    action.setConsumerKey("key");
    action.setConsumerSecret("secret");
    action.setUsername("alice");
    action.setPassword("wonderland");
    // Read before clearing, so the later assertions can show both that the stored form differs
    // from the clear text and that it is kept.
    String encrypted = action.getPassword();
    // A null password leaves the stored one unchanged, as the assertion on getPassword below
    // confirms.
    action.setPassword(null);
    action.setIndexedParameters(new StringMapEntry[] {new StringMapEntry("status", "hi"), new StringMapEntry("lang", "en")});
    // Index 2 equals the current number of entries, so this adds a third entry instead of
    // replacing one.
    action.setIndexedParameters(2, new StringMapEntry("via", "flux"));
    // Entries are listed sorted by name (lang, status, via), so index 0 is lang, and this changes
    // its value from "en" to "de".
    action.setIndexedParameters(0, new StringMapEntry("lang", "de"));

    assertEquals(RestActionType.POST, action.getRequestMethod());
    assertEquals(SEARCH_URL, action.getResourceUrl());
    assertEquals("java", action.getSearchQuery());
    assertEquals(5, action.getCount());
    assertEquals(3, action.getPage());
    assertTrue(action.getOAuthEnabled());
    assertEquals("key", action.getConsumerKey());
    assertEquals("secret", action.getConsumerSecret());
    assertEquals("alice", action.getUsername());
    assertNotEquals("wonderland", encrypted);
    assertEquals(encrypted, action.getPassword());
    assertTrue(action.getHiddenVariableNames().contains("TWITTER_ACTION_VARIABLE"));
    assertEquals("de", action.getParameters().getProperty("lang"));
    assertEquals("via", action.getIndexedParameters(2).key);
    // Still three entries: status and via are kept and lang was replaced, not added a second time.
    assertEquals(3, action.getIndexedParameters().length);
  }

  @Test
  public void verifyRejectsMissingOrInvalidSettings() throws Exception
  {
    // A search URL plus a query passes verify with every other setting left at its default.
    searchAction().verify();

    TwitterActionImpl action = searchAction();
    // An empty string is refused the same way as null, and the message names the property by its
    // display name.
    action.setResourceUrl("");
    assertVerifyFails(action, "Expected \"Resource URL\" to be non-null or non-empty, but it was null or empty.");
    action = searchAction();
    action.setSearchQuery("");
    assertVerifyFails(action, "Expected \"Search query\" to be non-null or non-empty, but it was null or empty.");
    action = searchAction();
    // Page and count share this message, so the test cannot tell which of them was rejected.
    action.setPage(-1);
    assertVerifyFails(action, "Invalid page number or count.");
    action = searchAction();
    // With OAuth on and nothing else set, the consumer key is the check that fails.
    action.setOAuthEnabled(true);
    assertVerifyFails(action, "Expected \"Consumer Key\" to be non-null or non-empty, but it was null or empty.");
  }

  @Test
  public void designerSeesNameCategoryIconsAndOrderedProperties() throws Exception
  {
    BeanInfo info = Introspector.getBeanInfo(TwitterActionImpl.class);
    assertEquals("Twitter Action", info.getBeanDescriptor().getDisplayName());
    assertEquals(ActionImplBeanInfo.NOTIFICATION, info.getBeanDescriptor().getValue("category"));
    // ImageIcon loads the returned Image so its width can be read; each size needs its own image
    // of that width.
    assertEquals(16, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_16x16)).getIconWidth());
    assertEquals(32, new ImageIcon(info.getIcon(BeanInfo.ICON_COLOR_32x32)).getIconWidth());

    Map<String, Object> orders = new HashMap<String, Object>();
    Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
    for(PropertyDescriptor property : info.getPropertyDescriptors())
    {
      orders.put(property.getName(), property.getValue("order"));
      properties.put(property.getName(), property);
    }
    // The designer's order runs upward from 10 in this sequence: consumerKey is 10, searchQuery
    // 12, page 17 and password 20. The maps are compared whole, so any property added to the
    // BeanInfo needs its place in this list as well.
    String[] names = {"consumerKey", "consumerSecret", "searchQuery", "oAuthEnabled", "requestMethod", "resourceUrl", "count", "page", "indexedParameters", "username", "password"};
    Map<String, Object> expected = new HashMap<String, Object>();
    for(int i = 0; i < names.length; i++)
    {
      expected.put(names[i], 10 + i);
    }
    assertEquals(expected, orders);
    assertEquals(true, properties.get("password").getValue("password"));
    assertEquals(true, properties.get("resourceUrl").getValue("required"));

    // With a null bean, the registered editor class is made through its no-argument constructor;
    // with no editor class set, null comes back and the next line fails.
    PropertyEditor editor = properties.get("requestMethod").createPropertyEditor(null);
    // The tags follow the enum's declaration order, and setAsText needs one of them exactly.
    assertArrayEquals(new String[] {"GET", "POST", "PUT", "DELETE"}, editor.getTags());
    editor.setAsText("POST");
    assertEquals(RestActionType.POST, editor.getValue());
    assertEquals("POST", editor.getAsText());
  }

  private static TwitterActionImpl searchAction()
  {
    TwitterActionImpl action = newAction();
    action.setResourceUrl(SEARCH_URL);
    action.setSearchQuery("java");
    return action;
  }

  /**
   * Passes only if verify throws EngineException with exactly this message; a pass or any other
   * message fails the test.
   */
  private static void assertVerifyFails(TwitterActionImpl action, String message)
  {
    try
    {
      action.verify();
      fail("verify passed: " + message);
    }
    catch(EngineException e)
    {
      assertEquals(message, e.getMessage());
    }
  }
}
