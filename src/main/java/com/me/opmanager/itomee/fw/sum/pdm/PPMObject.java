package com.me.opmanager.itomee.fw.sum.pdm;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One message of the PPM download between a probe and Central. On the wire it travels as
 * [int length][serialized PPMObject]; length 0 means no message.
 */
public class PPMObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private long filePosition;
    /** Properties (101, 102) or the frame bytes (104). */
    private Object object;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getFilePosition() {
        return filePosition;
    }

    public void setFilePosition(long filePosition) {
        this.filePosition = filePosition;
    }

    public void setBytes(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public byte[] getData() {
        return (byte[]) object;
    }

    /** The serialized object alone; the sender writes the length before it. */
    public static byte[] serializeObject(PPMObject ppmObject) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(ppmObject);
        oos.close();
        return bos.toByteArray();
    }

    /** Reads [int length][serialized PPMObject]; returns null when the length is 0. */
    public static PPMObject deSerializeObject(InputStream in) throws IOException, ClassNotFoundException {
        DataInputStream dis = new DataInputStream(in);
        int length = dis.readInt();
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        dis.readFully(data);
        ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data));
        ois.setClassName(PPMObject.class.getName());
        return (PPMObject) ois.readObject();
    }
}
