/*
 * Static helpers shared by test cases: turning a result list into text, finding an object path in
 * a list, and picking a random subset of property names.
 */
package com.ws.wbem.testsuite.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.cim.CIMProperty;

public class TestCaseLibs
{
    private static final Random RANDOM = new Random();

    public static String arrayToString(ArrayList<?> aList)
    {
        // Each element is trimmed and the elements are joined with newlines; an empty list gives
        // an empty string.
        return aList.stream().map(o -> o.toString().trim()).collect(Collectors.joining("\n"));
    }

    /** Host and namespace aside. */
    public static boolean isObjectPathExist(CIMObjectPath aPath, List<CIMObjectPath> aList)
    {
        for(CIMObjectPath oPath: aList)
        {
            if( oPath.equalsModelPath(aPath) ) return true;
        }
        return false;
    }

    public static ArrayList<String> getRandomProperties(CIMProperty<?>[] aProperties)
    {
        ArrayList<String> names = new ArrayList<String>();
        for(CIMProperty<?> oProperty: aProperties)
        {
            // Each property is kept with probability one half, so the result may be empty or may
            // hold every name.
            if( RANDOM.nextBoolean() ) names.add(oProperty.getName());
        }
        return names;
    }
}
