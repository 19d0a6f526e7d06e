/*
 * Stand-in for the terminal EMV kernel's SM2 CA public key record (com.pos.sdk.emvcore): the key is
 * the point (Px, Py).
 */
package com.pos.sdk.emvcore;

public class PosEmvSmCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    public byte[] Px = new byte[32];
    public byte[] Py = new byte[32];
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    public byte[] ExpDate = new byte[3];
    public byte[] checkSum = new byte[20];
}
