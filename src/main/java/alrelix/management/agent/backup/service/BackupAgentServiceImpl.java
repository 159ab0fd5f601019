/*
 * Builds backup text for a list of components, each given by a type code and a resource path.
 * retrieveBackupConfig walks compList in order and dispatches each entry by its compType to one
 * private reader. Each reader resolves compPath through the supplied web application context,
 * parses it as XML, and returns a map holding compType and backupContents. Most readers copy only
 * bean elements whose class attribute matches a fixed set of Constants values into a new beans
 * wrapper. The log and refresh readers reserialize the whole document instead. Results are
 * gathered under configList, and no state is kept between calls.
 */
package alrelix.management.agent.backup.service;

import alrelix.exception.DevonException;
import alrelix.management.agent.common.Constants;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Registered as a Spring service named backupAgentService, so it can be autowired through its
 * interface into the controller.
 */
@Service("backupAgentService")
public class BackupAgentServiceImpl implements BackupAgentService {

	/**
	 * Returns a map with the single key configList, holding one result map per compList entry in
	 * the same order. For example, a compList of [{compType C, compPath a.xml}, {compType X}]
	 * yields two entries: the configuration backup of a.xml, then an empty map for the unknown
	 * type X. Any reader failure ends the whole call with a DevonException, so no partial list is
	 * returned.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> retrieveBackupConfig(WebApplicationContext context, Map<String, Object> serverInfo) {
		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		List<HashMap<String, Object>> backupConfigList = new ArrayList<HashMap<String, Object>>();
		
		// compList must be present and each element must carry a compType. If compList is absent,
		// the size call throws; if compType is absent, the first equals call throws. In neither
		// case is the entry skipped.
		List<HashMap<String, Object>> compList = (List<HashMap<String, Object>>)serverInfo.get("compList");
		
		for(int inx=0; inx<compList.size(); inx++) {
			HashMap<String, Object> compInfo = compList.get(inx);
			// Starts as an empty map, so a compType that matches none of the branches still adds
			// an entry and result positions stay aligned with compList.
			HashMap<String, Object> backConfigInfo = new HashMap<String, Object>();
			
			// Codes map to readers as follows: C configuration, Q query, L log, MS message, F file
			// upload, P paging, M mail, S scheduler, R refresh component, T trace. Matching is
			// exact and case-sensitive, so a lowercase or padded code falls through to the empty
			// result.
			if(compInfo.get("compType").equals("C")) {
				backConfigInfo = retrieveConfigurationBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("Q")) {
				backConfigInfo = retrieveQueryBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("L")) {
				backConfigInfo = retrieveLogBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("MS")) {
				backConfigInfo = retrieveMessageBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("F")) {
				backConfigInfo = retrieveFileuploadBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("P")) {
				backConfigInfo = retrievePagingBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("M")) {
				backConfigInfo = retrieveMailBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("S")) {
				backConfigInfo = retrieveSchedulerBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("R")) {
				backConfigInfo = retrieveRefreshCompBackupInfo(context, compInfo);
			} else if(compInfo.get("compType").equals("T")) {
				backConfigInfo = retrieveTraceBackupInfo(context, compInfo);
			} 
			
			// Added for every entry, including the empty map produced for unrecognised types.
			backupConfigList.add(backConfigInfo);
		}
		
		resultInfo.put("configList", backupConfigList);
		return resultInfo;
	}

	/**
	 * 설정&프로퍼티
	 */
	private HashMap<String, Object> retrieveConfigurationBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		// compPath is resolved by Spring's resource loading through the web application context.
		// getFile below then requires that resource to exist as a file in the file system,
		// otherwise it throws.
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    // The wrapper opens with a newline here, as in the trace reader, so the first copied bean
	    // starts on its own line. The result is a standalone beans document holding only the
	    // selected definitions.
	    String backupContents = "<beans>" + "\n";
		
		try {
			// Turning off external general and parameter entities stops the parser from resolving
			// content that such entities reference while reading the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			// Each bean is serialized on its own and the pieces are concatenated. The XML
			// declaration is therefore turned off, otherwise every copied bean would carry its own
			// declaration inside the wrapper.
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			// Returns bean elements at any depth, in document order, matched by tag name. Only the
			// class attribute decides which of them are copied.
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Exact string match against three configuration service class names. A bean that
				// has no class attribute, or a differently written class name, is not copied.
				if (beanElement.getAttribute("class").equals(Constants.PROPERTIES_CONFIG_SERVICE) 
						|| beanElement.getAttribute("class").equals(Constants.XML_CONFIG_SERVICE)
						|| beanElement.getAttribute("class").equals(Constants.COMPOSITE_CONFIG_SERVICE)) {
					// writeToString emits the element together with all its children, such as
					// properties and nested values, as one fragment.
					backupContents += serializer.writeToString(beanElement) + "\n";
				}
			}
			
			backupContents += "</beans>";
			
			// compType is echoed back so the caller can pair each backup with the request entry it
			// came from.
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			// Any parser, file or serializer failure, including a compPath that does not resolve
			// to a file, is wrapped in DevonException and thrown. This also aborts
			// retrieveBackupConfig for all remaining components.
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 질의
	 */
	private HashMap<String, Object> retrieveQueryBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    // The wrapper has no newline after it, so the first copied bean follows the opening tag on
	    // the same line.
	    String backupContents = "<beans>";
		
