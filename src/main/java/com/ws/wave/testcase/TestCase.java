package com.ws.wave.testcase;

import org.sentrysoftware.wbem.javax.cim.CIMClass;

public interface TestCase
{
    /** Runs the test on anObject (an instance or a class) of aClass; may return null. */
    TestCaseResult run(Object anObject, CIMClass aClass);

    void cleanup();

    String getID();

    void setHandle(WAVEClient anHandle);
}
