/*
 * Stand-in for the terminal EMV kernel's RSA CA public key record (com.pos.sdk.emvcore). ExpDate
 * is YYMMDD in BCD.
 */
package com.pos.sdk.emvcore;

public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    public byte[] Modul = new byte[256];
    public int ModulLen;
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    public byte[] ExpDate = new byte[3];
    public byte[] CheckSum = new byte[20];
}
