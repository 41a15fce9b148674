/*
 * Checks a server's associatorNames() results for one source instance and then cross-checks them
 * against related operations. run() fetches the associated object paths through OperationsUtils.
 * Only if that step leaves the result at PASS and at least one path came back does it go on. It
 * then compares the count with associators(), confirms that each path leads back to the input
 * through its own associatorNames() call, and runs getInstance() plus a key-value check on each
 * path. Each check adds its own step to the shared TestCaseResult, and any Throwable escaping
 * run() adds a failed step and fails the whole case.
 */
package com.ws.wbem.testsuite.tests.operations;

import com.ws.wave.testcase.TestCaseResult;
import com.ws.wave.testcase.TestCaseStep;
import com.ws.wave.testcase.TestResult;
import com.ws.wbem.testsuite.tests.TestCaseLibs;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.sentrysoftware.wbem.javax.cim.CIMInstance;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;

public class AssociatorNamesTestCase_001 extends OperationSourceInstanceTestCase
{
    private static final String BUNDLE = "com.ws.wbem.testsuite.tests.operations.AssociatorNamesTestCase_001";

    //Association filters
    private final String ASSOC_CLASS     = null;
    /**
     * These null filters, like ASSOC_CLASS above, go unchanged to every associator call in this
     * class, so the forward and reverse queries use the same filters.
     */
    private final String RESULT_CLASS    = null;
    private final String ROLE            = null;
    private final String RESULT_ROLE     = null;
    private final int    EXPECTED_EXCEPTION = 0;

    public AssociatorNamesTestCase_001()
    {
        super(AssociatorNamesTestCase_001.BUNDLE);
    }

    //================================================================= MAIN METHOD
    @Override
    protected void run(TestCaseResult tcResult, CIMInstance input)
    {
        // One helper, built on the inherited client handle and log, serves every step below.
        OperationsUtils utils = new OperationsUtils(this.mHandle, this.mLog);
        // Starting at PASS means the test after the first step lets the cross-checks run only if
        // that step left the result unchanged.
        tcResult.setResult(TestResult.PASS);
        try
        {
            // GET THE ASSOCIATED OBJECT PATHS
            // -----------------------------------------------------------------------
            // Call assoicatorNames() of the operations using the supplied input to get
            // the associated object paths from the CIMOM.
            ArrayList<CIMObjectPath> instances = utils.stepVerifyAssociatorNames(
                tcResult, input, ASSOC_CLASS, RESULT_CLASS,
                ROLE, RESULT_ROLE, this.mClass, EXPECTED_EXCEPTION, MessageFormat.format(this.mResourceBundleHandle.getString(
                "ACTION_PERFORM_ASSOCIATORS_NAMES"), input.toString().trim()), this.mResourceBundleHandle.getString(
                "ACTION_VERIFY_OBJECTPATH"));
            // With an empty list none of the cross-checks run, and the case keeps whatever result
            // the first step left.
            if( tcResult.getResult() == TestResult.PASS && instances.size() > 0)
            {
                // VERIFY INSTANCE OPERATIONS
                // -------------------------------------------------------------------
                // Verify referenced objectpaths from associatorNames() with associators()
                verifyWithAssociators(tcResult, utils, input, instances);
                // Verify referenced objectpaths from associatorNames() with associatorNames()
                verifyWithAssociatorNames(tcResult, utils, input, instances);
                // Verify referenced instances by calling getInstance() each objectaths returned from
                // the associatorNames() method and check for valid keybindings
                String[] propertyNames = null;
                Iterator<CIMObjectPath> colObjectPaths = instances.iterator();
                CIMObjectPath oObjectPath = null;

                // Every returned path gets both checks, and the loop has no early exit, so one bad
                // path does not hide the others.
                while( colObjectPaths.hasNext() )
                {
                    oObjectPath = colObjectPaths.next();

                    // EXECUTE GETINSTANCE USING OBJECTPATH FROM ASSOCIATORNAMES()
                    // -----------------------------------------------------------------------
                    utils.stepVerifyObjectPathWithGetInstance(
                        tcResult, oObjectPath, propertyNames, this.mClass, EXPECTED_EXCEPTION);
                    // CHECK RETURN INSTANCE WITH THE OBJECTPATH USED
                    // -----------------------------------------------------------------------
                    utils.stepVerifyValidObjectPathValues(tcResult, oObjectPath);
                }
            }
        }
        catch (Throwable e)
        {
            // Catches Throwable, so errors as well as exceptions become a failed step holding the
            // exception text, and the whole case is marked FAIL.
            TestCaseStep step = new TestCaseStep();
            step.setResponse(e.toString());
            tcResult.addStep(step);
            step.setResult(TestResult.FAIL);
            tcResult.setResult(TestResult.FAIL);
            this.mLog.log(Level.SEVERE, e.toString());
        }
    }

