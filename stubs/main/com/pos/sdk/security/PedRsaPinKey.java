/*
 * Stand-in for the terminal PIN pad's RSA PIN key record (com.pos.sdk.security). Only its class is
 * named (by Property's probe for an EMV kernel method that takes it); no member is used.
 */
package com.pos.sdk.security;

public class PedRsaPinKey {
}
