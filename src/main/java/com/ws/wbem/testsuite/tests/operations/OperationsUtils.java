/*
 * Turns CIM operations and checks on their answers into recorded test steps. Each stepVerify
 * method opens a step with newStep and runs its operation through perform, which marks an
 * operation failure on the step and returns a default. It then closes the step with endStep, which
 * combines that outcome with the method's own check and hands the verdict to setTestResultLog. The
 * client and logger given to the constructor serve every step, and each step is logged when it
 * opens and when it closes.
 */
package com.ws.wbem.testsuite.tests.operations;

import com.ws.wave.logging.LogLevel;
import com.ws.wave.testcase.TestCaseResult;
import com.ws.wave.testcase.TestCaseStep;
import com.ws.wave.testcase.TestResult;
import com.ws.wave.testcase.WAVEClient;
import com.ws.wbem.testsuite.tests.TestCaseLibs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMClassProperty;
import org.sentrysoftware.wbem.javax.cim.CIMInstance;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.cim.CIMProperty;
import org.sentrysoftware.wbem.javax.wbem.CloseableIterator;
import org.sentrysoftware.wbem.javax.wbem.WBEMException;

/**
 * Performs CIM operations as test steps. A WBEMException whose ID is the expected exception is the
 * expected outcome; any other exception, or none when one was expected, fails the step.
 */
public class OperationsUtils
{
    private WAVEClient mHandle;
    private Logger mLog;

    public OperationsUtils(WAVEClient anHandle, Logger aLog)
    {
        mHandle = anHandle;
        mLog = aLog;
    }

    /** Sets the step's result and response, logs the message and lowers the test's result. */
    public void setTestResultLog(TestCaseResult tcResult, TestCaseStep step, TestResult aResult,
        String szMessage)
    {
        step.setResult(aResult);
        step.setResponse(szMessage);
        // FAIL (950), WARNING (900) and PASS (850) all rank above INFO, so a logger left at INFO
        // prints every verdict.
        if( aResult == TestResult.FAIL ) mLog.log(LogLevel.FAIL, szMessage);
        else if( aResult == TestResult.PASS_WARNING ) mLog.warning(szMessage);
        else mLog.log(LogLevel.PASS, szMessage);
        // Because the enum is ordered PASS < PASS_WARNING < FAIL, the test's result is the worst
        // step seen: from PASS_WARNING a FAIL step raises it to FAIL, while a later PASS leaves it
        // unchanged.
        if( aResult.compareTo(tcResult.getResult()) > 0 ) tcResult.setResult(aResult);
    }

    public ArrayList<CIMObjectPath> performAssociatorNames(TestCaseStep step, CIMObjectPath aPath,
        String szAssocClass, String szResultClass, String szRole, String szResultRole, CIMClass aClass,
        int expectedException)
    {
        // The default is an empty list, so callers can iterate the result even after the operation
        // failed or raised the expected error.
        return perform(step, expectedException, () -> toList(mHandle.associatorNames(
            aPath, szAssocClass, szResultClass, szRole, szResultRole)), new ArrayList<CIMObjectPath>());
    }

    public ArrayList<CIMInstance> performAssociators(TestCaseStep step, CIMObjectPath aPath,
        String szAssocClass, String szResultClass, String szRole, String szResultRole,
        String[] aszPropertyList, CIMClass aClass, int expectedException)
    {
        return perform(step, expectedException, () -> toList(mHandle.associators(
            aPath, szAssocClass, szResultClass, szRole, szResultRole, aszPropertyList)),
            new ArrayList<CIMInstance>());
    }

