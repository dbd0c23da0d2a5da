package com.xiaomi.ad.mediation;

/**
 * Stand-in for the Xiaomi ad SDK's error. The stand-in ads never fail, so none is made here.
 */
public class MMAdError {
}
