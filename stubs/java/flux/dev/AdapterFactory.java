// Stand-in for the host workflow engine, which is not here: the factory it initializes.
package flux.dev;

import prisato.FlowChartImpl;

public interface AdapterFactory
{
  void init(FlowChartImpl flowChart);
}
