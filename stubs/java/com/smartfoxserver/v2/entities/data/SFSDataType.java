/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package com.smartfoxserver.v2.entities.data;

/** The value types that travel between the client and the server, with their wire ids. */
public enum SFSDataType
{
    /**
     * Only six types, with ids taken from their order; SmartFoxServer's enum has many more, with
     * fixed ids.
     */
    NULL, BOOL, INT, UTF_STRING, SFS_ARRAY, SFS_OBJECT;
    
    public int getTypeID()
    {
        return ordinal();
    }
    
    public static SFSDataType fromTypeId(int id)
    {
        SFSDataType[] types = values();
        if (id < 0 || id >= types.length)
            throw new IllegalArgumentException("Unknown data type " + id);
        return types[id];
    }
}
