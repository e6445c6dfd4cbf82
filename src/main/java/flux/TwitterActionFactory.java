/*
 * Creates Twitter actions bound to the flow chart passed to init; init must run first, or every
 * action receives a null flow chart.
 */
package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.TwitterActionImpl;

public class TwitterActionFactory implements AdapterFactory
{
  private FlowChartImpl flowChart;

  public void init(FlowChartImpl flowChart)
  {
    this.flowChart = flowChart;
  }

  public TwitterAction makeTwitterAction(String name)
  {
    return new TwitterActionImpl(flowChart, name);
  }
}
