/*
 * Schema check on a CIM class: each property with an Override qualifier that has a non-null value
 * must use that value to name the property itself. When the class has a superclass, that
 * superclass must also hold a property of the same name with the same data type. A reference
 * property instead passes when its reference class equals the parent's or is found among the
 * parent's classes by isTypeOf(), which enumerates them through the client handle. The first
 * violation is thrown as a WBEMException, caught in run() and logged at FAIL with the test ID;
 * otherwise PASS is logged.
 */
package com.ws.wbem.testsuite.tests.schema;

import com.ws.wave.logging.LogLevel;
import com.ws.wave.testcase.TestCase;
import com.ws.wave.testcase.TestCaseResult;
import com.ws.wave.testcase.WAVEClient;
import com.ws.wbem.testsuite.driver.TestCaseImpl;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMClassProperty;
import org.sentrysoftware.wbem.javax.cim.CIMDataType;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.cim.CIMQualifier;
import org.sentrysoftware.wbem.javax.wbem.CloseableIterator;
import org.sentrysoftware.wbem.javax.wbem.WBEMException;

public class ClassTestCase_CSQ_0020 extends TestCaseImpl
    implements TestCase
{
    private static final String INTEROP = "interop";
    private static final String BUNDLE =
        "com.ws.wbem.testsuite.tests.schema.ClassTestCase_CSQ_0020";
    private static final String OVERRIDE = "Override";

    /**
     * Returns true when the names match ignoring case, or when the child's name is among the
     * classes enumerated under the parent in the interop namespace. It returns false for a null
     * handle, for no match, and when the enumeration throws a WBEMException. Example: child X_Sub
     * and parent X_Base differ, so X_Base's classes are listed, and a class named X_Sub among them
     * gives true.
     */
    public static boolean isTypeOf(String szChild, String szParent, WAVEClient anHandle) throws WBEMException
    {
        boolean bOperation = false;

        // The null-handle test comes first, so even identical names give false when there is no
        // handle.
        if( anHandle == null ) return bOperation;
        if( szChild.equalsIgnoreCase(szParent) ) return true;

        CloseableIterator coClasses = null;

        try {

            coClasses = anHandle.enumerateClasses(
                new CIMObjectPath( null, null, null, INTEROP, szParent, null),
                true, false, true);

            CIMClass oClass = null;

            while( coClasses.hasNext() )
            {
                oClass = (CIMClass)coClasses.next();
                if( szChild.equalsIgnoreCase(oClass.getObjectPath().getObjectName()))
                    return true;
            }
        }
        catch(WBEMException e ){
            return false;
        }
        finally {
            // Runs on every exit, including the early return true inside the loop, so an opened
            // iterator is closed each time.
            if( coClasses != null ) coClasses.close();
        }
        return bOperation;
    }

    public ClassTestCase_CSQ_0020()
    {
        super(ClassTestCase_CSQ_0020.BUNDLE);
    }

    public void cleanup()
    {

    }

    /**
     * Objects that are not a CIMClass are not examined and are logged as PASS.
     */
    public TestCaseResult run(Object anObject, CIMClass aClass)
    {
        TestCaseResult tcResult = null;

        try
        {
            if(anObject instanceof CIMClass)
            {
                CIMClass cimClass = (CIMClass)anObject;
                CIMClassProperty[] properties = cimClass.getProperties();

                this.mLog.fine("\tSTEP1:Get all properties (" + properties.length + ").");

                for(CIMClassProperty aProperty: properties)
                {
                    CIMQualifier[] qualifiers = aProperty.getQualifiers();
                    this.mLog.fine("\tSTEP2:See if the property \"" + aProperty.getName() +
                        "\" has the OVERRIDE qualifier.");

                    for(CIMQualifier aQualifier: qualifiers)
                    {
                        // Qualifier names are compared ignoring case, and an Override qualifier
                        // with a null value is skipped entirely.
                        if(aQualifier.getName().equalsIgnoreCase(OVERRIDE) &&
                            aQualifier.getValue() != null)
                        {
                            // A value that is not a String throws ClassCastException here, which
                            // the catch below logs as a failure.
                            String szPropertyName = (String)aQualifier.getValue();
                            this.mLog.fine("\tSTEP3:Verify that the value of the OVERRIDE qualifier(" +
                                szPropertyName + ") is the same as the property name (" +
                                aProperty.getName() + ").");
                            // Example: a property Name whose qualifier value is name passes this
                            // test, while the value Caption throws.
                            if(!szPropertyName.equalsIgnoreCase(aProperty.getName()))
                            {
                                throw new WBEMException(4,
                                    "When using the " + aQualifier.getName() + " qualifier, " +
                                    "the name must be the same as the parent class.");
                            }
                            // A class with no superclass gets only the name check above.
                            if(cimClass.getSuperClassName() != null)
                            {
                                CIMObjectPath superClassPath = new CIMObjectPath(null, null, null,
                                    INTEROP, cimClass.getSuperClassName(), null);
                                // The superclass is always read from the interop namespace,
                                // whatever namespace the checked class came from.
                                CIMClass superClass = mHandle.getClass(superClassPath,
                                    false, true, null);
                                // The parent lookup uses the property's own name, which the check
                                // above has already shown equals the qualifier value ignoring
                                // case.
                                CIMClassProperty superProperty =
                                    superClass.getProperty(aProperty.getName());
                                this.mLog.fine("\tSTEP4:Verify that the property exist in the superclass.");
                                if(superProperty == null)
                                {
                                    throw new WBEMException(4,
                                        "The property could not be found in the parent class!" +
                                        "When using the " + aQualifier.getName() + " qualifier, " +
                                        "it must override a property of the same signature in" +
                                        "the parent class");
                                }
                                CIMDataType cimDataType = aProperty.getDataType();
                                this.mLog.fine("\tSTEP5:Verify that the property in the superclass has the same data type.");
                                // 14 is the data type code treated as a reference here
                                if(aProperty.getDataType().getType() == 14)
                                {
                                    // The reference class may be the parent's or a subclass of it.
                                    if(!isTypeOf(cimDataType.getRefClassName(),
                                        superProperty.getDataType().getRefClassName(),
                                        this.mHandle))
                                    {
                                        throw new WBEMException(4,
                                            "When using the " + aQualifier.getName() + " qualifier, " +
                                            "the name, data type or signature must not be modified.\n" +
                                            cimClass.getName() + "." + aProperty.getName() +
                                            " has datatype: " + aProperty.getDataType() + "\n" +
                                            superClass.getName() + "." + superProperty.getName() +
                                            " has datatype: " + superProperty.getDataType() +
                                            "\n This is not the same class or a subclass of the parent.");
                                    }
                                }
                                else if(!cimDataType.equals(superProperty.getDataType()))
                                {
                                    // A property that is not a reference must have a data type
                                    // equal to the parent's.
                                    throw new WBEMException(4,
                                        "When using the " + aQualifier.getName() + " qualifier, " +
                                        "the name, data type or signature must not be modified.\n" +
                                        cimClass.getName() + "." + aProperty.getName() +
                                        " has datatype: " + aProperty.getDataType() + "\n" +
                                        superClass.getName() + "." + superProperty.getName() +
                                        " has datatype: " + superProperty.getDataType());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Catches Exception, so a thrown violation, a failed getClass() call or a runtime
            // error each end the scan there and are logged at FAIL.
            this.mLog.log(LogLevel.FAIL, this.getID());
            this.mLog.log(LogLevel.FAIL, e.toString());
            return tcResult;
        }
        this.mLog.log(LogLevel.PASS, this.getID());
        return tcResult;
    }
}
