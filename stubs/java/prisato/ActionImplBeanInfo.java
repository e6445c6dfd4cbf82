// Stand-in for the host workflow engine, which is not here: the base of action BeanInfos, making the
// property descriptors the designer reads.
package prisato;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ActionImplBeanInfo extends SimpleBeanInfo
{
  public static final String NOTIFICATION = "Notification";

  /**
   * The base action shows no properties of its own.
   */
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    return new PropertyDescriptor[0];
  }

  /**
   * The setter is the getter's "set" twin. Required properties are those verify insists on; a
   * password property is shown masked.
   */
  protected PropertyDescriptor makePropertyDescriptor(String name, String displayName, String beanClassName, String getterName, boolean required, String editorClassName, int order, boolean expert, boolean hidden, boolean preferred, boolean password) throws Exception
  {
    PropertyDescriptor descriptor = new PropertyDescriptor(name, Class.forName(beanClassName), getterName, setterName(getterName));
    descriptor.setExpert(expert);
    descriptor.setHidden(hidden);
    descriptor.setPreferred(preferred);
    descriptor.setValue("password", password);
    return describe(descriptor, displayName, required, editorClassName, order);
  }

  protected PropertyDescriptor makeIndexedPropertyDescriptor(String name, String displayName, String beanClassName, String getterName, boolean required, String editorClassName, int order) throws Exception
  {
    String setterName = setterName(getterName);
    return describe(new IndexedPropertyDescriptor(name, Class.forName(beanClassName), getterName, setterName, getterName, setterName), displayName, required, editorClassName, order);
  }

  private static String setterName(String getterName)
  {
    return "set" + getterName.substring(3);
  }

  private static PropertyDescriptor describe(PropertyDescriptor descriptor, String displayName, boolean required, String editorClassName, int order) throws ClassNotFoundException
  {
    descriptor.setDisplayName(displayName);
    descriptor.setValue("required", required);
    descriptor.setValue("order", order);
    if(editorClassName != null)
    {
      descriptor.setPropertyEditorClass(Class.forName(editorClassName));
    }
    return descriptor;
  }
}
