/*
 * Serializable reply: on success, data is the method's return value; on failure, data is expected
 * to be the thrown Throwable.
 */
package com.syratec.jmx.remoting.http.impl;

import java.io.Serializable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class JmxResult implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final boolean success;
    private final Object data;
}
