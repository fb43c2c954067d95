/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package sfs2x.client.core;

import java.util.Map;

/** An event by its type name, with named arguments. */
public class BaseEvent
{
    private final String type;
    private final Map<String, Object> arguments;
    
    public BaseEvent(String type, Map<String, Object> arguments)
    {
        this.type = type;
        this.arguments = arguments;
    }
    
    public String getType()
    {
        return type;
    }
    
    public Map<String, Object> getArguments()
    {
        return arguments;
    }
    
    @Override
    public String toString()
    {
        return type + " " + arguments;
    }
}