		// Same entity settings, parsing and fragment serialization as the configuration reader;
		// only the set of matched classes differs.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Copies the SQL session factory, SQL session template, COMMONDAO and
				// PAGING_EXECUTOR beans named in Constants.
				if(beanElement.getAttribute("class").equals(Constants.SQL_SESSION_FACTORY_BEAN_CLASS) 
						|| beanElement.getAttribute("class").equals(Constants.SQL_SESSION_TEMPLATE_BEAN_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.COMMONDAO_BEAN_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.PAGING_EXECUTOR)) {
					backupContents += serializer.writeToString(beanElement) + "\n";
				} 
			}
			
			// When no bean matches, the result is just <beans></beans>.
			backupContents += "</beans>";
			
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 로그
	 */
	private HashMap<String, Object> retrieveLogBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    // Starts empty because the whole document is reserialized rather than filtered into a
	    // wrapper.
	    String backupContents = "";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also stops the non-validating parser from loading the external DTD named in the
			// file's DOCTYPE, so parsing does not require fetching that DTD.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			// Uses an identity transform, so the full parsed document is written out. The DOCTYPE
			// in the output comes from the two Constants identifiers set below, not from the
			// parsed file.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Indentation changes only the whitespace of the output text, not its content.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, Constants.LOG4J_DOCTYPE_PUBLIC);
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, Constants.LOG4J_DOCTYPE_SYSTEM);

            StringWriter output = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(output));
            // Unlike the fragment-based readers, this text keeps the XML declaration, because the
            // transformer writes one by default.
            backupContents = output.toString();
            backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 메세지
	 */
	private HashMap<String, Object> retrieveMessageBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    String backupContents = "<beans>";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Copies only the beans whose class is the DB_MESSAGE_SOURCE or
				// FILE_MESSAGE_SOURCE name.
				if(beanElement.getAttribute("class").equals(Constants.DB_MESSAGE_SOURCE) 
						|| beanElement.getAttribute("class").equals(Constants.FILE_MESSAGE_SOURCE)){
					backupContents += serializer.writeToString(beanElement) + "\n";
				}
			}
			
			backupContents += "</beans>";
			
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 파일업로드
	 */
	private HashMap<String, Object> retrieveFileuploadBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    String backupContents = "<beans>";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Copies the multipart resolver, file upload and file upload policy beans named in
				// Constants.
				if(beanElement.getAttribute("class").equals(Constants.MULTIPART_RESOLVER_BEAN_CLASS) 
						|| beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_BEAN_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_POLICY_CLASS)){
					backupContents += serializer.writeToString(beanElement) + "\n";
				}
			}
			
			backupContents += "</beans>";
			
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}

	/**
	 * 페이징
	 */
	private HashMap<String, Object> retrievePagingBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    String backupContents = "<beans>";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Matches four paging and paging UI classes. PAGING_EXECUTOR is copied by the
				// query reader, not here.
				if(beanElement.getAttribute("class").equals(Constants.PAGING_BEAN_CLASS) 
						|| beanElement.getAttribute("class").equals(Constants.PAGING_POLICY_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.PAGING_UI_BEAN_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.PAGING_UI_POLICY_CLASS)){
					backupContents += serializer.writeToString(beanElement) + "\n";
				}
			}
			
			backupContents += "</beans>";
			
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 메일
	 */
	private HashMap<String, Object> retrieveMailBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    String backupContents = "<beans>";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Copies the mail, mail policy and template policy beans named in Constants.
				if(beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS) 
						|| beanElement.getAttribute("class").equals(Constants.MAIL_POLICY_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.TEMPLATE_POLICY_CLASS)){
					backupContents += serializer.writeToString(beanElement) + "\n";
				}
			}
			
			backupContents += "</beans>";
			
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 스케줄러
	 */
	private HashMap<String, Object> retrieveSchedulerBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    String backupContents = "<beans>";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Copies scheduler factory, cron trigger, DDAY trigger and job beans. A ref
				// attribute pointing at an unmatched bean is copied as written, without that
				// bean's definition.
				if(beanElement.getAttribute("class").equals(Constants.SCHEDULER_FACTORY_CLASS) 
						|| beanElement.getAttribute("class").equals(Constants.CRON_TRIGGER_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.DDAY_TRIGGER_CLASS)
						|| beanElement.getAttribute("class").equals(Constants.JOB_BEAN_CLASS)){
					backupContents += serializer.writeToString(beanElement) + "\n";
				}
			}
			
			backupContents += "</beans>";
			
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 새로고침 컴포넌트
	 */
	private HashMap<String, Object> retrieveRefreshCompBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    // Starts empty because, as in the log reader, the whole document is reserialized.
	    String backupContents = "";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			// Unlike the log reader, no DOCTYPE identifiers are set on the transformer, and
			// loading of the external DTD is left at the factory default.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter output = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(output));
			
            backupContents = output.toString();
            backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
	
	/**
	 * 트레이스
	 */
	private HashMap<String, Object> retrieveTraceBackupInfo(WebApplicationContext context, HashMap<String, Object> compInfo) {
		Resource resource = context.getResource(compInfo.get("compPath").toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    Document doc = null;
	    HashMap<String, Object> backupConfigInfo = new HashMap<String, Object>();
	    // Opens with a newline, as in the configuration reader.
	    String backupContents = "<beans>" + "\n";
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
			LSSerializer serializer = domImplLS.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", false);
			
			NodeList beanList = doc.getElementsByTagName("bean");
			
			for(int inx=0; inx<beanList.getLength(); inx++) {
				Element beanElement = (Element)beanList.item(inx);
				// Matches a single class. Every trace config bean found is copied, in document
				// order.
				if(beanElement.getAttribute("class").equals(Constants.TRACE_CONFIG_CLASS)) {
					backupContents += serializer.writeToString(beanElement) + "\n";
				}
			}
			
			// If no trace bean is found, the text is <beans>, a newline, then </beans>.
			backupContents += "</beans>";
			
			backupConfigInfo.put("compType", compInfo.get("compType").toString());
			backupConfigInfo.put("backupContents", backupContents);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		
		return backupConfigInfo;
	}
}
