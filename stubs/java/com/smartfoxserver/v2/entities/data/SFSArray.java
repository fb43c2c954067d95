/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package com.smartfoxserver.v2.entities.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered list of typed values. */
public class SFSArray implements ISFSArray
{
    private final List<SFSDataWrapper> values = new ArrayList<SFSDataWrapper>();
    
    public void addInt(int value)
    {
        values.add(new SFSDataWrapper(SFSDataType.INT, value));
    }
    
    public void addSFSObject(SFSObject value)
    {
        values.add(new SFSDataWrapper(SFSDataType.SFS_OBJECT, value));
    }
    
    public Iterator<SFSDataWrapper> iterator()
    {
        return values.iterator();
    }
    
    public int size()
    {
        return values.size();
    }
    
    @Override
    public String toString()
    {
        return values.toString();
    }
    
    void write(DataOutputStream out) throws IOException
    {
        out.writeInt(values.size());
        for (SFSDataWrapper value : values)
            value.write(out);
    }
    
    static SFSArray read(DataInputStream in) throws IOException
    {
        SFSArray array = new SFSArray();
        for (int i = in.readInt(); i > 0; --i)
            array.values.add(SFSDataWrapper.read(in));
        return array;
    }
}
