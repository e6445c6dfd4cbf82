// Stand-in for the host workflow engine, which is not here: the flow chart that holds actions.
package prisato;

public class FlowChartImpl
{
}