    /** Performs associatorNames() on the input, then checks that each path names a class and comes once. */
    public ArrayList<CIMObjectPath> stepVerifyAssociatorNames(TestCaseResult tcResult, CIMInstance input,
        String szAssocClass, String szResultClass, String szRole, String szResultRole, CIMClass aClass,
        int expectedException, String szAction, String szVerifyAction)
    {
        TestCaseStep step = newStep(tcResult, szAction);
        ArrayList<CIMObjectPath> paths = performAssociatorNames(step, input.getObjectPath(), szAssocClass,
            szResultClass, szRole, szResultRole, aClass, expectedException);
        // When associatorNames fails, the verify step is never added and the paths, empty in that
        // case, are returned at once; on the expected error, the exception text becomes the
        // passing response instead of the path list.
        if( !endStep(tcResult, step, null, TestCaseLibs.arrayToString(paths)) ) return paths;

        step = newStep(tcResult, szVerifyAction);
        String szFailure = null;
        // Stops at the first failure. Each path is compared only with the paths before it: for [A,
        // B, A], the check at i = 2 finds A in [A, B] and reports A as returned twice.
        for(int i = 0; i < paths.size() && szFailure == null; i++)
        {
            CIMObjectPath oPath = paths.get(i);
            if( oPath.getObjectName() == null || oPath.getObjectName().isEmpty() )
                szFailure = "The path names no class: " + oPath;
            else if( TestCaseLibs.isObjectPathExist(oPath, paths.subList(0, i)) )
                szFailure = "The path is returned twice: " + oPath;
        }
        endStep(tcResult, step, szFailure, "Each path names a class and comes once.");
        return paths;
    }

    public boolean classNotInRepository(CIMObjectPath aPath)
    {
        try
        {
            // Only the namespace and class name of aPath are sent, so an instance path works as
            // well as a class path.
            mHandle.getClass(classPath(aPath), false, false, null);
            return false;
        }
        catch(WBEMException e)
        {
            // Only these two errors count as an absent class; any other WBEM error answers false,
            // as does success.
            return e.getID() == WBEMException.CIM_ERR_NOT_FOUND ||
                e.getID() == WBEMException.CIM_ERR_INVALID_CLASS;
        }
    }

    /** Performs getInstance(); every returned property must be in the list, if one is given. */
    public CIMInstance stepVerifyGetInstance(TestCaseResult tcResult, CIMObjectPath aPath,
        String[] aszPropertyList, CIMClass aClass, int expectedException)
    {
        TestCaseStep step = newStep(tcResult, "Perform getInstance() on " + aPath + " with the properties " +
            Arrays.toString(aszPropertyList) + " (class under test: " + aClass.getName() + ")");
        // Null is the default, so after any error, expected or not, the property check below is
        // skipped.
        CIMInstance oInstance = perform(step, expectedException,
            () -> mHandle.getInstance(aPath, false, aszPropertyList), null);
        String szFailure = null;
        if( oInstance != null && aszPropertyList != null )
        {
            for(CIMProperty<?> oProperty: oInstance.getProperties())
            {
                // Names compare ignoring case, and the loop does not stop, so with several
                // unlisted properties the last one is reported.
                if( Arrays.stream(aszPropertyList).noneMatch(oProperty.getName()::equalsIgnoreCase) )
                    szFailure = "The property " + oProperty.getName() + " is not in the property list.";
            }
        }
        // "" + oInstance turns a missing instance into the text null; the instance is returned
        // only when the step passed.
        return endStep(tcResult, step, szFailure, "" + oInstance) ? oInstance : null;
    }

    public CIMInstance stepVerifyObjectPathWithGetInstance(TestCaseResult tcResult, CIMObjectPath aPath,
        String[] aszPropertyList, CIMClass aClass, int expectedException)
    {
        return stepVerifyGetInstance(tcResult, aPath, aszPropertyList, aClass, expectedException);
    }

