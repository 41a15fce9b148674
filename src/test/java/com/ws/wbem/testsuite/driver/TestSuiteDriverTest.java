/*
 * Drives TestSuiteDriver.run end to end against a StandInCimom, started once on a free port from
 * stubs/repository.xml, and checks the printed output. Each run's output is cut into sections, one
 * per object a test ran on, and assertions look for text within one object's section. One test
 * calls OperationsUtils directly to check how the expected CIM error ID decides a step's result.
 */
package com.ws.wbem.testsuite.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cimom.StandInCimom;

import com.ws.wave.testcase.TestCaseResult;
import com.ws.wave.testcase.TestResult;
import com.ws.wave.testcase.WAVEClient;
import com.ws.wbem.testsuite.tests.operations.OperationsUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;

public class TestSuiteDriverTest
{
    private static final String CSQ = "ClassTestCase_CSQ_0020";
    private static StandInCimom mCimom;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port, which url() reads back through getPort.
        mCimom = new StandInCimom(0, "stubs/repository.xml");
    }

    private static String url()
    {
        return "http://localhost:" + mCimom.getPort();
    }

    /** The output of the start, split into the runs of the test, each from the object's name on. */
    private static String run(int nExit, String szClass, String szTest)
    {
        ByteArrayOutputStream oOut = new ByteArrayOutputStream();
        assertEquals(nExit, TestSuiteDriver.run(url(), "user", "password", "root/cimv2", szClass,
            new String[] { szTest }, new PrintStream(oOut, true)));
        // Each header whose ID ends in an underscore and digits becomes a NUL character, and the
        // /root/cimv2: prefix of instance paths is dropped: "GetInstanceTestCase_004 on
        // /root/cimv2:WT_Element.Name="a"" becomes NUL followed by WT_Element.Name="a".
        return oOut.toString().replaceAll("\\w+_\\d+ on (/root/cimv2:)?", "\0");
    }

    private static boolean ran(String szOut, String szObject, String szPrinted)
    {
        // The object name must end its header line, so WT_Good does not match WT_GoodLink, and
        // each .* in szPrinted becomes [^NUL]* to keep the match inside that object's section;
        // both strings act as regexes, so the dot in WT_Element.Name matches any character.
        return szOut.matches("(?s).*\0" + szObject + "\n[^\0]*" + szPrinted.replace(".*", "[^\0]*") + ".*");
    }

    @Test
    public void classTestCase()
    {
        // The test runs on the class and on each of its subclasses, so each named class gets its
        // own section.
        String szOut = run(0, "WT_Element", "schema." + CSQ);
        assertTrue(ran(szOut, "WT_Good", "PASS: " + CSQ));
        assertFalse(ran(szOut, "WT_Good", "FAIL"));
        assertTrue(ran(szOut, "WT_BadName", "FAIL: .*name must be the same"));
        assertTrue(ran(szOut, "WT_BadMissing", "FAIL: .*could not be found in the parent"));
        assertTrue(ran(szOut, "WT_BadType", "FAIL: .*Size has datatype: string"));
    }

    @Test
    public void referenceOverride()
    {
        String szOut = run(0, "WT_Link", "schema." + CSQ);
        assertFalse(ran(szOut, "WT_GoodLink", "FAIL"));
        assertTrue(ran(szOut, "WT_BadLink", "FAIL: .*not the same class or a subclass"));
    }

    @Test
    public void associatorNamesTestCase()
    {
        String szOut = run(0, "WT_Element", "operations.AssociatorNamesTestCase_001");
        assertTrue(ran(szOut, "WT_Element.Name=\"a\"", "Result: PASS"));
        assertTrue(ran(szOut, "WT_Element.Name=\"c\"", "FAIL: .* 1 paths but associators\\(\\) 0 instances"));
        assertTrue(ran(szOut, "WT_Element.Name=\"c\"", "FAIL: .*NOT_FOUND.*Result: FAIL"));
    }

    /**
     * The timeout fails the test after 20 seconds rather than letting a stuck run block the suite.
     */
    @Test(timeout = 20000)
    public void getInstanceTestCase()
    {
        String szOut = run(0, "WT_Element", "operations.GetInstanceTestCase_004");
        assertTrue(ran(szOut, "WT_Element.Name=\"a\"", "Result: PASS"));
        assertTrue(ran(szOut, "WT_Element.Name=\"c\"", "NAME is returned twice.*Result: FAIL"));
        assertTrue(ran(run(0, "WT_Other", "operations.GetInstanceTestCase_004"), "WT_Other", "Result: FAIL"));
    }

    @Test
    public void expectedException() throws Exception
    {
        WAVEClient oClient = new WAVEClient(url(), "user", "password");
        CIMClass oClass = oClient.getClass(new CIMObjectPath("/root/cimv2:WT_Element"), false, true, null);
        OperationsUtils utils = new OperationsUtils(oClient, Logger.getLogger("test"));
        TestCaseResult tcResult = new TestCaseResult();
        CIMObjectPath oGhost = new CIMObjectPath("/root/cimv2:WT_Element.Name=\"ghost\"");
        // The ghost instance is not in the repository, so GetInstance fails with
        // CIM_ERR_NOT_FOUND, whose ID is 6: with 6 expected the step passes, and with 5 expected
        // it fails.
        utils.stepVerifyGetInstance(tcResult, oGhost, null, oClass, 6);
        assertEquals(TestResult.PASS, tcResult.getResult());
        utils.stepVerifyGetInstance(tcResult, oGhost, null, oClass, 5);
        assertEquals(TestResult.FAIL, tcResult.getSteps().get(1).getResult());
        // Instance a exists, so the call succeeds and the step fails because the expected error 6
        // never came; each call adds one step, so this is step 2.
        utils.stepVerifyGetInstance(tcResult, new CIMObjectPath("/root/cimv2:WT_Element.Name=\"a\""), null, oClass, 6);
        assertEquals("CIM error 6 was expected.", tcResult.getSteps().get(2).getResponse());
    }

    @Test
    public void startErrors()
    {
        // Both cases end with exit code 1 and print only the ERROR line: the missing class fails
        // at getClass, and the unknown test fails at Class.forName before any connection is made.
        assertEquals("ERROR: WBEMException: CIM_ERR_NOT_FOUND (WT_Nope)\n", run(1, "WT_Nope", "schema." + CSQ));
        assertEquals("ERROR: java.lang.ClassNotFoundException: com.ws.wbem.testsuite.tests.Nope\n",
            run(1, "WT_Element", "Nope"));
    }
}
