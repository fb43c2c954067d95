/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package com.smartfoxserver.v2.entities.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named, typed values; the unit that travels between the client and the server. */
public class SFSObject
{
    private final Map<String, SFSDataWrapper> values = new LinkedHashMap<String, SFSDataWrapper>();
    
    public void putBool(String key, boolean value)
    {
        values.put(key, new SFSDataWrapper(SFSDataType.BOOL, value));
    }
    
    public void putInt(String key, int value)
    {
        values.put(key, new SFSDataWrapper(SFSDataType.INT, value));
    }
    
    public void putUtfString(String key, String value)
    {
        values.put(key, new SFSDataWrapper(SFSDataType.UTF_STRING, value));
    }
    
    /** A null value travels as NULL. */
    public void putSFSObject(String key, SFSObject value)
    {
        values.put(key, new SFSDataWrapper(value == null ? SFSDataType.NULL : SFSDataType.SFS_OBJECT, value));
    }
    
    public boolean containsKey(String key)
    {
        return values.containsKey(key);
    }
    
    public boolean getBool(String key)
    {
        return (Boolean)values.get(key).getObject();
    }
    
    public int getInt(String key)
    {
        return (Integer)values.get(key).getObject();
    }
    
    public String getUtfString(String key)
    {
        SFSDataWrapper value = values.get(key);
        return value == null ? null : (String)value.getObject();
    }
    
    public SFSObject getSFSObject(String key)
    {
        SFSDataWrapper value = values.get(key);
        return value == null ? null : (SFSObject)value.getObject();
    }
    
    @Override
    public String toString()
    {
        return values.toString();
    }
    
    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(values.size());
        for (Map.Entry<String, SFSDataWrapper> e : values.entrySet())
        {
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
    }
    
    public static SFSObject read(DataInputStream in) throws IOException
    {
        SFSObject obj = new SFSObject();
        for (int i = in.readInt(); i > 0; --i)
        {
            String key = in.readUTF();
            obj.values.put(key, SFSDataWrapper.read(in));
        }
        return obj;
    }
}
