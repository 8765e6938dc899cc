/*
 * Stand-in for Umeng social's SocializeEntity (com.umeng.socialize.bean), not the real SDK.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