    /** Each key binding must name a Key property of the class and have a value; each Key must be bound. */
    public void stepVerifyValidObjectPathValues(TestCaseResult tcResult, CIMObjectPath aPath)
    {
        TestCaseStep step = newStep(tcResult, "Verify the key bindings of " + aPath);
        // An expected exception of 0 means none is expected, so any error fetching the class fails
        // the step and skips both checks.
        CIMClass oClass = perform(step, 0, () -> mHandle.getClass(classPath(aPath), false, true, null), null);
        String szFailure = null;
        if( oClass != null )
        {
            // Both loops keep going and overwrite szFailure, so the message names the last problem
            // found, and the unbound-key check runs last.
            for(CIMProperty<?> oKey: aPath.getKeys())
            {
                CIMClassProperty<?> oProperty = oClass.getProperty(oKey.getName());
                if( oProperty == null || !oProperty.isKey() )
                    szFailure = oKey.getName() + " is not a Key property of " + oClass.getName();
                else if( oKey.getValue() == null )
                    szFailure = oKey.getName() + " has no value.";
            }
            for(CIMClassProperty<?> oProperty: oClass.getProperties())
            {
                // The class was fetched with LocalOnly false, so its inherited Key properties must
                // be bound as well.
                if( oProperty.isKey() && aPath.getKey(oProperty.getName()) == null )
                    szFailure = "The Key property " + oProperty.getName() + " is not bound.";
            }
        }
        endStep(tcResult, step, szFailure, "The key bindings are valid.");
    }

    public void stepVerifyNoDuplicateProperties(TestCaseResult tcResult, CIMInstance anInstance)
    {
        TestCaseStep step = newStep(tcResult, "Verify that " + anInstance.getObjectPath() +
            " holds each property once");
        HashSet<String> names = new HashSet<String>();
        String szFailure = null;
        for(CIMProperty<?> oProperty: anInstance.getProperties())
        {
            // Names are lowercased, so Name and NAME count as one; only the first repeat is
            // reported, because later ones leave szFailure alone.
            if( !names.add(oProperty.getName().toLowerCase()) && szFailure == null )
                szFailure = "The property " + oProperty.getName() + " is returned twice.";
        }
        endStep(tcResult, step, szFailure, "Each property is returned once.");
    }

    private TestCaseStep newStep(TestCaseResult tcResult, String szAction)
    {
        TestCaseStep step = new TestCaseStep();
        step.setAction(szAction);
        // Starting at PASS lets endStep tell whether perform marked the step FAIL.
        step.setResult(TestResult.PASS);
        tcResult.addStep(step);
        mLog.info(szAction);
        return step;
    }

    /** Ends the step, failed by szFailure or by its operation; true when it passed. */
    private boolean endStep(TestCaseResult tcResult, TestCaseStep step, String szFailure, String szPass)
    {
        // An operation failure overrides the check's own failure, and any response perform
        // recorded, such as an expected exception's text, replaces szPass.
        if( step.getResult() == TestResult.FAIL ) szFailure = step.getResponse();
        else if( step.getResponse() != null ) szPass = step.getResponse();
        setTestResultLog(tcResult, step, szFailure == null ? TestResult.PASS : TestResult.FAIL,
            szFailure == null ? szPass : szFailure);
        return szFailure == null;
    }

    private <T> T perform(TestCaseStep step, int expectedException, Callable<T> anOperation, T aDefault)
    {
        String szResponse;
        try
        {
            T oResult = anOperation.call();
            // An expectedException of 0 means no exception was expected, so success returns the
            // result; otherwise success itself fails the step with, for example, "CIM error 6 was
            // expected."
            if( expectedException == 0 ) return oResult;
            szResponse = "CIM error " + expectedException + " was expected.";
        }
        catch(Exception e)
        {
            szResponse = e.toString();
            // Only a WBEMException with exactly the expected ID counts as expected: the step keeps
            // PASS, records the exception text, and the default is returned.
            if( e instanceof WBEMException && ((WBEMException)e).getID() == expectedException )
            {
                step.setResponse(szResponse);
                return aDefault;
            }
        }
        // Every other outcome, including an exception that is not a WBEMException, fails the step
        // with its message and returns the default.
        step.setResult(TestResult.FAIL);
        step.setResponse(szResponse);
        return aDefault;
    }

    public static <T> ArrayList<T> toList(CloseableIterator<T> anIterator)
    {
        ArrayList<T> list = new ArrayList<T>();
        while( anIterator.hasNext() ) list.add(anIterator.next());
        anIterator.close();
        return list;
    }

    private static CIMObjectPath classPath(CIMObjectPath aPath)
    {
        // Keeps only the namespace and class name, dropping host and key bindings.
        return new CIMObjectPath(null, null, null, aPath.getNamespace(), aPath.getObjectName(), null);
    }
}
