/*
 * Describes TwitterActionImpl to a bean-based editor: its display name and category, 16 and 32
 * pixel colour icons, and the list of editable properties. Icons load on the first request and are
 * then cached. The property list is the inherited one followed by this action's settings, each
 * naming its getter on TwitterActionImpl and a display position.
 */
package prisato;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Vector;

public class TwitterActionImplBeanInfo extends ActionImplBeanInfo
{
  private Image smallImage;
  private Image bigImage;

  /**
   * This initializer runs before either constructor body; the descriptor-taking constructor
   * replaces it and skips the display name and description that the no-argument constructor sets.
   */
  protected BeanDescriptor bd = new BeanDescriptor(TwitterActionImpl.class);

  public TwitterActionImplBeanInfo(BeanDescriptor bd)
  {
    this.bd = bd;
    setCategory(bd, ActionImplBeanInfo.NOTIFICATION);
  }

  public TwitterActionImplBeanInfo()
  {
    bd.setDisplayName("Twitter Action");
    bd.setShortDescription("Twitter Action");
    setCategory(bd, ActionImplBeanInfo.NOTIFICATION);
  }

  /**
   * Any icon kind other than the two colour sizes, such as monochrome, yields null.
   */
  public Image getIcon(int type)
  {
    if ( type == BeanInfo.ICON_COLOR_16x16)
    {
      return getSmallImage();
    }
    else if (type == BeanInfo.ICON_COLOR_32x32)
    {
      return getBigImage();
    }
    return null;
  }

  private Image getSmallImage()
  {
    if ( smallImage == null )
    {
      smallImage = loadImage("/TwitterActionImpl_small.png");
    }
    return smallImage;
  }

  private Image getBigImage()
  {
    if ( bigImage == null )
    {
      bigImage = loadImage("/TwitterActionImpl_big.png");
    }
    return bigImage;
  }

  public BeanDescriptor getBeanDescriptor()
  {
    return bd;
  }

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    Vector<PropertyDescriptor> descriptors = new Vector<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));

    try
    {
      // Positions run from 10 to 20 in the order added; the password entry uses the final value
      // without incrementing, since nothing follows it.
      int order = 10;
      descriptors.add(makePropertyDescriptor("consumerKey", "Consumer Key", TwitterActionImpl.class.getName(), "getConsumerKey", false, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("consumerSecret", "Consumer Secret", TwitterActionImpl.class.getName(), "getConsumerSecret", false, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("searchQuery", "Search query", TwitterActionImpl.class.getName(), "getSearchQuery", false, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("oAuthEnabled", "Enable OAuth", TwitterActionImpl.class.getName(), "getOAuthEnabled", false, null, order++, false, false, false, false));
      // Request method names prisato.RestActionTypeEditor as its editor class, while every other
      // entry passes null there.
      descriptors.add(makePropertyDescriptor("requestMethod", "Request Method", TwitterActionImpl.class.getName(), "getRequestMethod", true, "prisato.RestActionTypeEditor", order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("resourceUrl", "Resource URL", TwitterActionImpl.class.getName(), "getResourceUrl", true, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("count", "Count", TwitterActionImpl.class.getName(), "getCount", false, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("page", "Page", TwitterActionImpl.class.getName(), "getPage", false, null, order++, false, false, false, false));
      // Parameters are exposed as an indexed property, backed by the getIndexedParameters pair in
      // TwitterActionImpl.
      descriptors.add(makeIndexedPropertyDescriptor("indexedParameters", "Parameters", TwitterActionImpl.class.getName(), "getIndexedParameters", false, null, order++));
      descriptors.add(makePropertyDescriptor("username", "Username", TwitterActionImpl.class.getName(), "getUsername", false, null, order++, false, false, false, false));
      descriptors.add(makePropertyDescriptor("password", "Password", TwitterActionImpl.class.getName(), "getPassword", false, null, order, false, false, false, true));
    }
    catch(Exception e)
    {
      // Any failure while building a descriptor aborts the whole list with IllegalStateException
      // instead of returning a partial list.
      e.printStackTrace();
      throw new IllegalStateException("Could not create property descriptor.");
    }
    return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
  }
  
  public void setCategory(BeanDescriptor beanDescriptor, String category) 
  {
    // Stores the category as a named attribute on the descriptor through
    // FeatureDescriptor.setValue.
    beanDescriptor.setValue("category", category);
  }  
}
