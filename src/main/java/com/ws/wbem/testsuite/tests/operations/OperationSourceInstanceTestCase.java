/*
 * Adapts TestCase.run to tests on instances: it saves the class under test in mClass, casts the
 * object to CIMInstance, gives the subclass's run a fresh result to fill, and returns that result.
 * The driver enumerates instances for any test of this type; cleanup does nothing here.
 */
package com.ws.wbem.testsuite.tests.operations;

import com.ws.wave.testcase.TestCase;
import com.ws.wave.testcase.TestCaseResult;
import com.ws.wbem.testsuite.driver.TestCaseImpl;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMInstance;

/** A test case run on each instance of the class under test. */
public abstract class OperationSourceInstanceTestCase extends TestCaseImpl
    implements TestCase
{
    protected CIMClass mClass;

    public OperationSourceInstanceTestCase(String bundleName)
    {
        super(bundleName);
    }

    public TestCaseResult run(Object anObject, CIMClass aClass)
    {
        mClass = aClass;
        TestCaseResult tcResult = new TestCaseResult();
        // A CIMClass passed here throws ClassCastException.
        run(tcResult, (CIMInstance)anObject);
        return tcResult;
    }

    protected abstract void run(TestCaseResult tcResult, CIMInstance input);

    public void cleanup()
    {

    }
}
