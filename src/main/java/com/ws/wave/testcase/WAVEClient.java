/*
 * Opens one CIM-XML client in the constructor, then forwards each operation to it, so every method
 * uses the same connection and credentials. Arguments pass through unchanged, except that
 * enumerateInstances takes LocalOnly and DeepInheritance in the reverse of the library's order.
 * The returned iterators are drained and closed by OperationsUtils.toList.
 */
package com.ws.wave.testcase;

import java.net.URL;

import javax.security.auth.Subject;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMInstance;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.wbem.CloseableIterator;
import org.sentrysoftware.wbem.javax.wbem.WBEMException;
import org.sentrysoftware.wbem.javax.wbem.client.PasswordCredential;
import org.sentrysoftware.wbem.javax.wbem.client.UserPrincipal;
import org.sentrysoftware.wbem.javax.wbem.client.WBEMClient;
import org.sentrysoftware.wbem.javax.wbem.client.WBEMClientFactory;

/** The connection to the CIMOM: the DMTF operations' parameters, less IncludeClassOrigin. */
public class WAVEClient
{
    private WBEMClient mClient;

    public WAVEClient(String szUrl, String szUser, String szPassword) throws Exception
    {
        // A malformed URL throws MalformedURLException here, before any client is made; only the
        // URL's protocol, host and port are used below.
        URL oUrl = new URL(szUrl);
        Subject oSubject = new Subject();
        oSubject.getPrincipals().add(new UserPrincipal(szUser));
        // The user becomes the Subject's principal and the password its private credential, and
        // initialize receives both through the Subject.
        oSubject.getPrivateCredentials().add(new PasswordCredential(szPassword));
        mClient = WBEMClientFactory.getClient("CIM-XML");
        mClient.initialize(new CIMObjectPath(oUrl.getProtocol(), oUrl.getHost(),
            String.valueOf(oUrl.getPort()), null, null, null), oSubject, null);
    }

    public CIMClass getClass(CIMObjectPath aPath, boolean bLocalOnly, boolean bIncludeQualifiers,
        String[] aszPropertyList) throws WBEMException
    {
        return mClient.getClass(aPath, bLocalOnly, bIncludeQualifiers, false, aszPropertyList);
    }

    public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath aPath, boolean bDeepInheritance,
        boolean bLocalOnly, boolean bIncludeQualifiers) throws WBEMException
    {
        // The flags keep WBEMClient's order here: DeepInheritance, LocalOnly, IncludeQualifiers.
        return mClient.enumerateClasses(aPath, bDeepInheritance, bLocalOnly, bIncludeQualifiers, false);
    }

    public CIMInstance getInstance(CIMObjectPath aPath, boolean bLocalOnly, String[] aszPropertyList)
        throws WBEMException
    {
        return mClient.getInstance(aPath, bLocalOnly, false, aszPropertyList);
    }

    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath aPath, boolean bLocalOnly,
        boolean bDeepInheritance, String[] aszPropertyList) throws WBEMException
    {
        // WBEMClient takes DeepInheritance before LocalOnly, so the two are swapped here: the
        // driver's enumerateInstances(path, false, true, null) means LocalOnly false and
        // DeepInheritance true.
        return mClient.enumerateInstances(aPath, bDeepInheritance, bLocalOnly, false, aszPropertyList);
    }

    public CloseableIterator<CIMObjectPath> associatorNames(CIMObjectPath aPath, String szAssocClass,
        String szResultClass, String szRole, String szResultRole) throws WBEMException
    {
        return mClient.associatorNames(aPath, szAssocClass, szResultClass, szRole, szResultRole);
    }

    public CloseableIterator<CIMInstance> associators(CIMObjectPath aPath, String szAssocClass,
        String szResultClass, String szRole, String szResultRole, String[] aszPropertyList)
        throws WBEMException
    {
        // The library calls this operation associatorInstances; it returns whole instances, where
        // associatorNames returns only their paths.
        return mClient.associatorInstances(aPath, szAssocClass, szResultClass, szRole, szResultRole,
            false, aszPropertyList);
    }
}
