/*
 * Serializable request naming an MBeanServerConnection method, its argument values and its
 * parameter type names, which the server stub matches against method signatures.
 */
package com.syratec.jmx.remoting.http.impl;

import java.io.Serializable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class JmxCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String methodName;
    private final Object[] args;
    private final String[] signature;
}
