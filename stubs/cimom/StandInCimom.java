/*
 * Stand-in CIMOM, not a real one (none can be installed here): it answers, over CIM-XML on 127.0.0.1,
 * the operations that the suite calls from a repository file, in every namespace.
 */
package cimom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.sentrysoftware.wbem.javax.cim.*;
import org.sentrysoftware.wbem.javax.wbem.WBEMException;
import org.sentrysoftware.wbem.sblim.cimclient.internal.cimxml.*;
import org.sentrysoftware.wbem.sblim.cimclient.internal.wbem.CIMError;
import org.w3c.dom.*;

public class StandInCimom
{
    private final Map<String, CIMClass> mClasses = new TreeMap<String, CIMClass>(String.CASE_INSENSITIVE_ORDER);
    private final ArrayList<CIMInstance> mInstances = new ArrayList<CIMInstance>();
    private final HttpServer mServer;

    public StandInCimom(int nPort, String szRepository) throws Exception
    {
        Element oRepository = parse(new FileInputStream(szRepository));
        for(Element oElement: CIMXMLParserImpl.searchNodes(oRepository, "CLASS"))
        {
            CIMClass oClass = CIMXMLParserImpl.parseCLASS(oElement);
            mClasses.put(oClass.getName(), oClass);
        }
        for(Element oElement: CIMXMLParserImpl.searchNodes(oRepository, "VALUE.NAMEDINSTANCE"))
            mInstances.add(CIMXMLParserImpl.parseVALUENAMEDINSTANCE(oElement));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws Exception
    {
        new StandInCimom(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in CIMOM at http://localhost:" + args[0]);
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    private static Element parse(InputStream anInput) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(anInput).getDocumentElement();
    }

    private void handle(HttpExchange anExchange) throws IOException
    {
        ByteArrayOutputStream oBody = new ByteArrayOutputStream();
        try
        {
            Element oCall = parse(anExchange.getRequestBody());
            CIMRequest oRequest = (CIMRequest)CIMXMLParserImpl.parseCIM(oCall);
            Document oDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element oResponse = CIMXMLBuilderImpl.createIMETHODRESPONSE(oDoc,
                CIMXMLBuilderImpl.createSIMPLERSP(oDoc, CIMXMLBuilderImpl.createMESSAGE(oDoc,
                CIMXMLBuilderImpl.createCIM(oDoc), oRequest.getId(), "1.0")), oRequest.getMethodName());
            try
            {
                answer(oDoc, oResponse, oRequest, oCall);
            }
            catch(WBEMException e)
            {
                CIMXMLBuilderImpl.createERROR(oDoc, oResponse, new CIMError(e));
            }
            CIMClientXML_HelperImpl.serialize(oBody, oDoc);
        }
        catch(Exception e)
        {
            throw new IOException(e);
        }
        anExchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
        anExchange.getResponseHeaders().add("CIMOperation", "MethodResponse");
        anExchange.sendResponseHeaders(200, oBody.size());
        anExchange.getResponseBody().write(oBody.toByteArray());
        anExchange.close();
    }

    private void answer(Document aDoc, Element aResponse, CIMRequest aRequest, Element aCall) throws Exception
    {
        Map<String, Object> params = new HashMap<String, Object>();
        for(Object oParams: aRequest.getParamValue())
        {
            for(CIMArgument<?> oParam: (CIMArgument<?>[])oParams) params.put(oParam.getName(), oParam.getValue());
        }
        // The request parser drops PropertyList, the only VALUE.ARRAY of these requests.
        NodeList oLists = aCall.getElementsByTagName("VALUE.ARRAY");
        String[] aszProperties = oLists.getLength() == 0 ? null :
            (String[])CIMXMLParserImpl.parseVALUEARRAY((Element)oLists.item(0)).getValue();
        // Classes and instances are not kept per namespace: any namespace name is accepted and
        // only stamped onto returned paths, unlike a CIMOM, which rejects an unknown namespace
        // with CIM_ERR_INVALID_NAMESPACE.
        String szNamespace = aRequest.getNameSpace();
        String szClass = name(params.get("ClassName"));
        CIMObjectPath oName = (CIMObjectPath)params.getOrDefault("ObjectName", params.get("InstanceName"));
        ArrayList<Object> result = new ArrayList<Object>();
        switch(aRequest.getMethodName())
        {
            case "GetClass":
                // LocalOnly and IncludeQualifiers are ignored here and inherited properties are
                // always merged in, unlike a CIMOM, which with LocalOnly true returns only the
                // properties the class itself defines or overrides.
                result.add(fullClass(szClass));
                break;
            case "EnumerateClasses":
                for(CIMClass oClass: mClasses.values())
                {
                    if( Boolean.TRUE.equals(params.get("DeepInheritance")) ?
                        !oClass.getName().equalsIgnoreCase(szClass) && isA(oClass.getName(), szClass) :
                        szClass.equalsIgnoreCase(oClass.getSuperClassName()) )
                        result.add(fullClass(oClass.getName()));
                }
                break;
            case "EnumerateInstances":
                if( !mClasses.containsKey(szClass) )
                    throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, szClass);
                for(CIMInstance oInstance: mInstances)
                {
                    // PropertyList is ignored here and every property is returned, unlike a CIMOM,
                    // which returns only the listed properties of each instance.
                    if( isA(oInstance.getClassName(), szClass) ) result.add(select(oInstance, null, szNamespace));
                }
                CIMXMLBuilderImpl.createIRETURNVALUE_ENUMERATE_INSTANCE(aDoc, aResponse,
                    result.toArray(new CIMInstance[0]));
                return;
            case "GetInstance":
                CIMInstance oFound = find(oName);
                if( oFound == null ) throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, oName.toString());
                result.add(select(oFound, aszProperties, szNamespace));
                break;
            case "AssociatorNames":
                result.addAll(associated(oName, params, szNamespace));
                break;
            case "Associators":
                for(CIMObjectPath oPath: associated(oName, params, szNamespace))
                {
                    CIMInstance oAssociated = find(oPath);
                    if( oAssociated != null ) result.add(select(oAssociated, aszProperties, szNamespace));
                }
                CIMXMLBuilderImpl.createIRETURNVALUE_ASSOCIATORS(aDoc, aResponse, result.toArray(), null);
                return;
            default:
                throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, aRequest.getMethodName());
        }
        Element oValue = CIMXMLBuilderImpl.createIRETURNVALUE(aDoc, aResponse);
        for(Object oObject: result)
        {
            if( oObject instanceof CIMClass ) CIMXMLBuilderImpl.createCLASS(aDoc, oValue, (CIMClass)oObject);
            else if( oObject instanceof CIMInstance ) CIMXMLBuilderImpl.createINSTANCE(aDoc, oValue, (CIMInstance)oObject);
            else CIMXMLBuilderImpl.createOBJECTPATH(aDoc, oValue, (CIMObjectPath)oObject);
        }
    }

    private static String name(Object aClassName)
    {
        return aClassName instanceof CIMObjectPath ? ((CIMObjectPath)aClassName).getObjectName() : (String)aClassName;
    }

    private CIMClass fullClass(String szClass) throws WBEMException
    {
        CIMClass oClass = mClasses.get(szClass);
        if( oClass == null ) throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, szClass);
        if( oClass.getSuperClassName() == null ) return oClass;
        ArrayList<CIMClassProperty<?>> properties = new ArrayList<CIMClassProperty<?>>(Arrays.asList(oClass.getProperties()));
        for(CIMClassProperty<?> oProperty: fullClass(oClass.getSuperClassName()).getProperties())
        {
            if( oClass.getProperty(oProperty.getName()) == null ) properties.add(oProperty);
        }
        return new CIMClass(oClass.getObjectPath(), oClass.getSuperClassName(), oClass.getQualifiers(),
            properties.toArray(new CIMClassProperty<?>[0]), oClass.getMethods(), oClass.isAssociation(), oClass.isKeyed());
    }

    /** True when szClass is szAncestor or one of its subclasses, or when szAncestor is null. */
    private boolean isA(String szClass, String szAncestor)
    {
        CIMClass oClass = mClasses.get(szClass);
        return szAncestor == null || szClass.equalsIgnoreCase(szAncestor) ||
            oClass != null && oClass.getSuperClassName() != null && isA(oClass.getSuperClassName(), szAncestor);
    }

    private CIMInstance find(CIMObjectPath aPath)
    {
        return mInstances.stream().filter(i -> i.getObjectPath().equalsModelPath(aPath)).findFirst().orElse(null);
    }

    private static CIMInstance select(CIMInstance anInstance, String[] aszProperties, String szNamespace)
    {
        CIMProperty<?>[] properties = Arrays.stream(anInstance.getProperties()).filter(p -> aszProperties == null ||
            Arrays.stream(aszProperties).anyMatch(p.getName()::equalsIgnoreCase)).toArray(CIMProperty<?>[]::new);
        return new CIMInstance(inNamespace(anInstance.getObjectPath(), szNamespace), properties);
    }

    private static CIMObjectPath inNamespace(CIMObjectPath aPath, String szNamespace)
    {
        return new CIMObjectPath(null, null, null, szNamespace, aPath.getObjectName(), aPath.getKeys());
    }

    /** Through each association that references aName, each other reference that passes the filters. */
    private ArrayList<CIMObjectPath> associated(CIMObjectPath aName, Map<String, Object> params, String szNamespace)
    {
        ArrayList<CIMObjectPath> paths = new ArrayList<CIMObjectPath>();
        for(CIMInstance oAssociation: mInstances)
        {
            if( !mClasses.get(oAssociation.getClassName()).isAssociation() ||
                !isA(oAssociation.getClassName(), name(params.get("AssocClass"))) ) continue;
            for(CIMProperty<?> oRole: oAssociation.getProperties())
            {
                if( !(oRole.getValue() instanceof CIMObjectPath) || !aName.equalsModelPath((CIMObjectPath)oRole.getValue()) ||
                    !matches(params.get("Role"), oRole) ) continue;
                for(CIMProperty<?> oResult: oAssociation.getProperties())
                {
                    if( oResult != oRole && oResult.getValue() instanceof CIMObjectPath && matches(params.get("ResultRole"), oResult) )
                    {
                        CIMObjectPath oPath = (CIMObjectPath)oResult.getValue();
                        if( isA(oPath.getObjectName(), name(params.get("ResultClass"))) &&
                            paths.stream().noneMatch(oPath::equalsModelPath) ) paths.add(inNamespace(oPath, szNamespace));
                    }
                }
            }
        }
        return paths;
    }

    private static boolean matches(Object aRole, CIMProperty<?> aProperty)
    {
        return aRole == null || aProperty.getName().equalsIgnoreCase((String)aRole);
    }
}
