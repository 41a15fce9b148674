/*
 * Defines two logging levels for test outcomes: PASS (850) sits between INFO and WARNING, and FAIL
 * (950) sits between WARNING and SEVERE.
 */
package com.ws.wave.logging;

import java.util.logging.Level;

public class LogLevel extends Level
{
    public static final LogLevel PASS = new LogLevel("PASS", 850);
    public static final LogLevel FAIL = new LogLevel("FAIL", 950);

    protected LogLevel(String szName, int nValue)
    {
        super(szName, nValue);
    }
}
