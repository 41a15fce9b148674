package com.ws.wbem.testsuite.tests.operations;

import com.ws.wave.testcase.TestCaseResult;
import com.ws.wave.testcase.TestCaseStep;
import com.ws.wave.testcase.TestResult;
import com.ws.wbem.testsuite.tests.TestCaseLibs;

import java.util.ArrayList;
import java.util.logging.Level;

import org.sentrysoftware.wbem.javax.cim.CIMInstance;

public class GetInstanceTestCase_004 extends OperationSourceInstanceTestCase
{
    private static final String BUNDLE = "com.ws.wbem.testsuite.tests.operations.GetInstanceTestCase_004";

    /**
     * Sends getInstance() a property list containing a repeated name; the returned instance must
     * not carry that property twice.
     */
    public GetInstanceTestCase_004()
    {
        super(GetInstanceTestCase_004.BUNDLE);
    }

    /**
     * Calls getInstance() with a random property list in which one property
     * appears twice and verifies that the returned instance has no duplicate
     * properties.
     * @param tcResult TestcaseResult that contains results of the testcase
     * @param input the instance whose object path is used for getInstance()
     */
    @Override
    protected void run(TestCaseResult tcResult, CIMInstance input)
    {
        // Starts empty so the loop below runs at least once.
        ArrayList<String> propertyList = new ArrayList<String>();

        try
        {
            //============================================================= Get random propertyList
            while( propertyList.size() < 1 && input.getProperties().length > 0 )
            {
                // Repeats until the random pick holds at least one name, so get(0) below has an
                // element; an instance with no properties fails there.
                propertyList = TestCaseLibs.getRandomProperties(input.getProperties());
            }
            // Appending the first name again creates the duplicate; for example, [A, B] becomes
            // [A, B, A].
            propertyList.add(propertyList.get(0));

            String[] propertyNames = new String[propertyList.size()];
            propertyList.toArray(propertyNames);
            //============================================================= Call getInstance() method
            OperationsUtils utils = new OperationsUtils(this.mHandle, this.mLog);
            CIMInstance newInstance = utils.stepVerifyGetInstance(
                tcResult, input.getObjectPath(), propertyNames, this.mClass,
                0);
            // The duplicate check runs only when getInstance() returned an instance.
            if( newInstance != null )
            {
                utils.stepVerifyNoDuplicateProperties(tcResult, newInstance);
            }
        }
        catch (Throwable e)
        {
            TestCaseStep step = new TestCaseStep();
            step.setResponse(e.toString());
            tcResult.addStep(step);
            step.setResult(TestResult.FAIL);
            tcResult.setResult(TestResult.FAIL);
            this.mLog.log(Level.SEVERE, e.toString());
        }
    }
}