    /**
     * Checks the association in reverse: for each returned path it runs associatorNames() from
     * that path with the same filters and expects the input's own path among the results. The
     * first failure stops the loop and replaces any earlier warning. Example: with paths A and B,
     * where A has no keys and its class is not in the repository and B leads back to the input,
     * the step ends at PASS_WARNING.
     */
    private void verifyWithAssociatorNames(TestCaseResult tResult, OperationsUtils utils, CIMInstance input, ArrayList<CIMObjectPath> assocInstances)
    {
        String szResultMessage;
        // Stays FAIL unless the step ends at PASS or PASS_WARNING, so a loop that broke early
        // reports FAIL with the message set at the break.
        TestResult stepResult = TestResult.FAIL;
        TestCaseStep step = new TestCaseStep();
        tResult.addStep(step);
        String szAction = this.mResourceBundleHandle.getString("ACTION_VERIFY_OBJECTPATH_VIA_ASSOCIATOR_NAMES");
        step.setAction(szAction);
        this.mLog.info(szAction);
        szResultMessage = "";
        step.setResult(TestResult.PASS);
        ArrayList<CIMObjectPath> coReferenceOP = new ArrayList<CIMObjectPath>();
        Iterator<CIMObjectPath> colOP = assocInstances.iterator();
        CIMObjectPath oIndexOP = null;
        ArrayList<CIMObjectPath> coAN = null;
        while( colOP.hasNext() )
        {
            oIndexOP = colOP.next();
            // Both conditions must hold: a keyless path whose class the repository lacks is not
            // queried and only lowers the step to PASS_WARNING.
            if( oIndexOP.getKeys().length == 0 && utils.classNotInRepository(oIndexOP) )
            {
                String szWarningMessage = MessageFormat.format(this.mResourceBundleHandle.getString("RESULT_VERIFY_USING_ASSOCIATORNAMES_PASS_WARNING"), oIndexOP.getObjectName());
                this.mLog.warning(szWarningMessage);
                step.setResult(TestResult.PASS_WARNING);
                continue;
            }
            coAN = utils.performAssociatorNames(step, oIndexOP, ASSOC_CLASS, RESULT_CLASS, ROLE, RESULT_ROLE, this.mClass, EXPECTED_EXCEPTION);
            // The helper reports a failed call by setting the step to FAIL, so the step is tested
            // rather than the returned list.
            if( step.getResult() == TestResult.FAIL )
            {
                step.setResult(TestResult.FAIL);
                szResultMessage = MessageFormat.format(this.mResourceBundleHandle.getString("RESULT_VERIFY_ASSOCIATORNAMES_FAIL"),
                    input.toString().trim(), TestCaseLibs.arrayToString(coAN));
                break;
            }
            else if( !TestCaseLibs.isObjectPathExist(input.getObjectPath(), coAN) )
            {
                // The call succeeded, but the input's path is missing from what this path returns,
                // so the association does not hold in this direction.
                step.setResult(TestResult.FAIL);
                szResultMessage = MessageFormat.format(this.mResourceBundleHandle.getString(
                    "RESULT_VERIFY_ASSOCIATORNAMES_NOT_ASSOCIATED"), oIndexOP.toString().trim());
                break;
            }
        }
        if( step.getResult() == TestResult.PASS )
        {
            stepResult = TestResult.PASS;
            szResultMessage = MessageFormat.format(this.mResourceBundleHandle.getString("RESULT_VERIFY_USING_ASSOCIATORNAMES_PASS"),
                TestCaseLibs.arrayToString(assocInstances));
        }
        else
        if( step.getResult() == TestResult.PASS_WARNING )
        {
            stepResult = TestResult.PASS_WARNING;
            szResultMessage = MessageFormat.format(this.mResourceBundleHandle.getString(
                "RESULT_VERIFY_USING_ASSOCIATORNAMES_PASS_WARNING"), TestCaseLibs.arrayToString(assocInstances));
        }
        utils.setTestResultLog(tResult, step, stepResult, szResultMessage);
    }

    /**
     * Runs associators() on the input's path with the same filters and compares only the number of
     * instances with the number of paths from associatorNames(), not their contents. Example: 3
     * paths and 2 instances give the size-mismatch message with 3 and 2 and a FAIL step.
     */
    private void verifyWithAssociators(TestCaseResult tResult, OperationsUtils utils, CIMInstance input, ArrayList<CIMObjectPath> assocInstances)
    {
        TestCaseStep step = new TestCaseStep();
        tResult.addStep(step);
        String szAction = MessageFormat.format(this.mResourceBundleHandle.getString("ACTION_VERIFY_OBJECTPATH_VIA_ASSOCIATORS"), input.toString().trim());
        step.setAction(szAction);
        this.mLog.info(szAction);
        String szResultMessage = "";
        TestResult stepResult = TestResult.FAIL;

        String[] propertyNames = null;

        step.setResult(TestResult.PASS);
        ArrayList<CIMInstance> coInstances = utils.performAssociators(step, input.getObjectPath(), ASSOC_CLASS, RESULT_CLASS, ROLE, RESULT_ROLE, propertyNames, this.mClass, EXPECTED_EXCEPTION);
        if( step.getResult() == TestResult.FAIL )
        {
            szResultMessage = MessageFormat.format(this.mResourceBundleHandle.getString("RESULT_VERIFY_ASSOCIATORS_FAIL"), TestCaseLibs.arrayToString(coInstances));
        }
        else
        if( assocInstances.size() != coInstances.size() )
        {
            // The counts become strings first, so MessageFormat prints them as they are instead of
            // applying locale number formatting such as 1,000.
            szResultMessage = MessageFormat.format(this.mResourceBundleHandle.getString("RESULT_VERIFY_INSTANCE_SIZE_MISMATCH"), ""+assocInstances.size(), ""+coInstances.size());
        }
        else
        {
            stepResult = TestResult.PASS;
            szResultMessage = MessageFormat.format(this.mResourceBundleHandle.getString("RESULT_VERIFY_USING_ASSOCIATORS_PASS"), ""+assocInstances.size(), ""+coInstances.size());
        }
        utils.setTestResultLog(tResult, step, stepResult, szResultMessage);
    }

}
