package com.vellenia.imotornew.bean;

import java.io.Serializable;

/**
 * A parsed frame from the device, handed from BLeService to the activities in an Intent.
 */
public class BaseData implements Serializable {
}
