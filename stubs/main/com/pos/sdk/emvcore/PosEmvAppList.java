/*
 * Stand-in for the terminal EMV kernel's application record (com.pos.sdk.emvcore): the fields
 * LoadParamManage fills for one contact application. Capability and ExCapability are public, so
 * Property's probe finds them.
 */
package com.pos.sdk.emvcore;

public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte SelFlag;
    public byte[] Version = new byte[2];
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte[] tDOL = new byte[256];
    public byte[] dDOL = new byte[256];
    public int FloorLimit;
    public int Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte OnlinePinSpt;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte FloorLimitCheck;
    public int TermLeastTransLimit;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit;
    public byte IfContactlessTransMoneyLimitExist;
    public int ContactlessTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public int TermDoCvmMoneyLimit;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public int ulECTTLVal;
    public byte useTC;
    public byte[] Capability = new byte[3];
    public byte useATC;
    public byte[] ExCapability = new byte[5];
}
