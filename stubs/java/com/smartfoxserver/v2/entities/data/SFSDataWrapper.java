/*
 * Stand-in for the SmartFoxServer 2X Java client API, which no package registry serves: a small
 * working client with only the members that ClientServices, the engine stand-in and the game-server
 * stand-in (sfs2x.server.StandInServer) use.
 */
package com.smartfoxserver.v2.entities.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A value with its type. */
public class SFSDataWrapper
{
    private final SFSDataType typeId;
    private final Object object;
    
    public SFSDataWrapper(SFSDataType typeId, Object object)
    {
        this.typeId = typeId;
        this.object = object;
    }
    
    public SFSDataType getTypeId()
    {
        return typeId;
    }
    
    public Object getObject()
    {
        return object;
    }
    
    @Override
    public String toString()
    {
        return String.valueOf(object);
    }
    
    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(typeId.getTypeID());
        switch (typeId)
        {
        case BOOL: out.writeBoolean((Boolean)object); break;
        case INT: out.writeInt((Integer)object); break;
        case UTF_STRING: out.writeUTF((String)object); break;
        case SFS_ARRAY: ((SFSArray)object).write(out); break;
        case SFS_OBJECT: ((SFSObject)object).write(out); break;
        default: break;
        }
    }
    
    static SFSDataWrapper read(DataInputStream in) throws IOException
    {
        SFSDataType type = SFSDataType.fromTypeId(in.readByte());
        switch (type)
        {
        case BOOL: return new SFSDataWrapper(type, in.readBoolean());
        case INT: return new SFSDataWrapper(type, in.readInt());
        case UTF_STRING: return new SFSDataWrapper(type, in.readUTF());
        case SFS_ARRAY: return new SFSDataWrapper(type, SFSArray.read(in));
        case SFS_OBJECT: return new SFSDataWrapper(type, SFSObject.read(in));
        default: return new SFSDataWrapper(type, null);
        }
    }
}
