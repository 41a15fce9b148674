/*
 * Command-line runner that sends every java.util.logging record to the output stream, loads each
 * named test, connects to the CIMOM and runs each test on objects of the given class, printing a
 * header, the result and each step per object. Tests of type OperationSourceInstanceTestCase run
 * on each instance of the class, enumerated with DeepInheritance; other tests run on the class
 * itself and then on each subclass. Every test gets the same client and the same class object,
 * fetched once. Any exception ends the whole run with an ERROR line and exit code 1.
 */
package com.ws.wbem.testsuite.driver;

import com.ws.wave.testcase.TestCase;
import com.ws.wave.testcase.TestCaseResult;
import com.ws.wave.testcase.TestCaseStep;
import com.ws.wave.testcase.WAVEClient;
import com.ws.wbem.testsuite.tests.operations.OperationSourceInstanceTestCase;
import com.ws.wbem.testsuite.tests.operations.OperationsUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMInstance;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.wbem.CloseableIterator;

/** Runs test cases against a CIMOM on each object of a class. */
public class TestSuiteDriver
{
    private static final String TESTS = "com.ws.wbem.testsuite.tests.";

    public static void main(String[] args)
    {
        // Five fixed arguments plus at least one test name are needed; fewer exits with code 2
        // before anything runs.
        if( args.length < 6 )
        {
            System.err.println("Usage: <cimom url> <user> <password> <namespace> <class> <test>...");
            System.exit(2);
        }
        // Every argument from the sixth on is a test name: seven arguments give two tests, run in
        // that order.
        System.exit(run(args[0], args[1], args[2], args[3], args[4],
            Arrays.copyOfRange(args, 5, args.length), System.out));
    }

    /** Runs each test on each object of the class, printing to out; returns 0, or 1 on an error. */
    public static int run(String szUrl, String szUser, String szPassword, String szNamespace,
        String szClass, String[] aszTests, PrintStream out)
    {
        // Test loggers pass records up to the root logger, so replacing its handlers sends each
        // record only to out; removing first also drops the handler from an earlier call, so
        // repeated calls in one JVM don't print each line twice.
        Logger oRoot = Logger.getLogger("");
        for(Handler oHandler: oRoot.getHandlers()) oRoot.removeHandler(oHandler);
        oRoot.addHandler(new Handler()
        {
            public void publish(LogRecord aRecord)
            {
                // Prints lines such as "FAIL: message"; the logger's own level filters first, and
                // PASS (850) and FAIL (950) both rank above INFO (800).
                if( isLoggable(aRecord) ) out.println(aRecord.getLevel().getName() + ": " + aRecord.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
        try
        {
            ArrayList<TestCase> tests = new ArrayList<TestCase>();
            for(String szTest: aszTests)
            {
                // Test names are relative to TESTS: "schema.ClassTestCase_CSQ_0020" loads
                // com.ws.wbem.testsuite.tests.schema.ClassTestCase_CSQ_0020 through its
                // no-argument constructor. All tests are built before connecting, so a bad name
                // fails before any request.
                tests.add((TestCase)Class.forName(TESTS + szTest).getDeclaredConstructor().newInstance());
            }
            WAVEClient oClient = new WAVEClient(szUrl, szUser, szPassword);
            CIMObjectPath oPath = new CIMObjectPath(null, null, null, szNamespace, szClass, null);
            // LocalOnly false and IncludeQualifiers true, so the class carries inherited
            // properties; a missing class throws here and gives exit code 1.
            CIMClass oClass = oClient.getClass(oPath, false, true, null);
            for(TestCase oTest: tests)
            {
                oTest.setHandle(oClient);
                ArrayList<Object> objects = new ArrayList<Object>();
                CloseableIterator<?> coObjects;
                if( oTest instanceof OperationSourceInstanceTestCase )
                {
                    coObjects = oClient.enumerateInstances(oPath, false, true, null);
                }
                else
                {
                    // The class under test comes first, ahead of the subclasses enumerated below
                    // with DeepInheritance true.
                    objects.add(oClass);
                    coObjects = oClient.enumerateClasses(oPath, true, false, true);
                }
                objects.addAll(OperationsUtils.toList(coObjects));
                for(Object oObject: objects)
                {
                    out.println(oTest.getID() + " on " + (oObject instanceof CIMInstance ?
                        ((CIMInstance)oObject).getObjectPath() : ((CIMClass)oObject).getName()));
                    TestCaseResult tcResult = oTest.run(oObject, oClass);
                    // A null result prints nothing, but cleanup below still runs.
                    if( tcResult != null )
                    {
                        out.println("Result: " + tcResult.getResult());
                        for(TestCaseStep step: tcResult.getSteps())
                        {
                            out.println("  " + step.getResult() + ": " + step.getAction() + "\n    " +
                                step.getResponse());
                        }
                    }
                    // Called after every object, not once per test.
                    oTest.cleanup();
                }
            }
            return 0;
        }
        catch(Exception e)
        {
            out.println("ERROR: " + e);
            return 1;
        }
    }
}
