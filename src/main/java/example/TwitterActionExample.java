/*
 * Runs a single Twitter action outside any flow. The action comes from TwitterActionFactory and
 * each name=value argument goes to its setter. Then verify runs, and only if it passes does
 * execute run, after which the response code, the response body and the audit trail of the one
 * FlowContext are printed. Every parameters argument adds to one Properties object, which is
 * handed to the action again after each addition.
 */
package example;

import flux.EngineException;
import flux.FlowContext;
import flux.RestActionType;
import flux.TwitterAction;
import flux.TwitterAction.TwitterActionResult;
import flux.TwitterActionFactory;

import java.util.Properties;

import prisato.FlowChartImpl;

/**
 * Does the host engine's part for one Twitter action: settings come as name=value arguments, and
 * "parameters=NAME=VALUE" adds one parameter.
 */
public class TwitterActionExample
{
  public static void main(String[] args) throws Exception
  {
    TwitterActionFactory factory = new TwitterActionFactory();
    factory.init(new FlowChartImpl());
    TwitterAction action = factory.makeTwitterAction("Twitter Action");
    Properties parameters = new Properties();
    for(String arg : args)
    {
      // The limit of 2 splits only at the first '=', so "parameters=status=hi" gives the name
      // "parameters" and the value "status=hi". An argument with no '=' has no second element and
      // throws ArrayIndexOutOfBoundsException.
      String[] setting = arg.split("=", 2);
      String value = setting[1];
      switch(setting[0])
      {
        // valueOf matches the constant name exactly, so "get" throws IllegalArgumentException
        // where "GET" works.
        case "requestMethod": action.setRequestMethod(RestActionType.valueOf(value)); break;
        case "resourceUrl": action.setResourceUrl(value); break;
        case "searchQuery": action.setSearchQuery(value); break;
        case "count": action.setCount(Integer.parseInt(value)); break;
        case "page": action.setPage(Integer.parseInt(value)); break;
        case "oAuthEnabled": action.setOAuthEnabled(Boolean.parseBoolean(value)); break;
        case "consumerKey": action.setConsumerKey(value); break;
        case "consumerSecret": action.setConsumerSecret(value); break;
        case "username": action.setUsername(value); break;
        case "password": action.setPassword(value); break;
        case "parameters":
          String[] parameter = value.split("=", 2);
          parameters.setProperty(parameter[0], parameter[1]);
          // The whole accumulated set is passed after each addition, so the action ends up with
          // every parameter given; a repeated NAME keeps its last value.
          action.setParameters(parameters);
          break;
        default: throw new IllegalArgumentException("Unknown setting: " + setting[0]);
      }
    }
    try
    {
      action.verify();
    }
    catch(EngineException e)
    {
      // A refused setting prints the engine's message and ends main without any request being
      // sent.
      System.out.println("Verify failed: " + e.getMessage());
      return;
    }
    FlowContext flowContext = new FlowContext();
    TwitterActionResult result = (TwitterActionResult)action.execute(flowContext);
    System.out.println("Response code: " + result.responseCode);
    System.out.println("Response: " + result.response);
    System.out.println("Audit trail: " + flowContext.getAuditTrail());
  }
}
